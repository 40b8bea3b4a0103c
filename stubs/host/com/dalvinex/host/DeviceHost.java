/*
 * Stand-in for the device that hosts the app under Robolectric: it plays the system's part around
 * the app. start() is a new app process: the previous one's services, file observers, timers and
 * background tasks stop, the process-wide state of the app and its libraries is cleared, the shared
 * storage is mounted with its DCIM and Pictures folders, the app is created from its manifest with
 * its own providers and receivers, the system providers it uses (Contacts and MediaStore) are
 * registered, and a camera app is installed. runServices() delivers the intents the app started
 * services with, as the system does: one instance of each service, created once, each
 * IntentService's work run in turn. runSync() runs a sync the app requested through its sync
 * adapter. The display draws a frame every 16 ms of the main looper's clock, which waitUntil()
 * advances. Tests and the start example use @LazyApplication(LazyLoad.ON), so the app starts only
 * in start().
 */
package com.dalvinex.host;

import android.accounts.Account;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.WatchService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost {

    /** Static state that lives as long as the app's process: class, field. */
    private static final String[][] PROCESS_STATE = {
            {"com.dalvinex.detreclib.DetRecLib", "mInitialized"},
            {"com.dalvinex.detreclib.DetRecIntentService", "mIsLoaded"},
            {"com.dalvinex.fototiger.facebook.service.FacebookDownloadService", "sLoggedInUserId"},
            {"com.dalvinex.fototiger.facebook.service.FacebookDownloadService", "sLastFriendDownloadTime"},
            {"com.dalvinex.fototiger.facebook.service.FacebookDownloadService", "sIsDownloading"},
            {"com.dalvinex.fototiger.library.app.FotobounceApplication", "mPicturesDirectoryPath"},
            {"com.dalvinex.fototiger.library.model.CacheUtil", "mListCache"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"com.dalvinex.fototiger.library.model.FotobounceAccount", "sAccount"},
            {"com.dalvinex.fototiger.library.app.FotobounceApplication", "mImageCache"},
            {"com.dalvinex.fototiger.facebook.service.ContactsSyncAdapterService", "sSyncAdapter"},
            {"com.facebook.Session", "sActiveSession"},
            {"android.support.v4.content.FileProvider", "sCache"},
    };

    private static final Map<String, Service> sServices = new HashMap<>();
    private static int sStartId;

    public static Application start() {
        endProcess();
        try {
            for (String[] state : PROCESS_STATE) {
                Field field = Class.forName(state[0]).getDeclaredField(state[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : field.getType() == long.class ? (Object) 0L
                        : field.getType() == HashMap.class ? new HashMap<>() : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FaceEngine.destroy();
        // The display draws a frame when its time comes, not as soon as a view asks for one.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // The device's camera app
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The app's own providers belong to this process
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                ContentProviderController.of((ContentProvider) Class.forName(info.name).getConstructor().newInstance()).create(info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The app's manifest receivers match their whole intent filters, data types included
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            ComponentName receiver = new ComponentName(app, wrapper.broadcastReceiver.getClass());
            try {
                app.getPackageManager().getReceiverInfo(receiver, 0);
            } catch (PackageManager.NameNotFoundException notInManifest) {
                continue;
            }
            app.unregisterReceiver(wrapper.broadcastReceiver);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(receiver)) {
                app.registerReceiver(wrapper.broadcastReceiver, filter);
            }
        }
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return app;
    }

    /** The previous process ends: its services and its app's file observers and timers stop. */
    private static void endProcess() {
        List<Object> parts = new ArrayList<>(sServices.values());
        try {
            Field application = Class.forName("com.dalvinex.fototiger.library.app.FotobounceApplication").getDeclaredField("mApplication");
            application.setAccessible(true);
            parts.add(application.get(null));
            for (Object part : parts) {
                for (Class<?> type = part == null ? Object.class : part.getClass(); type != Object.class; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        field.setAccessible(true);
                        Object value = java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : field.get(part);
                        if (value instanceof FileObserver) {
                            endObserver((FileObserver) value);
                        } else if (value instanceof Timer) {
                            ((Timer) value).cancel();
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        for (Service service : sServices.values()) {
            service.onDestroy();
        }
        sServices.clear();
        endBackgroundWork();
    }

    /**
     * The process's background tasks end with it: the host lets those still running finish (up to
     * 10 s) and drops the results they posted to the main thread, so none reaches the next process.
     */
    private static void endBackgroundWork() {
        long end = System.currentTimeMillis() + 10000;
        try {
            for (Class<?> task : new Class<?>[]{AsyncTask.class, Class.forName("android.support.v4.content.ModernAsyncTask")}) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) task.getField("THREAD_POOL_EXECUTOR").get(null);
                while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                Field results = task.getDeclaredField("sHandler");
                results.setAccessible(true);
                if (results.get(null) != null) {
                    ((Handler) results.get(null)).removeCallbacksAndMessages(null);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops the observer and the folder observers it holds, and closes the watch (an inotify
     * instance) behind each, as the end of a process does; Robolectric leaves them open.
     */
    private static void endObserver(FileObserver observer) throws ReflectiveOperationException, IOException {
        List<Object> observers = new ArrayList<>(Collections.singletonList(observer));
        for (Class<?> type = observer.getClass(); type != FileObserver.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(observer) instanceof Map) {
                    observers.addAll(((Map<?, ?>) field.get(observer)).values());
                }
            }
        }
        observer.stopWatching();
        Field watch = ShadowFileObserver.class.getDeclaredField("watchService");
        watch.setAccessible(true);
        for (Object each : observers) {
            ((WatchService) watch.get(Shadow.extract(each))).close();
        }
    }

    /** Delivers every service start the app has asked for since the last call. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                if (info == null) {
                    continue;
                }
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            try {
                Service service = sServices.get(component.getClassName());
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
                    sServices.put(component.getClassName(), service);
                }
                if (service instanceof IntentService) {
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, ++sStartId);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Service " + component + " failed", e);
            }
        }
    }

    /**
     * Runs a sync the app has requested for the account and authority, as the sync manager does:
     * the app's sync adapter service is bound and its adapter performs the sync.
     * @return whether a sync was requested
     */
    public static boolean runSync(Account account, String authority) {
        if (ShadowContentResolver.getStatus(account, authority).syncRequests == 0) {
            return false;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, 0)) {
            try {
                Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
                IBinder binder = service.onBind(bind);
                for (Field field : binder.getClass().getDeclaredFields()) {
                    if (AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        try (ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(authority)) {
                            ((AbstractThreadedSyncAdapter) field.get(binder)).onPerformSync(account, new Bundle(), authority, client, new SyncResult());
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /**
     * Lets the app run, its services, main thread and background work, until done holds.
     * @throws AssertionError after 30 s without it
     */
    public static void waitUntil(String what, BooleanSupplier done) {
        waitUntil(what, done, true);
    }

    /** As waitUntil, but the service starts the app asks for wait until a later runServices(). */
    public static void idleUntil(String what, BooleanSupplier done) {
        waitUntil(what, done, false);
    }

    private static void waitUntil(String what, BooleanSupplier done, boolean services) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (services) {
                runServices();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
