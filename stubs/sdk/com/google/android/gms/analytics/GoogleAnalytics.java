/*
 * Stand-in for Google Analytics v4 (a tracking service that is not served here). It keeps the
 * app's opt-out setting; trackers log their hits and drop them while the app is opted out.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private volatile boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    boolean getAppOptOut() {
        return mAppOptOut;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void reportActivityStart(Activity activity) {
        Log.d(Tracker.TAG, "start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d(Tracker.TAG, "stop " + activity.getClass().getName());
    }
}
