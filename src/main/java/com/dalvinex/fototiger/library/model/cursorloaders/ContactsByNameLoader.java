/*
 * Narrows the contacts query to an exact display_name match, joined with AND to any inherited
 * selection. Each loaded cursor is wrapped in a CursorWithParameters that carries the searched
 * name.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.database.Cursor;

public class ContactsByNameLoader extends ContactsLoader {
	private String mName;
	public ContactsByNameLoader(String contactName) {
		super();
		mName = contactName;
		String selection = super.getSelection();
		this.setSelection((selection != null ? selection + " AND " : "") + "display_name=?");
		this.setSelectionArgs(new String[]{ contactName });
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();
		return new CursorWithParameters<String>(cursor, mName);
	}

	@Override
	protected void onReset() {
		super.onReset();
		mName = null;
	}
}
