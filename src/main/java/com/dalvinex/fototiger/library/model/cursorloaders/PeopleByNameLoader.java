package com.dalvinex.fototiger.library.model.cursorloaders;

import android.database.Cursor;

import java.util.Locale;

/**
 * Loads people database records with the given name
 */
public class PeopleByNameLoader extends PeopleLoader {

	private String mName;
	/**
	 * Constructs a PeopleByNameLoader
	 * @param name Name to match against people database records.
	 */
	public PeopleByNameLoader(String name)
	{
		mName = name;
		// Case-insensitive match: the column is lowercased in SQL and the argument in the default
		// locale.
		this.setSelection("lower(people.name) = ?");
		this.setSelectionArgs(new String[] { name.toLowerCase(Locale.getDefault()) });
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();
		// The wrapped cursor carries the name as given, not lowercased.
		return new CursorWithParameters<String>(cursor, mName);
	}

	@Override
	protected void onReset() {
		super.onReset();
		mName = null;
	}
}
