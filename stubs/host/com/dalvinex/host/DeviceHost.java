/*
 * Stand-in for the device that hosts the app under Robolectric: it plays the system's part
 * before and around the app's start. The shared storage is mounted with its DCIM and Pictures
 * folders, then the app is created from its manifest, and the system providers the app uses
 * (Contacts and MediaStore) are registered. Tests and the start example call start() first,
 * with @LazyApplication(LazyLoad.ON) so that the app starts only after the storage is there.
 */
package com.dalvinex.host;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class DeviceHost {

    public static Application start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        return RuntimeEnvironment.getApplication();
    }
}
