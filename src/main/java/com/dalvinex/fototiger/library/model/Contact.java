package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A Fototiger contact (fototiger person).
 */
public class Contact implements Comparable<Contact>, Parcelable, DatabaseSaveable, ContentSaveable {

    private long mRawContactId;
    private String mName;
    /**
     * Null until the contact is read from the database or saved, or until an id is set.
     */
    private String mId;
    private int mTagCount = 0;
    /**
     * True once this contact matches a database row. While it is true, save writes nothing.
     */
    private boolean mSaved = false;
    /**
     * Counts id collisions in a row. The count stops retries at five and resets after a successful
     * insert.
     */
    private int mNumberOfFailedSaveAttempts = 0;
    private List<Identification> mIdentifications;
    private Uri mFaceUri;

    /**
     * Creates a new contact
     * @param rawContactId the raw contact identifier
     */
    public Contact(long rawContactId) {
        mRawContactId = rawContactId;
    }

    /**
     * Creates a new contact
     * @param rawContactId the raw contact identifier
     * @param name the contact name
     */
    public Contact(long rawContactId, String name) {
        mRawContactId = rawContactId;
        mName = name;
    }

    /**
     * Creates a new Fototiger contact
     * @param name the name of the contact
     * @param id the unique identifier of the contact
     * @param tagCount the number of faces associated with this contact
     */
    public Contact(String name, String id, int tagCount) {
            // Leaves mSaved false, so the first save inserts the row.
            mName = name;
        mId = id;
        mTagCount = tagCount;
    }

    /**
     * Must read fields in the same order writeToParcel writes them. Raw contact id,
     * identifications, face URI and saved state are not carried across.
     */
    private Contact(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mTagCount = in.readInt();
    }

    /**
     * Returns the raw contact identifier
     * @return the raw contact identifier
     */
    public long getRawContactId() {
        return mRawContactId;
    }

    /**
     * Adds the details contained in the current row pointed to by the cursor to this contact.
     * <p>
     * This method inspects the name and mimetype of the current row pointed to by the cursor and
     * stores the data for later retrieval when the cursor moves on.
     * @param cursor a cursor pointing to a row from a query to {@link ContactsContract.Data#CONTENT_URI}
     */
    public void addDataRow(Cursor cursor) {

        int mimeTypeColumnIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
        int dataColumnIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);

        if (mimeTypeColumnIndex >= 0 && dataColumnIndex >= 0) {
            String mimeType = cursor.getString(mimeTypeColumnIndex);
            // Each name row overwrites the last one. Each email row is appended without a
            // duplicate check. Other mime types are ignored.
            if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                mName = cursor.getString(dataColumnIndex);
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                if (mIdentifications == null) {
                    mIdentifications = new ArrayList<>();
                }
                mIdentifications.add(new Identification(FotobounceContract.Identifications.Providers.EMAIL, cursor.getString(dataColumnIndex)));
            } else if (mimeType.equals(FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE)) {
                // The tag count comes from the data column of this app's own people data kind.
                mTagCount = cursor.getInt(dataColumnIndex);
            }
        }
    }

    /**
     * Returns the name of the person
     * @return the name of the person
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the unique identifier of the person
     * @param id the identifier of the person
     */
    public void setId(String id) {
        mId = id;
        // Clears the saved flag so the next save writes the new id.
        mSaved = false;
    }

    /**
     * Returns the unique identifier of the person
     * @return the unique identifier of the person
     */
    public String getId() {
        return mId;
    }

    /**
     * Returns the number of faces associated with the person
     * @return the number of faces associated with the person
     */
    public int getTagCount() {
        return mTagCount;
    }

    /**
     * Sets the number of faces associated with the person
     * @param tagCount the number of faces associated with the person
     */
    public void setTagCount(int tagCount) {
        mTagCount = tagCount;
    }

    /**
     * Associates an identification with the person
     * @param identification the identification to associate with the person
     */
    public void addIdentification(Identification identification) {
        if (mIdentifications == null) {
            mIdentifications = new ArrayList<>();
        }
        // The person id is set even when an equal identification is already present and this one
        // is not added.
        identification.setPersonId(mId);
        if (!mIdentifications.contains(identification)) {
            mIdentifications.add(identification);
        }
    }

    /**
     * Returns the identifications associated with the person
     * @return the identifications associated with the person
     */
    public List<Identification> getIdentifications() {
        // May be null when no identification has been added.
        return mIdentifications;
    }

    /**
     * Checks if the person has an identification with the specified provider
     * @param provider the provider to check for
     * @return true if the person has an identification with the specified provider, otherwise false
     */
    public boolean hasIdentificationProvider(FotobounceContract.Identifications.Providers provider) {
        if (mIdentifications != null) {
            for (Identification ident : mIdentifications) {
                if (ident.getProvider() == provider) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mName != null ? mName : "unknown";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mTagCount);
    }

    /**
     * Creates a public static Parcelable.Creator<Contact> object
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Compares two Contact objects by tag count (higher first), then by name
     * @param another the contact to compare
     * @return a negative number, 0, or a positive number; according to {@link Comparable#compareTo(Object)} conventions
     */
    @Override
    public int compareTo(Contact another) {
        if (mTagCount != another.getTagCount()) {
            return mTagCount > another.getTagCount() ? -1 : 1;
        }
        // The name must be non-null. Equal tag counts fall back to a case-insensitive name order.
        return mName.toLowerCase(Locale.getDefault()).compareToIgnoreCase(another.getName());
    }

    /**
     * Reads a contact from the current position in a cursor
     * @param cursor a cursor in a position pointing to a row in a query from
     *               {@link FotobounceContract.People#getUri()}
     * @return a Contact object, or null if the cursor lacks the id or name column
     */
    public static Contact fromCursor(Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndex("person_id");
        int nameColumnIndex = cursor.getColumnIndex("name");
        int tagCountColumnIndex = cursor.getColumnIndex("tag_count");
        int faceUriColumnIndex = cursor.getColumnIndex("face_uri");
        Contact person = null;
        // Without an id or name column, this returns null. A missing tag count column means zero.
        if (idColumnIndex > -1 && nameColumnIndex > -1) {
            int tagCount = tagCountColumnIndex > -1 ? cursor.getInt(tagCountColumnIndex) : 0;
            person = new Contact(cursor.getString(nameColumnIndex), cursor.getString(idColumnIndex), tagCount);
            if (faceUriColumnIndex > -1 && !cursor.isNull(faceUriColumnIndex)) {
                person.setFaceUri(Uri.parse(cursor.getString(faceUriColumnIndex)));
            }
            // The row came from the database, so save writes nothing until setId clears this flag.
            person.mSaved = true;
        }
        return person;
    }

    /**
     * Returns the image URI associated with the person
     * @return the face URI
     */
    public Uri getFaceUri() {
        return mFaceUri;
    }

    /**
     * Sets the face URI
     * @param faceUri a URI to an image of the face of this person
     */
    public void setFaceUri(Uri faceUri) {
        mFaceUri = faceUri;
    }

    @Override
    public boolean save(SQLiteDatabase database) {
        // After five failed attempts, this returns false without touching the database.
        if (!mSaved && mNumberOfFailedSaveAttempts < 5) {
            // An existing id replaces its row. A new random id must not clash with an existing
            // one.
            int conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
            if (mId == null) {
                mId = UUID.randomUUID().toString();
                conflictAlgorithm = SQLiteDatabase.CONFLICT_FAIL;
            }
            ContentValues cv = new ContentValues();
            cv.put("name", mName);
            cv.put("person_id", mId);
            long id = database.insertWithOnConflict("people", null, cv, conflictAlgorithm);
            if (id != -1) {
                mSaved = true;
                mNumberOfFailedSaveAttempts = 0;
            } else if (conflictAlgorithm == SQLiteDatabase.CONFLICT_FAIL) {
                // Generated id collided; retry with a new one
                mNumberOfFailedSaveAttempts++;
                mId = null;
                // The recursive call updates mSaved, which this call then returns. The retries
                // stop at five failures.
                this.save(database);
            }
        }
        return mSaved;
    }

    @Override
    public Uri getContentUri() {
        return FotobounceContract.People.getUri();
    }

    @Override
    public ContentValues getValues() {
        // Makes sure the values always carry a person id, generating one when none has been set.
        if (mId == null) {
            mId = UUID.randomUUID().toString();
        }
        ContentValues cv = new ContentValues();
        cv.put("name", mName);
        cv.put("person_id", mId);
        return cv;
    }

    @Override
    public String getSelection() {
        // No selection: writes are not restricted to particular rows.
        return null;
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    @Override
    public void updateIdFromUri(Uri uri) {
        if (uri != null) {
            // Takes the last path segment as the id. For example, .../people/abc gives "abc". A
            // null URI leaves the id unchanged.
            mId = uri.getLastPathSegment();
        }
    }

    @Override
    public Uri getContentItemUri() {
        // Null until an id is known.
        return mId != null ? Uri.withAppendedPath(FotobounceContract.People.getUri(), mId) : null;
    }
}
