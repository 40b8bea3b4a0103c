/*
 * Loads cached Facebook friends sorted by lower-cased name, either all of them or, with a filter,
 * a prefix match through the full-text names table. loadInBackground copies the rows into a
 * MatrixCursor and closes the source. If a filter found no friends, it falls back to device
 * contacts, whose rows get a null Facebook id. If no copied name equals the filter ignoring case,
 * an "Add <filter>" row with id -1 is appended. The copy keeps the notification URI and
 * mCopyObserver, so later changes force a reload.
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

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

import java.util.ArrayList;

/**
 * Load Facebook friend
 */
public class FacebookFriendsLoader extends CursorLoader {

    /**
     * Null for the unfiltered constructor and after onReset; it decides both the contacts fallback
     * and the Add row.
     */
    private String mFilter;
    // Made with the loader, on its creator's thread, as its handler needs a looper.
    private final ForceLoadContentObserver mCopyObserver = new ForceLoadContentObserver();

    /**
     * Create facebook friend loader
     */
    public FacebookFriendsLoader() {
        super(FotobounceApplication.getAppContext());
        this.setUri(FotobounceContract.FacebookFriendsCache.getUri());
        this.setProjection(FotobounceContract.FacebookFriendsCache.getAllColumns());
        this.setSortOrder("lower(facebook_friends_cache.name)");
    }

    public FacebookFriendsLoader(String filter) {
        // filter must be non-null, as replace is called on it.
        super(FotobounceApplication.getAppContext());
        mFilter = filter;
        this.setUri(FotobounceContract.FacebookFriendNamesFts.getUri());
        this.setProjection(FotobounceContract.FacebookFriendsCache.getAllColumns());
        this.setSelection("facebook_friend_names_fts.name MATCH ?");
        // The filter is searched as one quoted phrase, so quotes and operators in it are plain
        // text, and the trailing * makes it a prefix match; for example, jo becomes "jo*".
        this.setSelectionArgs(new String[] { "\"" + filter.replace("\"", " ") + "*\"" });
        this.setSortOrder("lower(facebook_friends_cache.name)");
    }

    @SuppressLint("InlinedApi")
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        String[] columns = cursor.getColumnNames();
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // The copy is watched as the closed cursor was, so a change to the friends reloads it.
        matrixCursor.setNotificationUri(getContext().getContentResolver(), getUri());
        matrixCursor.registerContentObserver(mCopyObserver);
        Object[] row = new Object[columns.length];
        ArrayList<Object[]> rows = new ArrayList<Object[]>();

        boolean filterNameMatched = false;

        // The slots come from the cache projection; the contacts fallback writes into the same
        // positions, so both kinds of row share one column layout.
        int contactIDColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
        int facebookIDColumnIndex = cursor.getColumnIndex("id");
        int displayNameColumnIndex = cursor.getColumnIndex("name");
        int thumbNailColumnIndex = cursor.getColumnIndex("picture");
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                row = new Object[columns.length];
                long mobilePersonId = cursor.getLong(contactIDColumnIndex);
                row[contactIDColumnIndex] = mobilePersonId;
                row[facebookIDColumnIndex] = cursor.getString(facebookIDColumnIndex);
                row[displayNameColumnIndex] = cursor.getString(displayNameColumnIndex);
                row[thumbNailColumnIndex] = cursor.getString(thumbNailColumnIndex);
                rows.add(row);
                // For filter jo, a friend named Jo sets the flag, so no Add row is added; if only
                // John matches, the flag stays false and "Add jo" is appended.
                if (!filterNameMatched && mFilter != null && cursor.getString(displayNameColumnIndex).equalsIgnoreCase(mFilter)) {
                    filterNameMatched = true;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        // search native contacts
        if (rows.isEmpty() && mFilter != null) {
            String[] projection = { BaseColumns._ID, ContactsContract.Data.DISPLAY_NAME };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                projection = new String[] { BaseColumns._ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
            }
            Uri filterURI = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(mFilter));
            cursor = this.getContext().getContentResolver().query(filterURI, projection, null, null, ContactsContract.Data.DISPLAY_NAME);
            if (cursor.moveToFirst()) {
                int contactsIDColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
                int contactsDisplayNameColumnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                // -1 below Honeycomb; those rows get a null picture instead.
                int contactsThumbNailColumnIndex = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    contactsThumbNailColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                while (!cursor.isAfterLast()) {
                    row = new Object[columns.length];
                    row[contactIDColumnIndex] = cursor.getLong(contactsIDColumnIndex);
                    // A null Facebook id is what marks a row as a device contact.
                    row[facebookIDColumnIndex] = null;
                    row[displayNameColumnIndex] = cursor.getString(contactsDisplayNameColumnIndex);
                    if (contactsThumbNailColumnIndex > -1) {
                        row[thumbNailColumnIndex] = cursor.getString(contactsThumbNailColumnIndex);
                    } else {
                        row[thumbNailColumnIndex] = null;
                    }
                    rows.add(row);
                    if (!filterNameMatched && cursor.getString(contactsDisplayNameColumnIndex).equalsIgnoreCase(mFilter)) {
                        filterNameMatched = true;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // For filter Ann with no friends and a contact named Anna, the contact row is followed by
        // "Add Ann", because Anna does not equal Ann.
        if (mFilter != null && !filterNameMatched) {
            row = new Object[columns.length];
            row[contactIDColumnIndex] = -1;
            row[facebookIDColumnIndex] = null;
            row[displayNameColumnIndex] = "Add " + mFilter;
            row[thumbNailColumnIndex] = null;
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            for (Object[] rowData : rows) {
                matrixCursor.addRow(rowData);
            }
            return matrixCursor;
        }
        // The same cursor is returned in both branches; with no rows it is empty but still
        // watched.
        return matrixCursor;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // After a reset, a later load neither falls back to contacts nor adds the Add row.
        mFilter = null;
    }
}
