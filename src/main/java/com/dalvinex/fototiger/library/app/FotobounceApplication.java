/*
 * Ties the app's background work to the process's lifetime: analytics opt-out, starting and
 * stopping DetRecIntentService from a preference, handling that service's local broadcasts to save
 * faces, mark images processed and apply suggestions, watching the DCIM and Pictures folders to
 * keep image rows in step with files, and posting a notification from a loader over unreviewed
 * faces. onCreate stores the application context and instance in static fields and only then calls
 * init, so the static content helpers and getAppContext work only after onCreate. The bitmap cache
 * and analytics tracker are static and created on first use. Subclasses must supply the
 * FileProvider authority and may override updateNotification, which runs after each image is
 * marked processed.
 */
package com.dalvinex.fototiger.library.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.dalvinex.detreclib.DetRecIntentService;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.CacheUtil;
import com.dalvinex.fototiger.library.model.Contact;
import com.dalvinex.fototiger.library.model.ContentSaveable;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.dalvinex.fototiger.library.util.FaceUtility;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implements OnLoadCompleteListener so the instance itself can be registered on the
 * unreviewed-face loader and receive its cursors in onLoadComplete.
 */
public abstract class FotobounceApplication extends Application implements Loader.OnLoadCompleteListener<Cursor> {

    /**
     * Key of the string-array extra that the face notification's intent carries, holding every
     * checksum from the unreviewed-face cursor.
     */
    public static final String EXTRA_BITMAP_CHECKSUM = "com.dalvinex.fotobounce.EXTRA_BITMAP_CHECKSUM";

    /** Class that adds images to a bitmap cache */
    public final class ImageLruCache extends LruCache<String, Bitmap> {
        /**
         * maxSize is a byte budget, because sizeOf below measures each entry in bytes.
         */
        public ImageLruCache(int maxSize) {
            super(maxSize);
        }

        /** The maximum size is in bytes, so each bitmap counts by the bytes of its pixels. */
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // For example, a bitmap with 400 row bytes and a height of 50 counts as 20,000 toward
            // the budget.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     * Function to return file path of directory for saving pictures
     * @return file path
     * @throws IOException if external storage is not writeable or not available
     */
    private static String mPicturesDirectoryPath = null;
    /**
     * The first successful result is kept in a static field, so later calls return it without
     * checking the storage state again. A failed attempt leaves the field null, so the next call
     * tries again.
     */
    public final static String getPicturesDirectoryPath() throws IOException {
        if (mPicturesDirectoryPath == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File fotobouncePictures = new File(pictures.getPath(), "Fotobounce");
                // mkdirs returns false when the folder already exists, so isDirectory is needed to
                // accept an existing "Fotobounce" folder.
                if (fotobouncePictures.mkdirs() || fotobouncePictures.isDirectory()) {
                    mPicturesDirectoryPath = fotobouncePictures.getPath();
                } else {
                    // Falls back to the public Pictures folder itself when the subfolder can be
                    // neither created nor found.
                    File parentFolder = fotobouncePictures.getParentFile();
                    if (parentFolder != null && (parentFolder.mkdirs() || parentFolder.isDirectory())) {
                        mPicturesDirectoryPath = parentFolder.getPath();
                    } else {
                        // Left null so the next call retries rather than returning a path that
                        // does not exist.
                        mPicturesDirectoryPath = null;
                        throw new IOException();
                    }
                }
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                throw new IOException("External storage is not writeable");
            } else {
                throw new IOException("External storage is not available");
            }
        }
        return mPicturesDirectoryPath;
    }

    /**
     * Preference keys are read from resources in init, and the preference listener reads these
     * fields, so init must set them before it registers that listener.
     */
    private String mAnalyticsOptInKey;
    private String mFaceRecognitionEnabledKey;

    /**
     * The steps run in order: keys, analytics opt-out, preference listener, service start,
     * broadcast receiver, then file observers. Called from onCreate after mAppContext is set,
     * which the receiver registration needs.
     */
    private void init() {
        mAnalyticsOptInKey = getResources().getString(R.string.ANALYTICS_OPT_IN);
        mFaceRecognitionEnabledKey = getResources().getString(R.string.FACE_RECOGNITION);
        // Both preferences default to true, so a user who never set them is opted in to analytics
        // and face recognition.
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Set up Google Analytics
        GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(!userPrefs.getBoolean(mAnalyticsOptInKey, true));
        // Monitor shared prefs
        userPrefs.registerOnSharedPreferenceChangeListener(mSharedPreferencesListener);
        // Start detret service
        if (userPrefs.getBoolean(mFaceRecognitionEnabledKey, true)) {
            try {
                // Any failure to start the service is swallowed, and the started flag is set only
                // when startService returns normally.
                startService(new Intent(this, DetRecIntentService.class));
                mDetRecServiceStarted = true;
            } catch (Exception ignore) {
            }
        }
        // Add DetRec broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(DetRecIntentService.INTENT_ACTION_PROCESSED_IMAGE);
        filter.addAction(DetRecIntentService.INTENT_ACTION_FOUND_FACES);
        filter.addAction(DetRecIntentService.INTENT_ACTION_SUGGEST_SUBJECT);
        // Registered with LocalBroadcastManager, so this receiver gets only broadcasts sent inside
        // this process through the same manager.
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mDetRecBroadcastReceiver, filter);
        // Add file observer for DCIM and Pictures dirs
        // Held in fields: an observer that is collected stops watching.
        mCameraObserver = new PhotoFileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
        mPicturesObserver = new PhotoFileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
        // Both observers watch for modify, move, create and delete events, as set in the
        // PhotoFileObserver constructor.
        mCameraObserver.startWatching();
        mPicturesObserver.startWatching();
    }

    /**
     * Typed as the base observer class but always created as PhotoFileObserver in init.
     */
    private RecursiveFileObserver mCameraObserver;
    private RecursiveFileObserver mPicturesObserver;

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners. It runs on every key change and recomputes both settings, whichever key changed.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Set Google Analytics app opt out
            GoogleAnalytics ga = GoogleAnalytics.getInstance(getApplicationContext());
            ga.setAppOptOut(!sharedPreferences.getBoolean(mAnalyticsOptInKey, true));
            // Start/stop detrec service based on face recognition opt out
            boolean faceRecognitionEnabled = sharedPreferences.getBoolean(mFaceRecognitionEnabledKey, true);
            try {
                // The flag makes start and stop idempotent. For example, enabling recognition
                // while the flag is already true sends no second start, and disabling it while the
                // flag is false sends no stop.
                if (faceRecognitionEnabled && !mDetRecServiceStarted) {
                    startService(new Intent(FotobounceApplication.this, DetRecIntentService.class));
                    mDetRecServiceStarted = true;
                } else if (!faceRecognitionEnabled && mDetRecServiceStarted) {
                    stopService(new Intent(FotobounceApplication.this, DetRecIntentService.class));
                    mDetRecServiceStarted = false;
                }
            } catch (Exception ignore) {
            }
        }
    };

    /**
     * Records whether this class last started (true) or stopped (false) the service. It is written
     * only in init and in the preference listener.
     */
    private boolean mDetRecServiceStarted = false;

    /** Enumerates the analytics trackers used by the app */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Resolves the string resource, then delegates to the String overload.
     */
    public void setCustomActionBar(ActionBarActivity actionBarActivity, int resId) {
        String title = actionBarActivity.getString(resId);
        setCustomActionBar(actionBarActivity, title);
    }

    public void setCustomActionBar(ActionBarActivity actionBarActivity, String title) {
        // Only the title is changed; the rest of the activity's support action bar is left as it
        // is.
        final ActionBar abar = actionBarActivity.getSupportActionBar();
        abar.setTitle(title);
    }

    /**
     * Set once in onCreate; null before that, which makes the static content helpers do nothing.
     */
    private static Context mAppContext = null;

    /**
     * String constants passed as the category argument of trackEvent; they also serve as the
     * logcat tag there.
     */
    public static final class AnalyticsCategories {
        /** Category for user onboarding */
        public static final String ONBOARDING = "Onboarding";
        /** Category for detection and recognition service */
        public static final String DETECTION_RECOGNITION = "Detection and recognition";
        /** Category for acquisition user actions */
        public static final String ACQUISITION = "Acquisition";
        /** Category for photo actions */
        public static final String PHOTOS = "Photos";
        /** Category for sharing photos */
        public static final String SHARING = "Sharing";
        /** Category for tagging photos */
        public static final String TAGGING = "Tagging";
    }

    /** Get the application context (e.g. for use in static methods) */
    public static Context getAppContext() {
        // Returns null if called before onCreate has run.
        return mAppContext;
    }

    private static FotobounceApplication mApplication;
    /** Get the application instance (e.g. for use in static methods) */
    public static FotobounceApplication getApplication() {
        // Same timing rule as getAppContext: null until onCreate stores the instance.
        return mApplication;
    }

    /** Shared bitmap cache */
    private static ImageLruCache mImageCache = null;

    /**
     * Get a bitmap cache. This method will create a cache the first time it's called.
     * @return ImageLruCache object
     */
    public synchronized ImageLruCache getImageCache() {
        // Synchronized on the instance, so concurrent first calls create only one cache.
        if (mImageCache == null) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class is in megabytes, so the budget equals the whole per-app heap class.
            // For example, 64 becomes 67,108,864 bytes.
            int memoryClass = am.getMemoryClass() * 1024 * 1024;
            mImageCache = new ImageLruCache(memoryClass);
        }
        return mImageCache;
    }

    private static Tracker mTracker = null;

    /**
     * Get analytics tracker
     * @return Tracker object
     */
    public synchronized Tracker getAppTracker() {
        // Created on first use from the app_tracker XML configuration, with advertising ID
        // collection turned on. Later calls return the same tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    /**
     * Send an analytics event
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void trackEvent(String category, String action, String label, Long value) {
        // Every exception from building, sending or logging is swallowed, so tracking never
        // disturbs the caller.
        try {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory(category);
            builder.setAction(action);
            // Label and value are added only when non-null; the shorter overloads pass null to
            // leave them out.
            if (label != null) {
                builder.setLabel(label);
            }
            if (value != null) {
                builder.setValue(value);
            }
            getAppTracker().send(builder.build());
            // Logs under the category as tag; a missing label appears as "null" in the message.
            Log.d(category, action + " " + label);
        } catch (Exception ignore) {
        }
    }

    /**
     * Send an analytics event
     * @param category
     * @param action
     * @param label
     */
    public void trackEvent(String category, String action, String label) {
        // Same as the full overload with no value.
        trackEvent(category, action, label, null);
    }

    /**
     * Send an analytics event
     * @param category
     * @param action
     */
    public void trackEvent(String category, String action) {
        // Same as the full overload with neither label nor value.
        trackEvent(category, action, null, null);
    }

    /**
     * Send an analytics exception
     * @param t
     */
    public void trackException(Throwable t) {
        // Builds a non-fatal exception hit whose description comes from StandardExceptionParser
        // and includes the current thread's name. Like trackEvent, it swallows any exception.
        try {
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
            String threadName = Thread.currentThread().getName();
            StandardExceptionParser parser = new StandardExceptionParser(this, null);
            String description = parser.getDescription(threadName, t);
            builder.setDescription(description);
            builder.setFatal(false);
            Tracker tracker = getAppTracker();
            tracker.send(builder.build());
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before init runs, because init registers the broadcast receiver through
        // mAppContext.
        mAppContext = getApplicationContext();
        mApplication = this;
        init();
    }

    @Override
    public void onLowMemory() {
        // CacheUtil is flushed on every API level. The image cache is emptied here only below
        // ICE_CREAM_SANDWICH; from that level on, onTrimMemory handles eviction.
        CacheUtil.flush();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getImageCache().evictAll();
        }
    }

    /** Activity instance used for submitting feedback */
    private Activity mFeedbackActivity = null;

    /**
     * Submit app feedback to the developer
     * @param activity Activity instance to be used for submitting feedback
     */
    public void submitFeedback(Activity activity) {
        // Store activity instance
        mFeedbackActivity = activity;
        // Create email intend
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // Lets the receiving mail app read the log archive URI that may be attached as
        // EXTRA_STREAM below.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Fotobounce for Android");
        PackageInfo pInfo;
        // Stays "unknown" in the debug text if the package lookup fails.
        String version = "unknown";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Produces text such as "2.1 (42)" from versionName and versionCode.
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@photoapp.example"});
        // Add device info
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n" +
                "------\n" +
                "Debug info\n" +
                "Fotobounce version: " + version + "\n" +
                "Android version: " + Build.VERSION.RELEASE + " (API level " + Build.VERSION.SDK_INT + ")\n" +
                "Device manufacturer: " + Build.MANUFACTURER + "\n" +
                "Device model: " + Build.MODEL + "\n" +
                "Instruction set: " + Build.CPU_ABI);

        // Zips every regular file in the native log folder into files/logs/logs.zip and attaches
        // it. Any failure in this block is swallowed, and the email is still sent without the
        // attachment.
        try {
            File jniLogs = new File(getFilesDir(), getResources().getString(R.string.jni_logs_path_name));
            if (jniLogs.exists() && jniLogs.isDirectory()) {
                File[] logFiles = jniLogs.listFiles();
                if (logFiles.length > 0) {
                    // The same 2048-byte size is used for the input buffer and for each read
                    // chunk.
                    int BUFFER = 2048;
                    File logsPath = new File(getFilesDir(), "logs");
                    if (!logsPath.exists()) {
                        logsPath.mkdir();
                    }
                    // FileOutputStream truncates, so each feedback request replaces the previous
                    // archive.
                    File logZip = new File(logsPath, "logs.zip");
                    FileOutputStream dest = new FileOutputStream(logZip);
                    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                    byte data[] = new byte[BUFFER];
                    boolean fileAdded = false;
                    for (File file : logFiles) {
                        // Subfolders and other non-regular entries are skipped, so only top-level
                        // files go into the archive.
                        if (!file.isFile()) {
                            continue;
                        }
                        FileInputStream fi = new FileInputStream(file);
                        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                        ZipEntry entry = new ZipEntry(file.getName());
                        // Entries are named by the bare file name, so the archive is flat.
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                        origin.close();
                        fileAdded = true;
                    }
                    // Closing writes the zip's central directory, and this must finish before the
                    // file is shared.
                    out.close();
                    // A zip with no entries is not attached.
                    if (fileAdded) {
                        // The authority comes from the subclass and must match a FileProvider
                        // whose paths cover the logs folder in the app's files directory.
                        Uri jniLogUri = FileProvider.getUriForFile(this, getFileProviderAuthority(), logZip);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, jniLogUri);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        try {
            // Tries a direct send first. If that throws, for example because no activity handles
            // message/rfc822, it retries through a chooser with type text/plain.
            mFeedbackActivity.startActivity(emailIntent);
        } catch (Exception ignore) {
            emailIntent.setType("text/plain");
            mFeedbackActivity.startActivity(Intent.createChooser(emailIntent, "Email feedback using"));
        }
    }

    /**
     * Update application notification.
     * This method will do nothing in the base class and can be overriden by subclasses.
     */
    public void updateNotification() {
        // Hook run on the main thread after an image is marked processed. The base version does
        // nothing.
        return;
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels of MODERATE and above empty the cache. BACKGROUND up to just below MODERATE
        // halves it. Lower levels, such as the running-state ones, leave it alone.
        if (level >= TRIM_MEMORY_MODERATE) {
            getImageCache().evictAll();
        } else if (level >= TRIM_MEMORY_BACKGROUND) {
            // size() is the total of sizeOf, in bytes. For example, a cache holding 40,000,000
            // bytes is trimmed to 20,000,000.
            getImageCache().trimToSize(getImageCache().size() / 2);
        }
    }

    /**
     * A utility function for inserting an object implementing ContentSaveable interface into a content provider
     * @param object an object that can be saved
     * @return the content URI of the saved object
     */
    public static Uri insertContent(ContentSaveable object) {
        // Returns null when there is no context or when the insert throws. On success the object's
        // ID is updated from the returned URI, so later updateContent and deleteContent calls
        // address the new row.
        Uri returnValue = null;
        if (getAppContext() != null) {
            try {
                returnValue = getAppContext().getContentResolver().insert(object.getContentUri(), object.getValues());
                object.updateIdFromUri(returnValue);
            } catch (Exception ignore) {
            }
        }
        return returnValue;
    }

    /**
     * A utility function for updating an object implementing ContentSaveable interface in a content provider
     * @param object an object that can be saved/updated
     * @return the row(s) updated
     */
    public static int updateContent(ContentSaveable object) {
        // -1 means there was no context or a NullPointerException occurred. Only that exception is
        // caught; others reach the caller. Otherwise the result is the provider's count of updated
        // rows.
        int returnValue = -1;
        if (FotobounceApplication.getAppContext() != null) {
            try {
                returnValue = FotobounceApplication.getAppContext().getContentResolver().update(object.getContentItemUri(), object.getValues(), object.getSelection(), object.getSelectionArgs());
            } catch (NullPointerException ignore) {
            }
        }
        return returnValue;
    }

    /**
     * The deleted-row count is discarded, and any exception is swallowed.
     */
    public static void deleteContent(ContentSaveable object) {
        if (FotobounceApplication.getAppContext() != null) {
            try {
                FotobounceApplication.getAppContext().getContentResolver().delete(object.getContentItemUri(), object.getSelection(), object.getSelectionArgs());
            } catch (Exception ignore) {
            }
        }
    }

    /** Cursor loader for monitoring detected faces */
    private CursorLoader mDetectedFaceLoader;

    /**
     * Posted to the main looper so the loader is created and started on the main thread, whichever
     * thread calls this. The null check makes repeated calls create only one loader.
     */
    public void startDetectedFaceMonitor() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mDetectedFaceLoader == null) {
                    // No selection or sort order, so the loader watches the whole unreviewed-face
                    // list.
                    mDetectedFaceLoader = new CursorLoader(
                            getApplicationContext(),
                            FotobounceContract.UnreviewedFaceList.getUri(),
                            FotobounceContract.UnreviewedFaceList.getAllColumns(),
                            null,
                            null,
                            null);
                    // Loader ID 0; each load result is delivered to onLoadComplete.
                    mDetectedFaceLoader.registerListener(0, FotobounceApplication.this);
                    mDetectedFaceLoader.startLoading();
                }
            }
        });
    }

    /**
     * Also posted to the main thread, so it runs after any earlier start that is still queued.
     */
    public void stopDetectedFaceMonitor() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mDetectedFaceLoader != null) {
                    try {
                        // The listener is removed before load and stop, so no further cursor
                        // reaches onLoadComplete. Errors are ignored, and the field is cleared
                        // either way.
                        mDetectedFaceLoader.unregisterListener(FotobounceApplication.this);
                        mDetectedFaceLoader.cancelLoad();
                        mDetectedFaceLoader.stopLoading();
                    } catch (Exception ignore) {
                    }
                    // Clearing the field lets a later startDetectedFaceMonitor build a new loader.
                    mDetectedFaceLoader = null;
                }
            }
        });
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        // A non-empty cursor is turned into a map from checksum to face count, which a background
        // task uses to build a notification. An empty cursor cancels all of the app's
        // notifications.
        if (cursor.moveToFirst()) {
            final HashMap<String, Integer> images = new HashMap<>();
            int columnIndexForBitmapChecksum = cursor.getColumnIndex("bitmap_checksum");
            int columnIndexForFaceCount = cursor.getColumnIndex("FACE_COUNT");
            // getColumnIndex gives -1 for a missing column. With both columns missing the sum is
            // -2, and the method returns without changing any notification.
            if (columnIndexForBitmapChecksum + columnIndexForFaceCount >= 0) {
                while (!cursor.isAfterLast()) {
                    // A checksum that appears twice keeps the count from its last row.
                    images.put(cursor.getString(columnIndexForBitmapChecksum), cursor.getInt(columnIndexForFaceCount));
                    cursor.moveToNext();
                }
            } else {
                return;
            }
            new AsyncTask<HashMap<String, Integer>, Void, Notification>() {
                @Override
                protected Notification doInBackground(HashMap<String, Integer>... params) {
                    Notification notification = null;
                    HashMap<String, Integer> images = params[0];
                    if (images.isEmpty()) {
                        // Cancel the notification
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        return notification;
                    }
                    // HashMap key order is unspecified, so which image supplies the large icon is
                    // arbitrary. The array of all keys goes into the intent.
                    String[] bitmapChecksumArray = images.keySet().toArray(new String[0]);
                    String checksum = bitmapChecksumArray[0];

                    Uri imageUri = null;
                    // The image row is addressed by appending the checksum to the images URI, and
                    // only its image_uri column is read.
                    Cursor imageCursor = getContentResolver().query(FotobounceContract.Images.getUri().buildUpon().appendPath(checksum).build(), new String[]{"image_uri"}, null, null, null);
                    if (imageCursor.moveToFirst()) {
                        imageUri = Uri.parse(imageCursor.getString(imageCursor.getColumnIndex("image_uri")));
                    }
                    imageCursor.close();
                    // No notification is built if that image row or its URI is missing.
                    if (imageUri != null) {
                        int faceCount = 0;
                        // Counts are summed across images. For example, {a:2, b:3} gives a title
                        // built from the "5 faces" and "2 images" plurals, and a number badge of
                        // 2.
                        for (int count : images.values()) {
                            faceCount += count;
                        }
                        String message = getResources().getString(R.string.tap_to_view);
                        String title = getResources().getQuantityString(R.plurals.found_n_faces, faceCount, faceCount);
                        title += " " + getResources().getQuantityString(R.plurals.in_n_images, images.size(), images.size());
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                        builder.setSmallIcon(R.drawable.notification_icon);
                        builder.setContentTitle(title);
                        builder.setContentText(message);
                        builder.setNumber(images.size());
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context. FLAG_CANCEL_CURRENT replaces any earlier
                        // pending intent with request code 0, so the new checksum extras take
                        // effect.
                        Intent actionIntent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_PHOTO));
                        actionIntent.putExtra(EXTRA_BITMAP_CHECKSUM, bitmapChecksumArray);
                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        builder.setContentIntent(pendingIntent);
                        // The large icon is a 128-pixel square. If the image file cannot be
                        // opened, the notification is shown without one.
                        int width = 128;
                        try {
                            Bitmap bitmap = BitmapUtility.getSquareBitmap(getApplicationContext(), imageUri, width);
                            builder.setLargeIcon(bitmap);
                        } catch (FileNotFoundException ignore) {
                        }
                        notification = builder.build();
                    }
                    return notification;
                }

                @Override
                protected void onPostExecute(Notification notification) {
                    // Show notification if not null
                    if (notification != null) {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Always uses notification ID 0, so each new result replaces the previous
                        // notification.
                        notificationManager.notify(0, notification);
                    }
                }
            }.execute(images);
        } else {
            // An empty cursor means there are no unreviewed faces, so any existing notification is
            // removed.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * Each broadcast must carry a bitmap checksum that matches a stored image; otherwise it is
     * ignored. The work for each action runs on AsyncTask.SERIAL_EXECUTOR, so tasks from
     * successive broadcasts run one at a time, in the order they arrived.
     */
    private final BroadcastReceiver mDetRecBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the image
            Image _img = null;
            if (intent.hasExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM)) {
                String checksum = intent.getStringExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM);
                Cursor cursor = getContentResolver().query(Uri.withAppendedPath(FotobounceContract.Images.getUri(), checksum), FotobounceContract.Images.getAllColumns(), null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    _img = Image.createFromCursor(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Broadcasts for an image not in the provider are dropped before the action is looked
            // at.
            if (_img == null) {
                return;
            }
            final Image img = _img;
            // Process the intent
            if (intent.getAction().equals(DetRecIntentService.INTENT_ACTION_FOUND_FACES) && intent.hasExtra(DetRecIntentService.INTENT_EXTRA_FACES)) {
                // Save the faces
                final FBFace[] detRecFaces = (FBFace[])intent.getParcelableArrayExtra(DetRecIntentService.INTENT_EXTRA_FACES);
                // The faces array comes from the parcelable extra, cast to FBFace[].
                Log.d(getClass().getName(), "Received " + detRecFaces.length + " faces for image " + img.getBitmapChecksum() + " from detrec service");
                // For each reported face, builds its rectangle and resolves its suggestion to a
                // Contact and a contact ID. It then either links a matching saved face of the same
                // image or inserts a new face.
                AsyncTask<Void, Face, Void> saveFacesTask = new AsyncTask<Void, Face, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The original image's width and height are passed to faceToRect for
                            // every face of this broadcast.
                            Point originalImageSize = BitmapUtility.getBitmapSize(getAppContext(), img.getImageUri());
                            // The saved faces of this image are queried once; the inner loop
                            // rewinds the cursor with moveToFirst for each reported face.
                            Cursor cursor = getContentResolver().query(FotobounceContract.Faces.getUri(), FotobounceContract.Faces.getAllColumns(), "faces.bitmap_checksum = ?", new String[]{img.getBitmapChecksum()}, null);
                            for (int i = 0; i < detRecFaces.length; i++) {
                                Rect faceRect = FaceUtility.faceToRect(detRecFaces[i], originalImageSize.x, originalImageSize.y);
                                String contactIdString = detRecFaces[i].getSuggestion();
                                Contact contact = null;
                                long contactId = -1;
                                if (contactIdString != null) {
                                    // The suggestion string is used both as a path segment on the
                                    // People URI and, below, as a lookup key on
                                    // ContactsContract.Contacts.CONTENT_LOOKUP_URI.
                                    Cursor contactCursor = getContentResolver().query(Uri.withAppendedPath(FotobounceContract.People.getUri(), contactIdString), FotobounceContract.People.getAllColumns(), null, null, null);
                                    if (contactCursor.moveToFirst()) {
                                        contact = Contact.fromCursor(contactCursor);
                                    }
                                    contactCursor.close();
                                    contactCursor = null;
                                    try {
                                        // Resolves the lookup key to the contact's _ID, then
                                        // inserts it into the app's Contacts URI, and the ID
                                        // parsed from the returned URI replaces it. If the insert
                                        // or parse throws after the lookup succeeded, contactId
                                        // keeps the raw _ID.
                                        contactCursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactIdString), new String[]{ContactsContract.Contacts._ID}, null, null, null);
                                        if (contactCursor.moveToFirst()) {
                                            contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                                            Uri contactUri = getContentResolver().insert(ContentUris.withAppendedId(FotobounceContract.Contacts.getUri(), contactId), null);
                                            contactId = ContentUris.parseId(contactUri);
                                        }
                                    } catch (Exception ignore) {
                                    }
                                    if (contactCursor != null) {
                                        contactCursor.close();
                                    }
                                }
                                boolean faceExists = false;
                                if (cursor.moveToFirst()) {
                                    // Area of the reported face, used as the divisor for one of
                                    // the two overlap percentages.
                                    int faceRectArea = faceRect.width() * faceRect.height();
                                    while (!cursor.isAfterLast()) {
                                        Face savedFace = Face.fromCursor(cursor);
                                        if (savedFace.hasLocation()) {
                                            // A copy is needed because Rect.intersect shrinks the
                                            // rectangle it is called on to the intersection, and
                                            // savedFace's own rectangle must stay intact.
                                            Rect savedFaceRect = new Rect(savedFace.getRect());
                                            boolean intersect = savedFaceRect.intersect(faceRect);
                                            if (intersect) {
                                                // Measured on the untouched rectangle, since
                                                // savedFaceRect now holds only the intersection.
                                                int savedFaceRectArea = savedFace.getRect().width() * savedFace.getRect().height();
                                                int intersectionArea = savedFaceRect.width() * savedFaceRect.height();
                                                // Overlap percentages relative to each face
                                                int detectedFaceOverlap = intersectionArea * 100 / savedFaceRectArea;
                                                // Example: saved face 100×100 (10,000), reported
                                                // face 90×100 (9,000) lying inside it. The
                                                // intersection is 9,000, giving 90 and 100, both
                                                // above 80, so it is a match. Integer division
                                                // truncates, so 80.9% counts as 80 and fails.
                                                int savedFaceOverlap = intersectionArea * 100 / faceRectArea;
                                                if (detectedFaceOverlap > 80 && savedFaceOverlap > 80) {
                                                    // A matching saved face is updated only if it has no
                                                    // contact, has no DetRec ID yet, and the reported ID
                                                    // is positive. Either way it counts as existing, so
                                                    // no duplicate is inserted.
                                                    if (!savedFace.hasContact() && detRecFaces[i].getId() > 0 && savedFace.getDetRecId() == null) {
                                                        savedFace.setDetRecId(detRecFaces[i].getId());
                                                        if (contact != null) {
                                                            savedFace.setContact(contact);
                                                        }
                                                        if (contactId > -1) {
                                                            savedFace.setSuggestionContactId(contactId);
                                                        }
                                                        FotobounceApplication.updateContent(savedFace);
                                                    }
                                                    faceExists = true;
                                                    // Leaves the cursor partway through; the next
                                                    // reported face starts again from moveToFirst.
                                                    break;
                                                }
                                            }
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                if (!faceExists) {
                                    // New faces keep the reported eye coordinates. The DetRec ID
                                    // is set only when positive, and the suggestion only when a
                                    // contact ID was resolved.
                                    Face face = new Face(img.getBitmapChecksum(), faceRect, contact, detRecFaces[i].getEyeCoordinates());
                                    if (detRecFaces[i].getId() > 0) {
                                        face.setDetRecId(detRecFaces[i].getId());
                                    }
                                    if (contactId > -1) {
                                        face.setSuggestionContactId(contactId);
                                    }
                                    FotobounceApplication.insertContent(face);
                                    FotobounceApplication.getApplication().trackEvent(AnalyticsCategories.DETECTION_RECOGNITION, "Saved face", img.getBitmapChecksum());
                                    if (face.hasContact()) {
                                        // Only faces with a contact are published, so the "Found
                                        // suggestion" event fires on the main thread once for each
                                        // such face.
                                        publishProgress(face);
                                    }
                                }
                            }
                            // Closed only when the loop completes; a FileNotFoundException from
                            // the size lookup ends the task before any face is saved.
                            cursor.close();
                        } catch (FileNotFoundException ignore) {
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Face... values) {
                        FotobounceApplication.getApplication().trackEvent(AnalyticsCategories.DETECTION_RECOGNITION, "Found suggestion", img.getBitmapChecksum());
                    }
                };
                // Serial execution keeps face saving for one image from overlapping with other
                // tasks queued the same way.
                saveFacesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else if (intent.getAction().equals(DetRecIntentService.INTENT_ACTION_PROCESSED_IMAGE)) {
                // Mark image as processed
                new AsyncTask<Image, Void, Void>() {

                    @Override
                    protected Void doInBackground(Image... images) {
                        Image image = images[0];
                        Log.d(getClass().getName(), "Image " + image.getBitmapChecksum() + " processed by detrec service");
                        // The processed mark is set in memory, then written through updateContent.
                        image.markProcessed();
                        FotobounceApplication.updateContent(image);
                        trackEvent(AnalyticsCategories.DETECTION_RECOGNITION, "Finished processing", image.getBitmapChecksum());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Runs on the main thread after the update is written, so an overriding
                        // subclass sees the image as processed.
                        updateNotification();
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, img);
            } else if (intent.getAction().equals(DetRecIntentService.INTENT_ACTION_SUGGEST_SUBJECT)) {
                // Update suggestion
                final String contactIdString = intent.getStringExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID);
                // -1 is the missing-extra default; the task runs only when both the face ID and
                // the subject string are present.
                final long faceId = intent.getLongExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, -1);
                if (faceId > -1 && contactIdString != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The face is fetched by appending its ID to the faces URI.
                            Cursor faceCursor = getContentResolver().query(Uri.withAppendedPath(FotobounceContract.Faces.getUri(), Long.toString(faceId)), FotobounceContract.Faces.getAllColumns(), null, null, null);
                            Face face = null;
                            if (faceCursor != null && faceCursor.moveToFirst()) {
                                face = Face.fromCursor(faceCursor);
                            }
                            faceCursor.close();
                            // Faces that already have a review date are left unchanged.
                            if (face != null && face.getDateReviewed() == null) {
                                // Get the contact
                                Cursor contactCursor = getContentResolver().query(Uri.withAppendedPath(FotobounceContract.People.getUri(), contactIdString), FotobounceContract.People.getAllColumns(), null, null, null);
                                Contact contact = null;
                                if (contactCursor.moveToFirst()) {
                                    contact = Contact.fromCursor(contactCursor);
                                }
                                contactCursor.close();
                                long contactId = -1;
                                // Same lookup and insert as in the face-saving path, but without a
                                // try block here, so an exception ends this task.
                                contactCursor = getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactIdString), new String[]{ContactsContract.Contacts._ID}, null, null, null);
                                if (contactCursor.moveToFirst()) {
                                    contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                                    Uri contactUri = getContentResolver().insert(ContentUris.withAppendedId(FotobounceContract.Contacts.getUri(), contactId), null);
                                    contactId = ContentUris.parseId(contactUri);
                                }
                                contactCursor.close();
                                if (contact != null) {
                                    face.setContact(contact);
                                }
                                if (contactId > -1) {
                                    face.setSuggestionContactId(contactId);
                                }
                                FotobounceApplication.updateContent(face);
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }
        }
    };

    /**
     * Authority passed to FileProvider.getUriForFile when attaching the log archive in
     * submitFeedback.
     */
    public abstract String getFileProviderAuthority();

    private class PhotoFileObserver extends RecursiveFileObserver {

        public PhotoFileObserver(String s) {
            // Event mask: modify, moved from, moved to, create and delete.
            super(s, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE);
        }

        @Override
        public void onEvent(int event, String s) {
            File file = new File(s);
            Uri imageUri = Uri.fromFile(file);
            String imageUriString = imageUri.toString();
            // Try to match the URI to the URI in the content provider
            Cursor cursor = getContentResolver().query(FotobounceContract.Images.getUri(), FotobounceContract.Images.getAllColumns(), "images.image_uri=?", new String[]{imageUriString}, null);
            HashSet<Image> images = new HashSet<>();
            // With no match on the file URI, every stored image_uri is written to the debug log
            // before the MediaStore fallbacks.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    images.add(Image.createFromCursor(cursor));
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                cursor = getContentResolver().query(FotobounceContract.Images.getUri(), new String[]{"image_uri"}, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Log.d("Image", cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
            if (images.isEmpty()) {
                // Matches rows stored under a MediaStore content URI. For example, external ID 42
                // becomes the external content URI with /42 appended, which is then compared with
                // image_uri.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{s}, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long mediaItemID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String mediaItemUriString = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaItemID).toString();
                        Cursor mediaItemCursor = getContentResolver().query(FotobounceContract.Images.getUri(), FotobounceContract.Images.getAllColumns(), "images.image_uri=?", new String[]{mediaItemUriString}, null);
                        if (mediaItemCursor.moveToFirst()) {
                            while (!mediaItemCursor.isAfterLast()) {
                                images.add(Image.createFromCursor(mediaItemCursor));
                                mediaItemCursor.moveToNext();
                            }
                        }
                        mediaItemCursor.close();
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            if (images.isEmpty()) {
                // Internal storage is checked only when neither the file URI nor the external
                // MediaStore search found anything.
                cursor = getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{s}, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long mediaItemID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String mediaItemUriString = ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mediaItemID).toString();
                        Cursor mediaItemCursor = getContentResolver().query(FotobounceContract.Images.getUri(), FotobounceContract.Images.getAllColumns(), "images.image_uri=?", new String[]{mediaItemUriString}, null);
                        if (mediaItemCursor.moveToFirst()) {
                            while (!mediaItemCursor.isAfterLast()) {
                                images.add(Image.createFromCursor(mediaItemCursor));
                                mediaItemCursor.moveToNext();
                            }
                        }
                        mediaItemCursor.close();
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // The switch compares the exact event value; CREATE and any other value have no case,
            // so the lookups above run but nothing is changed.
            switch (event) {
                case FileObserver.MODIFY:
                case FileObserver.MOVED_TO:
                    try {
                        // The checksum is recomputed from the file on both MODIFY and MOVED_TO; if
                        // the file cannot be opened, the stack trace is printed and nothing is
                        // written.
                        String checksum = BitmapUtility.getBitmapChecksumFromUri(FotobounceApplication.getAppContext(), imageUri);
                        if (event == FileObserver.MODIFY && !images.isEmpty()) {
                            // Update the checksum of the matching images
                            for (Image image : images) {
                                // The row is addressed by the checksum it was read with.
                                Uri imageItemUri = image.getContentItemUri();
                                image.setBitmapChecksum(checksum);
                                // Written with no selection, so only the row at the item URI taken
                                // before the checksum change is updated.
                                getContentResolver().update(imageItemUri, image.getValues(), null, null);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case FileObserver.DELETE:
                case FileObserver.MOVED_FROM:
                    // Remove the matching images from the content provider
                    if (!images.isEmpty()) {
                        // Each matching row is deleted through deleteContent, which swallows its
                        // own errors.
                        for (Image image : images) {
                            FotobounceApplication.deleteContent(image);
                        }
                    }
                    break;
            }
        }
    }
}
