package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

/**
 * Identification model
 */

public class Identification implements Comparable<Identification>, DatabaseSaveable, DatabaseDeletable, ContentSaveable {

    /**
     * The provider
     */
    private FotobounceContract.Identifications.Providers mProvider;
    /**
     * The identification
     */
    private String mIdentification;

    /**
     * Optional. save and delete do nothing while this is null, because every row is keyed by
     * person, provider and identification together.
     */
    private String mPersonId;

    /**
     * Create a new instance without a person id.
     * @param provider The provider.
     * @param identification The identification.
     */
    public Identification(FotobounceContract.Identifications.Providers provider, String identification) {
        mProvider = provider;
        mIdentification = identification;
    }

    /**
     * Create a new instance.
     * @param provider The provider.
     * @param identification The identification.
     * @param personId The person Id.
     */
    public Identification(FotobounceContract.Identifications.Providers provider, String identification, String personId) {
        mProvider = provider;
        mIdentification = identification;
        mPersonId = personId;
    }

    /**
     * Create an identification model from the current row in a database cursor.
     * @param cursor A cursor from which to retrieve the column entries.
     * @return An identification model populated with the cursor contents.
     */
    public static Identification fromCursor(Cursor cursor) {
        // Stays null when the stored provider string matches no enum value, so such an instance
        // has no provider.
        FotobounceContract.Identifications.Providers provider = null;
        String s = cursor.getString(cursor.getColumnIndex("provider"));
        for (FotobounceContract.Identifications.Providers p : FotobounceContract.Identifications.Providers.values()) {
            if (p.getValue().equals(s)) {
                provider = p;
                break;
            }
        }
        return new Identification(provider, cursor.getString(cursor.getColumnIndex("identification")), cursor.getString(cursor.getColumnIndex("person_id")));
    }

    /**
     * Get the provider.
     * @return The provider.
     */
    public FotobounceContract.Identifications.Providers getProvider() {
        return mProvider;
    }

    /**
     * Get the identification.
     * @return The identification.
     */
    public String getIdentification() {
        return mIdentification;
    }

    /**
     * Set the person Id.
     * @param personId The person Id.
     */
    public void setPersonId(String personId) {
        this.mPersonId = personId;
    }

    public String getPersonId() {
        return mPersonId;
    }

    @Override
    public int compareTo(Identification another) {
        // Same provider and identical identification compare equal. Otherwise identifications
        // under one provider sort ignoring case, and different providers sort by their string
        // value.
        if (getProvider() == another.getProvider() && getIdentification().equals(another.getIdentification())) {
            return 0;
        } else if (getProvider() == another.getProvider()) {
            return getIdentification().compareToIgnoreCase(another.getIdentification());
        } else if (getProvider() == null || another.getProvider() == null) {
            // An unknown provider sorts after the known ones.
            return getProvider() == null ? 1 : -1;
        }
        return getProvider().getValue().compareTo(another.getProvider().getValue());
    }

    /**
     * Delete the identification in the database if the person Id is set.
     * @param database A database for deletion.
     */
    @Override
    public void delete(SQLiteDatabase database) {
        // All three key columns must be bound, so without a person Id no row is deleted.
        if (mPersonId != null) {
            database.delete("identifications", "person_id=? AND provider=? AND identification=?", new String[]{mPersonId, mProvider.getValue(), mIdentification});
        }
    }

    /**
     * Save the identification in the database.
     *
     * Will not save if the person Id is not set.
     *
     * @param database A writeable database.
     * @return True if the identification was inserted.
     */
    @Override
    public boolean save(SQLiteDatabase database) {
        boolean saved = false;
        if (mPersonId != null) {
            ContentValues values = new ContentValues();
            values.put("person_id", mPersonId);
            values.put("provider", mProvider.getValue());
            values.put("identification", mIdentification);
            // CONFLICT_IGNORE leaves an existing row with the same key in place rather than
            // raising an error.
            long insertId = database.insertWithOnConflict("identifications", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            saved = insertId != -1;
        }
        return saved;
    }

    @Override
    public Uri getContentUri() {
        return FotobounceContract.Identifications.getUri();
    }

    /**
     * The collection URI is also returned for a single item, since rows have no own id and are
     * matched by getSelection instead.
     */
    @Override
    public Uri getContentItemUri() {
        return FotobounceContract.Identifications.getUri();
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("person_id", mPersonId);
        values.put("provider", mProvider.getValue());
        values.put("identification", mIdentification);
        return values;
    }

    /**
     * Matches the same three columns used by delete and getValues, which together key a row.
     */
    @Override
    public String getSelection() {
        return "person_id=? AND provider=? AND identification=?";
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{mPersonId, mProvider.getValue(), mIdentification};
    }

    /**
     * Left empty: an identification has no generated row id to take from an insert URI.
     */
    @Override
    public void updateIdFromUri(Uri uri) {
    }
}
