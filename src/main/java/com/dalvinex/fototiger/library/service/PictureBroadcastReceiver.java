/*
 * Takes an image Uri from a broadcast, first from the stream extra and else from the intent data,
 * and records the image. Only when that yields a checksum does it start the detected-face monitor
 * and DetectionRecognitionService.
 */
package com.dalvinex.fototiger.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.util.ImageFileUtility;

public class PictureBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri imageUri = null;
		if (intent.hasExtra(Intent.EXTRA_STREAM)) {
			imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (imageUri == null) {
			imageUri = intent.getData();
		}
		if (imageUri == null) {
			return;
		}
		// A null checksum means the image was not recorded, and nothing further starts.
		String bitmapChecksum = ImageFileUtility.insertImage(context, imageUri);
        if (bitmapChecksum == null) {
            return;
        }
        // Start the detected face monitor
        FotobounceApplication.getApplication().startDetectedFaceMonitor();
		// Start the detection and recognition service
        Intent detectAndRecognizeIntent = new Intent(intent);
        // The copy keeps the incoming action and extras; setClass only points it at the service.
        detectAndRecognizeIntent.setClass(context, DetectionRecognitionService.class);
        context.startService(detectAndRecognizeIntent);
	}
}
