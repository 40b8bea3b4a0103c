package com.dalvinex.fototiger.facebook;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
