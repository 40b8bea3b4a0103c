package com.dalvinex.detreclib;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.FaceDetector;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FaceDetection;
import com.dalvinex.detreclib.detection.InFace;
import com.dalvinex.detreclib.recognition.FaceRecognition;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used for local service binding
 */
public class DetRecService extends Service {
	private static final String TAG = "DetRecService";
	/**
	 * This flag is per service instance, while the DetRecLib state it guards is static.
	 */
	private boolean mIsLoaded = false;
	private DetRecServiceBinder mBinder = new DetRecServiceBinder();

	public final static String INTENT_ACTION_TAG = "com.dalvinex.detreclib.INTENT_ACTION_TAG";
	public final static String INTENT_ACTION_TAG_MULTIPLE = "com.dalvinex.detreclib.INTENT_ACTION_TAG_MULTIPLE";
	public final static String INTENT_ACTION_DELETE_FACE = "com.dalvinex.detreclib.INTENT_ACTION_DELETE_FACE";
	public final static String INTENT_EXTRA_FACE_ID = "com.dalvinex.detreclib.INTENT_EXTRA_FACE_ID";
	public final static String INTENT_EXTRA_SUBJECT_ID = "com.dalvinex.detreclib.INTENT_EXTRA_SUBJECT_ID";

	public DetRecService() { }

	public class DetRecServiceBinder extends Binder {
		/**
		 * Returning the instance directly works only for clients bound in the same process.
		 */
		public DetRecService getService(){
			return DetRecService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the DetRecLib class if it hasn't been already
		if (!mIsLoaded){
			// Every Throwable is caught. On failure mIsLoaded stays false, so onDestroy() will not
			// call destroy(), and the service keeps running uninitialized.
			try {
				// If DetRecLib was already initialized elsewhere, this call only logs a warning,
				// yet mIsLoaded still becomes true. This service's onDestroy() then tears down the
				// shared static state.
				DetRecLib.initialize(this, getFilesDir());
			} catch (Throwable e) {
				Log.e(TAG,"Initialization error => [" + e.getClass().toString() + "] " + e.getMessage() );
				return;
			}
			mIsLoaded = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mIsLoaded){
			// The flag is cleared before destroy(), so a destroy that throws is not retried.
			mIsLoaded = false;

			// Destroy the DetRecLib class if DetRecService is destroyed
			try {
				DetRecLib.destroy();
			} catch (Throwable e) {
				Log.e(TAG,"Destroy error => [" + e.getClass().toString() + "] " + e.getMessage() );
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle tag and delete requests
		if (intent != null){

			if (intent.getAction() != null){

				// Wants single face tag
				if (intent.getAction().equals(INTENT_ACTION_TAG)){
					// The default -1 marks a missing extra. Only ids of 0 or more are processed.
					long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
					// This is null when the extra is absent, and it is passed on unchanged.
					String subjectId = intent.getStringExtra(INTENT_EXTRA_SUBJECT_ID);

					if (faceId > -1){
						// Failures are only printed, and the sender of the intent gets no result.
						try {
							tagFace(faceId, subjectId);
						} catch (SQLiteException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}
				// Wants multiple face tags
				else if (intent.getAction().equals(INTENT_ACTION_TAG_MULTIPLE)){
					long[] faceId = intent.getLongArrayExtra(INTENT_EXTRA_FACE_ID);
					String[] subjectId = intent.getStringArrayExtra(INTENT_EXTRA_SUBJECT_ID);

					// Ids and subjects are paired by index. Mismatched, empty or missing arrays
					// are dropped entirely.
					if (faceId!=null && subjectId!=null && faceId.length==subjectId.length && faceId.length > 0){
						for (int f=0; f<faceId.length; f++){
							// Each pair has its own try block, so one failure does not stop the
							// remaining tags.
							try {
								tagFace(faceId[f], subjectId[f]);
							} catch (SQLiteException e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} catch (Error e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Wants a face to be deleted 
				else if (intent.getAction().equals(INTENT_ACTION_DELETE_FACE)){
					long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
					if (faceId > -1){
						try {
							deleteFace(faceId);
						} catch (SQLiteException e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (Error e) {
							e.printStackTrace();
						}
					}
				}

			}

		}
		// START_STICKY lets the system recreate the service after it is killed and call this
		// method with a null intent, which is why the intent is null-checked.
		return START_STICKY;
	}

	/**
	 * Find faces in an image, using the given face details
	 * @param imagePath Full path to image file
	 * @param imageHash Hash string associated with content of imagePath
	 * @param faces Face details to use for detection
	 * @param detRecMessenger Object for sending back messages and callback
	 */
	public void findFaces(final String imagePath, final String imageHash, final InFace[] faces, final DetRecMessenger detRecMessenger)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		// These methods call FaceDetection and FaceRecognition statically. The service holds no
		// state of its own for them.
		FaceDetection.findFaces(imagePath, imageHash, faces, detRecMessenger);
	}

	/**
	 * Find faces in an image
	 * @param imagePath Full path to image file
	 * @param imageHash Hash string associated with content of imagePath
	 * @param detRecMessenger Object for sending back messages and callback
	 */
	public void findFaces(final String imagePath, final String imageHash, final DetRecMessenger detRecMessenger)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		FaceDetection.findFaces(imagePath, imageHash, detRecMessenger);
	}

	/**
	 * Find faces in an image using faces found by the Android FaceDetector
	 * @param imagePath Full path to image file
	 * @param imageHash Hash string associated with content of imagePath
	 * @param sampleSize Sample size the Android faces were detected at
	 */
	public FBFace[] findFaces(final String imagePath, final String imageHash, final FaceDetector.Face[] androidFaces, int sampleSize)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		return FaceDetection.findFaces(imagePath, imageHash, androidFaces, sampleSize);
	}

	/**
	 * Find faces in an image, no pre-determined orientations (Not using SDK face detection)
	 * @param imagePath Full path to image file
	 * @param imageHash Hash string associated with content of imagePath
	 */
	public FBFace[] findFaces(String imagePath, String imageHash)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		return FaceDetection.findFaces(imagePath, imageHash);
	}


	/**
	 * Delete a face from database 
	 * @param faceId ID of the face
	 */
	public void deleteFace(long faceId)
			throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		FaceDetection.deleteFace(faceId);
	}


	/**
	 * Load face from database
	 * @param faceId ID of the face
	 */
	public FBFace loadFace(long faceId)
			throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		return FaceDetection.loadFace(faceId);
	}


	/**
	 * Gets the top candidate subject name for a given face
	 */
	public String suggestSubject(long faceId)
			throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		return FaceRecognition.suggestSubject(faceId);
	}


	/**
	 * Tag a face by reference to its unique ID with the given subject
	 */
	public void tagFace(long faceId, String subjectName)
	throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		FaceRecognition.tagFace(faceId,subjectName);
	}

	/**
	 * Delete subject from recognition database
	 */
	public void deleteSubject(String subjectName)
			throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		FaceRecognition.deleteSubject(subjectName);
	}

	/**
	 * Get an array of all subject IDs
	 */
	public String[] getAllSubjectIds()
			throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		return FaceRecognition.getAllSubjectIds();
	}


	/**
	 * Return full path to logs directory
	 */
	public String getLogFilesDir() throws Exception, Error {
		return DetRecLib.getLogFilesDir(this);
	}

}
