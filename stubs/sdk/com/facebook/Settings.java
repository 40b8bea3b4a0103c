/* Stand-in for the Facebook SDK 3.x: SDK-wide settings. */
package com.facebook;

public final class Settings {
    private static volatile long sOnProgressThreshold = 8192;

    public static void setOnProgressThreshold(long threshold) {
        sOnProgressThreshold = threshold;
    }

    static long getOnProgressThreshold() {
        return sOnProgressThreshold;
    }
}
