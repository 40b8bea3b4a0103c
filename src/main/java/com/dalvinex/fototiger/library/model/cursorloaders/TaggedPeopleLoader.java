/*
 * Loads contacts from the app's tagged-contacts URI. When built with the flag and nothing is
 * tagged, loadInBackground swaps in every device contact from the platform Contacts provider,
 * sorted by display name. Callers get one cursor either way, but its columns differ between the
 * two sources.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class TaggedPeopleLoader extends CursorLoader {

    /**
     * False unless the boolean constructor sets it.
     */
    private boolean mLoadAllContactsIfNoneTagged = false;

    public TaggedPeopleLoader() {
        super(FotobounceApplication.getAppContext());
        setUri(FotobounceContract.TaggedContacts.getUri());
        setProjection(FotobounceContract.TaggedContacts.getAllColumns());
    }

    public TaggedPeopleLoader(boolean loadAllContactsIfNoneTagged) {
        this();
        mLoadAllContactsIfNoneTagged = loadAllContactsIfNoneTagged;
    }

    @Override
    @SuppressLint("InlinedApi")
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        if (mLoadAllContactsIfNoneTagged && cursor.getCount() <= 0) {
            // The empty tagged cursor is closed before it is replaced, because only the returned
            // cursor reaches the caller.
            cursor.close();
            String[] projection = {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME
            };
            // PHOTO_THUMBNAIL_URI exists only from API 11 (Honeycomb), so older devices get just
            // the id and name columns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                };
            }
            cursor = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        }
        return cursor;
    }

}
