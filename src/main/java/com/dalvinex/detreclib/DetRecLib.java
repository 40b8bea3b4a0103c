package com.dalvinex.detreclib;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DetRecLib {
	
	/**
	 * The flag is static, so one state is shared by every caller in the process. It is set only
	 * after the native context is built, so an exception during asset extraction or native setup
	 * leaves it false and a later initialize() starts over.
	 */
	private static boolean mInitialized = false;
	/**
	 * Set at the start of initialize() and read by getLogFilesDir(). It is not cleared by
	 * destroy().
	 */
	protected static File filesDir = null;
	
	
//	####################################################
//	                   Public Methods 
//	####################################################
	
	/**
	 * Check if already initialized. 
	 * Returns true only if initialize is called at least once 
	 * and if destroy is never called thereafter.
	 */
	public static boolean isInitialized(){
		return mInitialized;
	}
	
	/**
	 * Initializes assets and resources, and the native context
	 */
	public static void initialize(Context context, File FilesDir)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		initialize(context,FilesDir,false);
	}
	
	/**
	 * Initializes assets and resources, and the native context
	 */
	public static void initialize(Context context, File FilesDir, boolean clear_database)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		
		// A repeated call only logs. The new FilesDir, clear_database and settings are all ignored
		// until destroy() has run.
		if (mInitialized){
			Log.w("DetRecLib", "initialize() was already called before - can only be called once");
		}
		else{
			// Setup app file paths and structure
			filesDir = FilesDir;

			// Extract assets
			initializeAssets(context,FilesDir,clear_database);

			// Get resources
			Resources res = context.getResources();

			// Initialize context and set resources, models path, and others
			initializeContextJNI(FilesDir.toString(),res.getString(R.string.models_path_name),
					res.getString(R.string.jni_db_path_name)+"/"+res.getString(R.string.jni_rec_db_name),res.getString(R.string.jni_db_version),
					res.getInteger(R.integer.matrix_template_version),
					Float.valueOf(res.getString(R.string.subject_recognition_threshold)),
					res.getInteger(R.integer.detector_version),
					Float.valueOf(res.getString(R.string.detection_size_range)),
					res.getInteger(R.integer.detection_roll_range_large),
					res.getInteger(R.integer.detection_roll_range_small),
					res.getInteger(R.integer.detection_yaw_range_large),
					res.getInteger(R.integer.detection_yaw_range_small),
					Float.valueOf(res.getString(R.string.detection_confidence_threshold)),
					res.getBoolean(R.bool.reduce_threshold_calculation),
					res.getBoolean(R.bool.attempt_multi_threading),
					res.getString(R.string.jni_logs_path_name),
					res.getString(R.string.jni_logs_level),
					res.getInteger(R.integer.jni_logs_file_max),
					res.getBoolean(R.bool.normalize_face_coordinates));

			// Finished initializing 
			mInitialized = true;
		}
	}
	
	/**
	 * Initializes assets and resources, and the native context with the given settings
	 */
	public static void initialize(Context context, File FilesDir, boolean clear_database,
			int matrix_template_version,
			float subject_recognition_threshold,
			int detector_version,
			float detection_size_range,
			int detection_roll_range_large,
			int detection_roll_range_small,
			int detection_yaw_range_large,
			int detection_yaw_range_small,
			float detection_confidence_threshold,
			boolean reduce_threshold_calculation,
			boolean attempt_multi_threading,
			String jni_logs_level,
			boolean normalize_face_coordinates)
	throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		
		if (mInitialized){
			Log.w("DetRecLib", "initialize() was already called before - can only be called once");
		}
		else{
			// Setup app file paths and structure
			filesDir = FilesDir;
			
			// Extract assets
			initializeAssets(context,FilesDir,clear_database);
			
			// Get resources
			Resources res = context.getResources();
			
			// Initialize context and set resources, models path, and others
			initializeContextJNI(FilesDir.toString(),res.getString(R.string.models_path_name),
					res.getString(R.string.jni_db_path_name)+"/"+res.getString(R.string.jni_rec_db_name),res.getString(R.string.jni_db_version),
					matrix_template_version,
					subject_recognition_threshold, 
					detector_version,
					detection_size_range,
					detection_roll_range_large,
					detection_roll_range_small,
					detection_yaw_range_large,
					detection_yaw_range_small,
					detection_confidence_threshold,
					reduce_threshold_calculation,
					attempt_multi_threading,
					res.getString(R.string.jni_logs_path_name),
					jni_logs_level, 
					res.getInteger(R.integer.jni_logs_file_max),
					normalize_face_coordinates);

			// Finished initializing 
			mInitialized = true;
		}
	}
		
	/**
	 * Free up all resources associated with DetRecLib.
	 * After called, "initialize()" must be called again to be able to use the library's functions
	 */
	public static void destroy() throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {

		if (!mInitialized){
			Log.w("DetRecLib", "destroy() cannot be called without the context & resources loaded.");
		}
		else{
			// Reset initialization boolean
			mInitialized = false;

			// Destroy context/resources loaded in C++
			destroyContextJNI();
		}
	}

	/**
	 * Returns the full path pointing to the logs directory in your application's "files" directory
	 */
	public static String getLogFilesDir(Context context) throws Exception, Error {
		
		if (!mInitialized){
			throw new Exception("Must call initialize() before call to getLogFilesDir()");
		}
		else{
			Resources res = context.getResources();
			File file = new File(filesDir,res.getString(R.string.jni_logs_path_name));
			return file.toString();
		}
	}
	
//	####################################################
	
	
	
//	####################################################
//	              Initialize Internal Methods
//	####################################################
	
	private static void initializeAssets(Context context, File FilesDir, boolean clear_database) throws IOException, FileNotFoundException {

		Log.d("DetRecLib", "Starting assets initialization.");

        Resources res = context.getResources();

        // Create models directories in private storage directory
        String[] filePaths = res.getStringArray(R.array.models_files);
		File models = new File(FilesDir, res.getString(R.string.models_path_name));
		// mkdirs() also returns false when the directory already exists, so isDirectory() tells
		// that case apart from a real failure. Only the failure throws.
		if (!models.mkdirs()){
			if(!models.isDirectory()){
				throw new IOException("Models dir cannot be created in private file directory.");
			}
		}

		// Start extracting and updating model files
		for (String filePath : filePaths) {

			// Get file name, file hash, and file size
            String[] filePathParts = filePath.split("#");
            // Each models_files entry has the form name#hash#size, e.g. "model.xml#abc123#1024"
            // gives name model.xml, hash abc123 and size 1024. Fewer than three parts throws
            // ArrayIndexOutOfBoundsException, and a non-numeric size throws NumberFormatException.
            String fileName = filePathParts[0];
            String fileHash = filePathParts[1]; // Used to check if updated file
            long fileSize = Long.parseLong(filePathParts[2]); // Used as a faster initial check

			// Get full destination path for file
			File cacheFile = new File(models,fileName);

            // A file is copied only when the check fails, so unchanged model files are not
            // rewritten on every start.
            if (!initializeAssets_CheckFile(context, fileName, cacheFile.toString(),fileHash, fileSize)){
                Log.d("DetRecLib", "Copying assets file " + fileName + " to private storage.");
				initializeAssets_LoadFile(context, fileName, cacheFile.toString(),fileHash);
            }
            else{
                Log.d("DetRecLib", "Assets file " + fileName + " already exists in private storage and is up-to-date.");
            }
		}


		// Logs path may be absolute or relative to FilesDir; create the directory
		String logs_path = res.getString(R.string.jni_logs_path_name);
		File logsDir;
		// A leading "/" marks an absolute path. Otherwise the path is resolved under FilesDir,
		// e.g. "logs" becomes FilesDir/logs.
		if (logs_path.substring(0,1).equals("/")){
			logsDir = new File(logs_path);
		}else{
			logsDir = new File(FilesDir,logs_path);
		}
		if (!logsDir.mkdirs()){
			if(!logsDir.isDirectory()){
				throw new IOException("JNI logs dir cannot be created in private file directory.");
			}
		}


		// Create directories/object for database
		String db_path = res.getString(R.string.jni_db_path_name);
		File dbDir;
		if (db_path.substring(0,1).equals("/")){
			dbDir = new File(db_path);
		}else{
			dbDir = new File(FilesDir,db_path);
		}
		if (!dbDir.mkdirs()){
			if(!dbDir.isDirectory()){
				throw new IOException("JNI DB dir cannot be created in private file directory.");
			}
		}

		// Delete database if requested
		if (clear_database){
			File dbFile = new File(dbDir,res.getString(R.string.jni_rec_db_name));
			// The result of delete() is ignored, so a database file that does not exist is not an
			// error. This runs before the native context is initialized.
			dbFile.delete();
		}
	}

	/**
	 * Returns true only when the file exists, its size matches and the first line of its hash
	 * sidecar equals hash. The size test comes first so the sidecar is not opened for an obviously
	 * stale file.
	 */
	private static boolean initializeAssets_CheckFile(Context context, String resFile, String cacheFile, String hash, long length){
        // Returns false if the copy of resFile saved at cacheFile is missing or outdated
		Resources res = context.getResources();

        try {
        	// If the file doesn't exist, we definitely want to extract it from "res/raw/"
			File file = new File(cacheFile);
			if (!file.exists()) return false;

			// Sizes must match
			if (file.length()!=length) return false; 

			// Check if hash is the same
            FileInputStream in = new FileInputStream(new File(cacheFile + res.getString(R.string.hash_suffix)));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			reader.close();
			
			// Up-to-date only if the stored hash matches
            return hash.equals(line);

        } catch (FileNotFoundException e) {
			// A missing sidecar counts as outdated.
			return false;
		} catch (IOException e){
        	return false;
        }
    }

    private static void initializeAssets_LoadFile(Context context, String resFile, String cacheFile, String hash) throws IOException, FileNotFoundException{
		// Copy file 
		Resources res = context.getResources();
		String[] resFileParts = resFile.split("\\.");
		// The raw resource is looked up by the name before the first ".", e.g. "model.xml" looks
		// for raw resource "model". An unknown name gives id 0, and openRawResource() then throws
		// Resources.NotFoundException.
		int resId = res.getIdentifier(resFileParts[0], "raw", context.getPackageName());
		InputStream input = res.openRawResource(resId);
		OutputStream output = new FileOutputStream(cacheFile);

		// Copy buffer
		byte[] buffer = new byte[1024];


		// Read input as bytes, OutputStream writes
		int n = 0;
		try {
			while ((n=input.read(buffer))!=-1){
				output.write(buffer,0,n);
			}
		} finally {
			// Close streams
			input.close();
			output.close();
		}

		// Create hash file
		OutputStream hash_output = new FileOutputStream(cacheFile + res.getString(R.string.hash_suffix));
		// This uses the platform default charset, the same charset the check reads it back with.
		hash_output.write(hash.getBytes());
		hash_output.close();
    }

//	####################################################

	
	protected DetRecLib() { }
	
	
	static{
		// shared libs order matters
	    System.loadLibrary("gnustl_shared");
		System.loadLibrary("detrec");
	}
	
	/**
	 * The arguments follow the same order in which initialize() reads its resources and
	 * parameters.
	 */
	private static native void initializeContextJNI(String filesDir, String modelsPath, String dbPath, String dbVersion, int matrixTemplateVersion,
			float subjectRecognitionThreshold,
			int detectorVersion,
			float detectionSizeRange,
			int detectionRollRangeLarge,
			int detectionRollRangeSmall,
			int detectionYawRangeLarge,
			int detectionYawRangeSmall,
			float detectionConfidenceThreshold,
			boolean reduceThresholdCalculation,
			boolean attemptMultiThreading,
			String logsPath,
			String logsLevel,
			int logsFileMax,
			boolean normalizeFaceCoordinates); 
	private static native void destroyContextJNI();
	protected static native int detectFacesJNI(String filePath,
			String fileHash,
			Object[] orientations,
			Object[] detectionFaceIds,
			int all_faces_found);

	protected static native int detectFacesWithTrickleUsingCallbackJNI(String filePath,
			String fileHash, 
			Object[] orientations,
			int all_faces_found, 
			Object callback);
	protected static native int detectFacesWithTrickleJNI(String filePath, 
			String fileHash, 
			Object[] orientations,
			int all_faces_found, 
			Object listener);
	
	protected static native String suggestSubjectJNI(long faceId);
	protected static native void tagFaceJNI(long faceId, String subjectName);
	
	protected static native void loadFaceJNI(long faceId, Object[] face);
	protected static native void deleteFaceJNI(long faceId);
	protected static native void deleteSubjectJNI(String subjectId);
	protected static native int getAllSubjectNamesJNI(final Object[] subjectNameArray);


}
