/* Stand-in for Google Analytics v4: a tracker that logs its hits, none while opted out. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    static final String TAG = "GAv4";
    private final GoogleAnalytics mAnalytics;

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void send(Map<String, String> params) {
        if (!mAnalytics.getAppOptOut()) {
            Log.d(TAG, "hit " + params);
        }
    }
}
