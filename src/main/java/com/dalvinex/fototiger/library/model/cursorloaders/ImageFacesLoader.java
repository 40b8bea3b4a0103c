/*
 * Switches the faces query to the faces-without-people table and keeps only faces whose bitmap
 * checksum equals the given one. The parent's face_id DESC order is kept.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class ImageFacesLoader extends FacesLoader {
	public  ImageFacesLoader(String bitmapChecksum)
	{
		this.setUri(FotobounceContract.FacesWithoutPeople.getUri());
		this.setProjection(FotobounceContract.FacesWithoutPeople.getAllColumns());
		this.setSelection("faces.bitmap_checksum = ?");
		this.setSelectionArgs(new String[] { bitmapChecksum });
	}
}
