/*
 * Keeps the inherited photo-receiving activity and logs a Facebook app activation on every resume.
 */
package com.dalvinex.fototiger.facebook.ui;

import com.dalvinex.fototiger.library.ui.ReceivePhotos;
import com.facebook.AppEventsLogger;

public class MyReceivePhotos extends ReceivePhotos {
    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);
    }
}
