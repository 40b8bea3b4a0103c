/*
 * Loads all identification rows with every contract column. They are ordered by person_id, then
 * provider, then identification, so each person's entries sit together.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

/**
 * Loads recent identifications
 */
public class IdentificationsLoader extends CursorLoader {
	public IdentificationsLoader()
	{
		super(FotobounceApplication.getAppContext());
		this.setUri(FotobounceContract.Identifications.getUri());
		this.setProjection(FotobounceContract.Identifications.getAllColumns());
		this.setSortOrder("person_id, provider, identification");
	}
}
