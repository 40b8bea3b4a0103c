/*
 * Queries device contacts for id, display name and, on Honeycomb and later, the photo thumbnail
 * URI, sorted by name. With a filter, the contacts filter URI is used instead. loadInBackground
 * then copies the rows into a MatrixCursor, closes the original, and appends a last row with id -1
 * whose name is the add_name string formatted with the filter text. Without a filter, the query
 * cursor is returned unchanged.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;

/**
 * Loads native contacts
 */
public class ContactsLoader extends CursorLoader {

	private String mFilter;

	@SuppressLint("InlinedApi")
	public ContactsLoader()
	{
		super(FotobounceApplication.getAppContext());
		String[] projection = { BaseColumns._ID, ContactsContract.Data.DISPLAY_NAME };
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			projection = new String[] { BaseColumns._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
		}
		this.setUri(ContactsContract.Contacts.CONTENT_URI);
		this.setProjection(projection);
		this.setSelection(null);
		this.setSelectionArgs(null);
		this.setSortOrder(ContactsContract.Data.DISPLAY_NAME);
	}

	public ContactsLoader(String filter)
	{
		this();
		mFilter = filter;
		// The filter is URI-encoded so that slashes or spaces in it stay one path segment.
		Uri filterURI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
		this.setUri(filterURI);
	}

	@SuppressLint("InlinedApi")
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = super.loadInBackground();
		if (mFilter != null)
		{
			String[] columns = cursor.getColumnNames();
			MatrixCursor matrixCursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			int contactIDColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
			int displayNameColumnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			// -1 below Honeycomb means there is no thumbnail column, and that slot is never
			// written.
			int thumbNailColumnIndex = -1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				thumbNailColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					row = new Object [columns.length];
					row[contactIDColumnIndex] = cursor.getLong(contactIDColumnIndex);
					row[displayNameColumnIndex] = cursor.getString(displayNameColumnIndex);
					if (thumbNailColumnIndex > -1)
					{
						row[thumbNailColumnIndex] = cursor.getString(thumbNailColumnIndex);
					}
					matrixCursor.addRow(row);
					cursor.moveToNext();
				}
			}
			// The rows are already copied, so the source cursor is closed here; only the copy
			// reaches the caller.
			cursor.close();
			row = new Object[columns.length];
			// -1 sets this entry apart from the copied contacts; it is appended even when a
			// contact's name equals the filter.
			row[contactIDColumnIndex] = -1;
			row[displayNameColumnIndex] = this.getContext().getResources().getString(R.string.add_name, mFilter);
			if (thumbNailColumnIndex > -1)
			{
				row[thumbNailColumnIndex] = null;
			}
			matrixCursor.addRow(row);
			return matrixCursor;
		}
		return cursor;
	}
}
