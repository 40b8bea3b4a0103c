/*
 * Narrows the images query to the row with the given bitmap checksum. createImage builds an Image
 * for a URI: it reads the location and taken date through BitmapUtility with the app context and
 * passes null for the last two constructor arguments.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.location.Location;
import android.net.Uri;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.util.BitmapUtility;

/**
 * Loads an image from the images database table
 */
public class ImageLoader extends ImagesLoader {

	public ImageLoader(String checkSum)
	{
		this.setSelection("images.bitmap_checksum = ?");
		this.setSelectionArgs(new String[]{ checkSum });
	}

	public static Image createImage(Uri imageUri, String bitmapChecksum)
	{
		Location location = BitmapUtility.getImageLocation(FotobounceApplication.getAppContext(), imageUri);
		Long dateTaken = BitmapUtility.getImageDate(FotobounceApplication.getAppContext(), imageUri);
		return new Image(bitmapChecksum, imageUri, dateTaken, location, null, null);
	}
}
