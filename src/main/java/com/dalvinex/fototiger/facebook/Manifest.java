/*
 * Declares the name string of the app's custom READ_FILES permission.
 */
package com.dalvinex.fototiger.facebook;

public final class Manifest {
    public static final class permission {
        public final static String READ_FILES = "com.dalvinex.fototiger.facebook.READ_FILES";
    }
}
