/*
 * Loads all image rows with every contract column, newest date_taken first. Rows with the same
 * date_taken fall back to the higher ROWID first, so their order is fixed.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

/**
 * Images loader
 */
public class ImagesLoader extends CursorLoader {
	public ImagesLoader()
	{
		super(FotobounceApplication.getAppContext());
		this.setUri(FotobounceContract.Images.getUri());
		this.setProjection(FotobounceContract.Images.getAllColumns());
		this.setSortOrder("images.date_taken DESC, images.ROWID DESC");
	}
}
