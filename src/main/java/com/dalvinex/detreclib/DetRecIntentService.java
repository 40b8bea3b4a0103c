/*
 * Runs face detection and recognition, either called directly by clients in the same process that
 * bind to the service or through queued intents handled on the IntentService worker thread. Each
 * wrapper method first calls initialize(), which loads the library once per process, and then
 * hands the work to FaceDetection or FaceRecognition. If loading fails, methods that return a
 * value give null and void methods do nothing. onHandleIntent dispatches on the intent action and
 * reports results through an optional Messenger taken from the extras and through local
 * broadcasts. For FIND_FACES, the stream URI is turned into a file, faces are detected, any
 * temporary copy is deleted, and then the FACES_PROCESSED message and PROCESSED_IMAGE broadcast
 * are sent.
 */
package com.dalvinex.detreclib;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FaceDetection;
import com.dalvinex.detreclib.detection.InFace;
import com.dalvinex.detreclib.recognition.FaceRecognition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DetRecIntentService extends IntentService {

    /**
     * Values for Message.what; FACES_PROCESSED is set on the message sent when a FIND_FACES intent
     * has finished.
     */
    public static final int FACE_FOUND = 1;
    public static final int FACES_PROCESSED = 2;
    public static final int PROCESSING_ERROR = 3;

    /**
     * Incoming intent actions. FOUND_FACES, PROCESSED_IMAGE and SUGGEST_SUBJECT are also used as
     * the actions of outgoing local broadcasts, and SUGGEST_SUBJECT serves as both.
     */
    public static final String INTENT_ACTION_TAG = "com.dalvinex.detreclib.INTENT_ACTION_TAG";
    public static final String INTENT_ACTION_TAG_MULTIPLE = "com.dalvinex.detreclib.INTENT_ACTION_TAG_MULTIPLE";
    public static final String INTENT_ACTION_DELETE_FACE = "com.dalvinex.detreclib.INTENT_ACTION_DELETE_FACE";
    public static final String INTENT_ACTION_DELETE_SUBJECT = "com.dalvinex.detreclib.INTENT_ACTION_DELETE_SUBJECT";
    public static final String INTENT_ACTION_FIND_FACES = "com.dalvinex.detreclib.INTENT_ACTION_FIND_FACES";
    public static final String INTENT_ACTION_FOUND_FACES = "com.dalvinex.detreclib.INTENT_ACTION_FOUND_FACES";
    public static final String INTENT_ACTION_PROCESSED_IMAGE = "com.dalvinex.detreclib.INTENT_ACTION_PROCESSED_IMAGE";
    public static final String INTENT_ACTION_SUGGEST_SUBJECT = "com.dalvinex.detreclib.INTENT_ACTION_SUGGEST_SUBJECT";

    /**
     * Extra keys. FACE_ID holds a single long for TAG, DELETE_FACE and SUGGEST_SUBJECT, but a long
     * array for TAG_MULTIPLE; SUBJECT_ID is likewise a string or a string array depending on the
     * action.
     */
    public static final String INTENT_BITMAP_CHECKSUM = "com.dalvinex.detreclib.INTENT_BITMAP_CHECKSUM";
    public static final String INTENT_EXTRA_MESSENGER = "com.dalvinex.detreclib.INTENT_EXTRA_MESSENGER";
    public static final String INTENT_EXTRA_FACE_ID = "com.dalvinex.detreclib.INTENT_EXTRA_FACE_ID";
    public static final String INTENT_EXTRA_FACE_IDS = "com.dalvinex.detreclib.INTENT_EXTRA_FACE_IDS";
    public static final String INTENT_EXTRA_FACES = "com.dalvinex.detreclib.INTENT_EXTRA_FACES";
    public static final String INTENT_EXTRA_SUBJECT_ID = "com.dalvinex.detreclib.INTENT_EXTRA_SUBJECT_ID";

    private static final String TAG = "DetRecService";
    /**
     * Returns this service instance, so bound clients call the public methods directly on their
     * own thread, not on the intent worker thread.
     */
    private DetRecServiceBinder mBinder = new DetRecServiceBinder();
    /**
     * Static, so a successful load carries over when the service is destroyed and recreated in the
     * same process; once true it is never reset.
     */
    private static boolean mIsLoaded = false;

    public DetRecIntentService() {
        // The name is given to the worker thread, which handles queued intents one at a time and
        // in arrival order.
        super("DetRecIntentService");
    }

    public class DetRecServiceBinder extends Binder {
        public DetRecIntentService getService() {
            return DetRecIntentService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Results are delivered through the given DetRecMessenger rather than returned.
     */
    public void findFaces(final String imgPath, String bitmapChecksum, final DetRecMessenger detRecMessenger) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            FaceDetection.findFaces(imgPath, bitmapChecksum, detRecMessenger);
        }
    }

    /**
     * Results arrive through the callback; onHandleIntent uses this overload to broadcast
     * FOUND_FACES.
     */
    public void findFaces(final String imgPath, String bitmapChecksum, FaceDetection.OnFindFacesCallback findFacesCallback) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            FaceDetection.findFaces(imgPath, bitmapChecksum, findFacesCallback);
        }
    }

    /**
     * Takes faces the caller already has as InFace objects, instead of letting detection find
     * them.
     */
    public void findFaces(final String imgPath, String bitmapChecksum, final InFace[] faces, final DetRecMessenger detRecMessenger) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            FaceDetection.findFaces(imgPath, bitmapChecksum, faces, detRecMessenger);
        }
    }

    /**
     * Synchronous variant; null means initialization failed, not that no faces were found.
     */
    public FBFace[] findFaces(final String imgPath, String bitmapChecksum) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            return FaceDetection.findFaces(imgPath, bitmapChecksum);
        }
        return null;
    }

    /**
     * Works from faces already found by android.media.FaceDetector, together with a sample size
     * passed through unchanged.
     */
    public FBFace[] findFaces(final String imgPath, String bitmapChecksum, FaceDetector.Face[] faces, int sampleSize) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            return FaceDetection.findFaces(imgPath, bitmapChecksum, faces, sampleSize);
        }
        return null;
    }

    public void deleteFace(long id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            FaceDetection.deleteFace(id);
        }
    }

    public FBFace loadFace(long id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            return FaceDetection.loadFace(id);
        }
        return null;
    }

    /**
     * A null result can mean either failed initialization or whatever null FaceRecognition
     * returns; onHandleIntent treats both as no suggestion.
     */
    public String suggestSubject(long faceId) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            return FaceRecognition.suggestSubject(faceId);
        }
        return null;
    }

    public void tagFace(long faceId, String personId) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            FaceRecognition.tagFace(faceId, personId);
        }
    }

    public void deleteSubject(String subjectId) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            FaceRecognition.deleteSubject(subjectId);
        }
    }

    public String[] getAllSubjectIds() throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
        if (initialize()) {
            return FaceRecognition.getAllSubjectIds();
        }
        return null;
    }

    public String getLogFilesDir() throws Exception, Error {
        if (initialize()) {
            return DetRecLib.getLogFilesDir(this);
        }
        return null;
    }

    /**
     * Loading is retried on every call until it succeeds, because a failure leaves the flag false.
     * Any Throwable, Errors included, is logged and reported as false, so callers never see the
     * cause.
     */
    private boolean initialize() {
        if (!mIsLoaded) {
            try {
                DetRecLib.initialize(this, getFilesDir());
            } catch (Throwable e) {
                Log.e(TAG, "Initialization error => [" + e.getClass().toString() + "] " + e.getMessage());
                return false;
            }
            mIsLoaded = true;
        }
        return mIsLoaded;
    }

    // Resolves file and own file provider URIs directly; anything else is copied into a temporary file
    private File getFileForStreamUri(Uri uri) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File temporaryStreamFile = null;
        try {
            // A null URI or a null scheme throws here; the catch below leaves temporaryStreamFile
            // null, so the method returns null.
            if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                return new File(uri.getPath());
            } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) && uri.getHost().equals(getApplicationContext().getPackageName() + ".fileprovider")) {
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() == 2 && pathSegments.get(0).equals("images")) {
                    File fileDirectory = new File(getFilesDir(), "images");
                    if (fileDirectory.exists()) {
                        File file = new File(fileDirectory, pathSegments.get(1));
                        if (file.exists()) {
                            return file;
                        }
                    }
                }
            }
            inputStream = getContentResolver().openInputStream(uri);
            // The copy is written to a new temporary file each time. Detection then reads this
            // file by path, and the FIND_FACES branch deletes it afterwards.
            temporaryStreamFile = File.createTempFile("fototiger", "image");
            fileOutputStream = new FileOutputStream(temporaryStreamFile);
            int read = 0;
            // Copies in 1024-byte chunks until read() returns -1.
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
            }
        } catch (Exception ex) {
            // A partial copy is not handed on to detection.
            if (temporaryStreamFile != null) {
                temporaryStreamFile.delete();
                temporaryStreamFile = null;
            }
        } finally {
            // Errors while closing are ignored; the copy that was already written is still
            // returned.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {

            }
        }
        return temporaryStreamFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Initialization runs before the intent is checked; if it fails, the intent is dropped
        // with no message or broadcast.
        if (!initialize()) {
            return;
        }
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // The Messenger is optional; without it, results go out only as local broadcasts.
        Messenger messenger = null;
        if (intent.hasExtra(INTENT_EXTRA_MESSENGER)) {
            messenger = intent.getParcelableExtra(INTENT_EXTRA_MESSENGER);
        }
        if (intent.getAction().equals(INTENT_ACTION_TAG)) {
            // -1 marks a missing extra, and any negative id is ignored. A missing subject id
            // reaches tagFace as null.
            long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
            String personId = intent.getStringExtra(INTENT_EXTRA_SUBJECT_ID);
            if (faceId > -1) {
                try {
                    tagFace(faceId, personId);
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
        } else if (intent.getAction().equals(INTENT_ACTION_TAG_MULTIPLE)) {
            // Reads arrays under the same keys used for single values in TAG, not FACE_IDS.
            long[] faceIds = intent.getLongArrayExtra(INTENT_EXTRA_FACE_ID);
            String[] personIds = intent.getStringArrayExtra(INTENT_EXTRA_SUBJECT_ID);
            // Face and subject ids are paired by index; if either array is missing, the lengths
            // differ or they are empty, nothing is tagged. Each pair is tried on its own, so one
            // failure does not stop the rest.
            if (faceIds != null && personIds != null && faceIds.length == personIds.length && faceIds.length > 0) {
                for (int i = 0; i < faceIds.length; i++) {
                    try {
                        tagFace(faceIds[i], personIds[i]);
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
        } else if (intent.getAction().equals(INTENT_ACTION_DELETE_FACE)) {
            long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
            if (faceId > -1) {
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
        } else if (intent.getAction().equals(INTENT_ACTION_DELETE_SUBJECT)) {
            // Runs only when the extra is present, though its value can still be null.
            if (intent.hasExtra(INTENT_EXTRA_SUBJECT_ID)) {
                String subjectId = intent.getStringExtra(INTENT_EXTRA_SUBJECT_ID);
                try {
                    deleteSubject(subjectId);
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
        } else if (intent.getAction().equals(INTENT_ACTION_FIND_FACES)) {
            // If the stream can't be resolved, file is null: detection and the checksum read are
            // skipped, but both completion notices below still go out, carrying a null checksum.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String bitmapChecksum = null;
            File file = null;
            try {
                file = getFileForStreamUri(uri);
                if (file != null) {
                    if (intent.hasExtra(INTENT_BITMAP_CHECKSUM)) {
                        bitmapChecksum = intent.getStringExtra(INTENT_BITMAP_CHECKSUM);
                    }
                    InFace[] inFaces = null;
                    if (intent.hasExtra(INTENT_EXTRA_FACES)) {
                        // An element that isn't an InFace throws ClassCastException, which the
                        // generic Exception catch below logs, skipping detection.
                        Parcelable[] parcelables = intent.getParcelableArrayExtra(INTENT_EXTRA_FACES);
                        inFaces = new InFace[parcelables.length];
                        for (int i = 0; parcelables != null && i < parcelables.length; i++) {
                            inFaces[i] = (InFace)parcelables[i];
                        }
                    }
                    // With supplied faces, results go through DetRecMessenger; with none, through
                    // the callback that broadcasts FOUND_FACES.
                    if (inFaces != null && inFaces.length > 0) {
                        DetRecMessenger detRecMessenger = new DetRecMessenger(getApplicationContext(), messenger, bitmapChecksum);
                        findFaces(file.getPath(), bitmapChecksum, inFaces, detRecMessenger);
                    } else {
                        final String finalBitmapChecksum = bitmapChecksum;
                        findFaces(file.getPath(), bitmapChecksum, new FaceDetection.OnFindFacesCallback() {
                            @Override
                            public void onFindFaces(FBFace[] fbFaces) {
                                if (getApplicationContext() != null) {
                                    Log.d(getClass().getName(), "Found " + fbFaces.length + " faces in image " + finalBitmapChecksum);
                                    Intent broadcastIntent = new Intent(INTENT_ACTION_FOUND_FACES);
                                    broadcastIntent.putExtra(INTENT_BITMAP_CHECKSUM, finalBitmapChecksum);
                                    broadcastIntent.putExtra(INTENT_EXTRA_FACES, fbFaces);
                                    // sendBroadcastSync delivers to registered receivers before
                                    // returning, so FOUND_FACES arrives ahead of the
                                    // PROCESSED_IMAGE broadcast.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcastIntent);
                                } else {
                                    Log.d(getClass().getName(), "Found " + fbFaces.length + " faces in image " + finalBitmapChecksum + " but the application context has gone away.");
                                }
                            }
                        });
                    }
                }
            } catch (SQLiteException e) {
                // Failures are only logged; the flow continues to cleanup and notification.
                // FileNotFoundException must be caught before IOException, its superclass.
                e.printStackTrace();
            } catch (FileNotFoundException e) {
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
            // A temporary copy of another provider's stream is not needed once detection has run.
            if (file != null && !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && !file.getParentFile().equals(new File(getFilesDir(), "images"))) {
                file.delete();
            }
            // The FACES_PROCESSED message is sent whether or not detection succeeded; the checksum
            // travels under the key "bitmap_checksum".
            if (messenger != null) {
                Bundle bundle = new Bundle();
                bundle.putString("bitmap_checksum", bitmapChecksum);
                Message message = Message.obtain();
                message.what = FACES_PROCESSED;
                message.setData(bundle);
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Intent broadcast = new Intent();
            broadcast.setAction(INTENT_ACTION_PROCESSED_IMAGE);
            broadcast.putExtra(INTENT_BITMAP_CHECKSUM, bitmapChecksum);
            // Always sent after a FIND_FACES intent, delivered synchronously like FOUND_FACES.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(broadcast);
        } else if (intent.getAction().equals(INTENT_ACTION_SUGGEST_SUBJECT)) {
            try {
                // Gathers the single id and the array into one queue; for example, FACE_ID=5 with
                // FACE_IDS={7,-1,9} gives [5,7,9], with negatives dropped.
                List<Long> faceIds = new ArrayList<>();
                if (intent.hasExtra(INTENT_EXTRA_FACE_ID)) {
                    long faceId = intent.getLongExtra(INTENT_EXTRA_FACE_ID, -1);
                    if (faceId > -1) {
                        faceIds.add(faceId);
                    }
                }
                if (intent.hasExtra(INTENT_EXTRA_FACE_IDS)) {
                    long[] ids = intent.getLongArrayExtra(INTENT_EXTRA_FACE_IDS);
                    // A FACE_IDS extra holding no long array makes ids null; the
                    // NullPointerException is caught below and no suggestion is made, not even for
                    // the single id.
                    if (ids.length > 0) {
                        for (long id : ids) {
                            if (id > -1) {
                                faceIds.add(id);
                            }
                        }
                    }
                }
                while (!faceIds.isEmpty()) {
                    Long faceId = faceIds.remove(0);
                    // The whole loop sits in one try, so an exception for one face abandons the
                    // remaining ids.
                    String subjectId = suggestSubject(faceId);
                    if (messenger != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("subjectId", subjectId);
                        // This message leaves what at its default of 0 and is sent even when
                        // subjectId is null, under the key "subjectId".
                        Message message = Message.obtain();
                        message.setData(bundle);
                        try {
                            messenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    if (subjectId != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_ACTION_SUGGEST_SUBJECT);
                        broadcast.putExtra(INTENT_EXTRA_FACE_ID, faceId);
                        broadcast.putExtra(INTENT_EXTRA_SUBJECT_ID, subjectId);
                        // Sent only for a non-null suggestion and queued asynchronously, unlike
                        // the synchronous broadcasts of FIND_FACES.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                    }
                }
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
