/*
 * Loads every faces row with all contract columns, newest face_id first. ImageFacesLoader and
 * LatestTaggedFacesLoader narrow this with a selection.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class FacesLoader extends CursorLoader {
	public FacesLoader()
	{
		super(FotobounceApplication.getAppContext());
		this.setUri(FotobounceContract.Faces.getUri());
		this.setProjection(FotobounceContract.Faces.getAllColumns());
		this.setSortOrder("faces.face_id DESC");
	}
}
