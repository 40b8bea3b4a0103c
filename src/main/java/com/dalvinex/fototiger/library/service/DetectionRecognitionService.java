package com.dalvinex.fototiger.library.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvinex.detreclib.DetRecIntentService;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.cursorloaders.ProcessingImagesLoader;
import com.dalvinex.fototiger.library.model.cursorloaders.UnprocessedImagesLoader;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

/**
 * Drives detection one image at a time using two loaders. While the processing loader returns
 * rows, the pending loader is stopped. When it returns none, the pending loader is reset and
 * restarted, so it promotes the next pending image as it now stands.
 */
public class DetectionRecognitionService extends Service implements Loader.OnLoadCompleteListener<Cursor> {

    public static final String ACTION_FACE_DETECTED = "com.dalvinex.fotobounce.ACTION_FACE_DETECTED";
    public static final String ACTION_IMAGE_PROCESSED = "com.dalvinex.fotobounce.ACTION_IMAGE_PROCESSED";
    public static final String ACTION_SUBJECT_SUGGESTED = "com.dalvinex.fotobounce.ACTION_SUBJECT_SUGGESTED";

    public static final String EXTRA_IMAGE = "com.dalvinex.fotobounce.EXTRA_IMAGE";
    public static final String EXTRA_IMAGES = "com.dalvinex.fotobounce.EXTRA_IMAGES";
    public static final String EXTRA_FACE = "com.dalvinex.fotobounce.EXTRA_FACE";
    public static final String EXTRA_MESSENGER = "com.dalvinex.fotobounce.EXTRA_MESSENGER";

    public static final int NOTIFICATION_ID = 128;

    public static final int MESSAGE_IMAGE_PROCESSING_START = 1;
    public static final int MESSAGE_IMAGE_PROCESSING_COMPLETE = 2;
    public static final int MESSAGE_FACE_FOUND = 3;

    public static final int MAX_FACES = 50;

    private UnprocessedImagesLoader mPendingLoader;
    private ProcessingImagesLoader mProcessingLoader;
    private AsyncTask<Image,Void,Void> mProcessingTask;
    private String mProcessingChecksum;
    private Timer mProcessingTimeoutTimer = new Timer();

    private static final int LOADER_ID_PENDING = 20;
    private static final int LOADER_ID_PROCESSING = 21;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system may restart the service with a null intent. This is harmless
        // because the intent is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Load pending images to process
        mPendingLoader = new UnprocessedImagesLoader();
        mPendingLoader.registerListener(LOADER_ID_PENDING, this);
        // Load processing images to send for face detection
        mProcessingLoader = new ProcessingImagesLoader();
        mProcessingLoader.registerListener(LOADER_ID_PROCESSING, this);
        // Only the processing loader starts here. The pending loader starts once the processing
        // loader reports no rows, so a fresh start first resumes any image already marked as
        // started.
        mProcessingLoader.startLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();            
        if (mPendingLoader != null) {
            // Unregister before cancelling so a load that completes during teardown cannot call
            // back into a destroyed service.
            mPendingLoader.unregisterListener(this);    
            mPendingLoader.cancelLoad();
            mPendingLoader.stopLoading();
            mPendingLoader = null;
                }
        if (mProcessingLoader != null) {
            mProcessingLoader.unregisterListener(this);
            mProcessingLoader.cancelLoad();
            mProcessingLoader.stopLoading();
            mProcessingLoader = null;
        }
        mProcessingTask = null;
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // Dispatch on the id given at registration; both loaders share this callback.
        switch (loader.getId()) {
            case LOADER_ID_PENDING:
                // Only the first row is promoted per load. Marking it as started is what moves it
                // out of the pending set.
                if (cursor.moveToFirst()) {
                    // The cursor holds images to start processing
                    Image image = Image.createFromCursor(cursor);
                    image.markProcessingStarted();
                    FotobounceApplication.updateContent(image);
                }
                break;
            case LOADER_ID_PROCESSING:
                if (cursor.moveToFirst()) {
                    // Keeps further pending images from being marked started while this one is in
                    // flight.
                    if (mPendingLoader != null) {
                        mPendingLoader.stopLoading();
                    }
                    Image image = Image.createFromCursor(cursor);
                    // The loader reloads on every change to the images, such as a caption saved
                    // while the image is in flight; an image already sent is not sent again.
                    if (image.getBitmapChecksum().equals(mProcessingChecksum)) {
                        break;
                    }
                    mProcessingChecksum = image.getBitmapChecksum();
                    ((FotobounceApplication) getApplication()).trackEvent(FotobounceApplication.AnalyticsCategories.DETECTION_RECOGNITION, "Started processing", image.getBitmapChecksum());
                    mProcessingTask = new AsyncTask<Image, Void, Void>() {

                        @Override
                        protected Void doInBackground(Image... params) {
                            // Send the image for face detection
                            Image image = params[0];
                            try {
                                // One-shot check 35000 ms after the request is sent. Images marked
                                // started over 30 s ago but not processed get a processed-image
                                // broadcast carrying their checksum, so they stop blocking the
                                // queue.
                                mProcessingTimeoutTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Check if there are any images timed out
                                            Cursor cursor = getContentResolver().query(FotobounceContract.Images.getUri(), FotobounceContract.Images.getAllColumns(), "images.date_processed IS NULL AND images.date_processing_started IS NOT NULL AND strftime('%s','now') * 1000 > images.date_processing_started + 30000", null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                // Some images timed out
                                                FotobounceApplication.getApplication().trackException(new TimeoutException());
                                                while (!cursor.isAfterLast()) {
                                                    Image image = Image.createFromCursor(cursor);
                                                    // Broadcast an image processed intent for the timed out image
                                                    Intent imageProcessedIntent = new Intent(DetRecIntentService.INTENT_ACTION_PROCESSED_IMAGE);
                                                    // Same checksum extra key the find-faces request
                                                    // uses below, so receivers can match it to the
                                                    // request.
                                                    imageProcessedIntent.putExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM, image.getBitmapChecksum());
                                                    LocalBroadcastManager.getInstance(FotobounceApplication.getAppContext()).sendBroadcast(imageProcessedIntent);
                                                    cursor.moveToNext();
                                                }
                                            }
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                    }, 35000);
                                Intent findFacesIntent = new Intent(FotobounceApplication.getAppContext(), DetRecIntentService.class);
                                findFacesIntent.setAction(DetRecIntentService.INTENT_ACTION_FIND_FACES);
                                findFacesIntent.putExtra(Intent.EXTRA_STREAM, image.getImageUri());
                                findFacesIntent.putExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM, image.getBitmapChecksum());
                                FotobounceApplication.getAppContext().startService(findFacesIntent);
                            } catch (Exception e) {
                                // If scheduling or starting detection throws, the image record is
                                // removed rather than left marked as in progress.
                                FotobounceApplication.deleteContent(image);
                            }
                            return null;
                        }
                    };
                    mProcessingTask.execute(image);
                } else {
                    // No images to process
                    mProcessingChecksum = null;
                    if (mPendingLoader != null) {
                        // Reset first, so the restart loads afresh rather than handing on the
                        // cursor cached before the last image was promoted.
                        mPendingLoader.reset();
                        mPendingLoader.startLoading();
                    }
                }
                break;
        }
    }
}
