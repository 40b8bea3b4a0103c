/*
 * Models one face region in an image, keyed by the image's bitmap checksum, with its bounds, eye
 * points, assigned contact and added/tagged/reviewed timestamps. A Face can be stored two ways:
 * save and delete write straight to the "faces" SQLite table, while getContentUri, getValues and
 * updateIdFromUri feed a content-provider insert or update. fromCursor rebuilds a Face from a
 * query row and tolerates optional columns; faceFromId and getImageFaces run the queries that feed
 * it. Parcelable support carries only the bounds, id, checksum, URI, contact and eye points, so
 * dates and contact-id fields are lost across a parcel.
 */
package com.dalvinex.fototiger.library.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class Face implements Parcelable, DatabaseSaveable, DatabaseDeletable, ContentSaveable {

    private Rect mRect;
    /**
     * -1 marks a face with no row yet; isSaved treats any id of 0 or below as unsaved.
     */
    private long mFaceId = -1L;
    private String mBitmapChecksum;
    private Contact mContact;
    /**
     * Written to the database only when it is 0 or greater; a null or negative value is stored as
     * NULL.
     */
    private Long mDetRecFaceId;
    /**
     * Set by setContact when a different contact replaces the current one, and written only when
     * non-null.
     */
    private String mPreviousPersonId;
    private Uri mFaceUri;
    /**
     * Index 0 is stored in the left_eye columns and index 1 in the right_eye columns.
     */
    private PointF[] mEyeCoordinates;
    /**
     * Timestamps are epoch milliseconds from System.currentTimeMillis; null means the event has
     * not happened.
     */
    private Long mDateReviewed = null;
    private Long mDateAdded = null;
    private Long mDateTagged = null;
    /**
     * Kept apart from mContact: only getValues writes it, and only fromCursor and the setContactId
     * setters change it.
     */
    private Long mContactId = null;
    private String mContactName = null;
    private Long mPreviousContactId = null;

    /**
     * Used by fromCursor to rebuild a face that already has a stored id.
     */
    private Face(long id, String bitmapChecksum, Rect rect, Contact contact, PointF[] eyeCoords)
    {
        this.mFaceId = id;
        this.mRect = rect;
        this.mBitmapChecksum = bitmapChecksum;
        this.mContact = contact;
        this.mEyeCoordinates = eyeCoords;
    }

    /**
     * Leaves the id at -1, so the first save inserts a new row.
     */
    public Face(String bitmapChecksum, Rect rect, Contact contact, PointF[] eyeCoords)
    {
        this.mRect = rect;
        this.mBitmapChecksum = bitmapChecksum;
        this.mContact = contact;
        this.mEyeCoordinates = eyeCoords;
    }

    public void setFaceUri(Uri faceUri)
    {
        this.mFaceUri = faceUri;
    }

    /**
     * Moves the current id into the previous slot and stamps both tagged and reviewed with the
     * same current time, treating this as a confirmed assignment.
     */
    public void setContactId(Long value)
    {
        mPreviousContactId = mContactId;
        mContactId = value;
        mDateReviewed = mDateTagged = System.currentTimeMillis();
    }

    public String getContactName()
    {
        return mContactName;
    }

    /**
     * Same id shift as setContactId, but clears both dates so the suggestion counts as neither
     * tagged nor reviewed.
     */
    public void setSuggestionContactId(Long value)
    {
        mPreviousContactId = mContactId;
        mContactId = value;
        mDateReviewed = mDateTagged = null;
    }

    public void setContact(Contact contact)
    {
        // The previous person is recorded only when an existing contact is dropped or swapped for
        // one with a different id; setting the same contact again keeps the earlier previous id.
        if (mContact != null && (contact == null || !mContact.getId().equals(contact.getId()))) {
            mPreviousPersonId = mContact.getId();
        }
        mDateReviewed = mDateTagged = null;
        mContact = contact;
    }

    public void setRect(Rect boundsRect)
    {
        this.mRect = boundsRect;
    }

    public Contact getContact()
    {
        return mContact;
    }

    public long getId() {
        return mFaceId;
    }

    public void setId(long value) {
        mFaceId = value;
    }

    public Long getDetRecId() {
        return mDetRecFaceId;
    }

    public void setDetRecId(Long value) {
        mDetRecFaceId = value;
    }

    /**
     * An id of 0 also counts as unsaved, as does the -1 that insertWithOnConflict returns on
     * failure.
     */
    public boolean isSaved() {
        return mFaceId > 0;
    }

    public Rect getRect()
    {
        return mRect;
    }

    public Long getContactId()
    {
        return mContactId;
    }

    public Long getPreviousContactId()
    {
        return mPreviousContactId;
    }

    public String getBitmapChecksum() {
        return mBitmapChecksum;
    }

    public Uri getFaceUri()
    {
        return mFaceUri;
    }

    public boolean hasLocation()
    {
        return mRect != null;
    }
    public boolean hasContact()
    {
        return mContactId != null;
    }
    /**
     * Eye data is written to the database or parcel only when there are exactly two non-null
     * points.
     */
    public boolean isDetectedFace()
    {
        return (mEyeCoordinates != null && mEyeCoordinates.length==2 && mEyeCoordinates[0] != null && mEyeCoordinates[1] != null);
    }

    public void untag(SQLiteDatabase db)
    {
        // A face with bounds keeps its row and only loses its person; the field is cleared
        // directly rather than through setContact, so mPreviousPersonId and the dates stay as they
        // were.
        if (this.hasLocation()) {
            mContact = null;
            this.save(db);
        } else {
            // A face without bounds has nothing left once untagged, so its row is removed, but
            // only if it was ever stored.
            if (mFaceId > 0) {
                db.delete("faces", "face_id=?", new String[]{Long.toString(mFaceId)});
            }
        }
    }

    @Override
    public void delete(SQLiteDatabase db) {
        db.delete("faces", "face_id=?", new String[]{Long.toString(getId())});
    }

    /**
     * Columns skipped when absent (URI, bounds, eyes, previous person) keep their old values on
     * update, while person, det-rec id and dates are written as NULL when unset. Contact-id
     * columns are not written here. Returns true whatever the database calls do.
     */
    @Override
    public boolean save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("bitmap_checksum", this.getBitmapChecksum());
        if (mFaceUri != null) {
            values.put("face_uri", mFaceUri.toString());
        }
        if (mRect != null) {
            values.put("tag_top", mRect.top);
            values.put("tag_right", mRect.right);
            values.put("tag_bottom", mRect.bottom);
            values.put("tag_left", mRect.left);
        }
        if (isDetectedFace()) {
            values.put("left_eye_x", mEyeCoordinates[0].x);
            values.put("left_eye_y", mEyeCoordinates[0].y);
            values.put("right_eye_x", mEyeCoordinates[1].x);
            values.put("right_eye_y", mEyeCoordinates[1].y);
        }
        if (mContact != null) {
            values.put("person_id", mContact.getId());
        } else {
            values.putNull("person_id");
        }
        if (mPreviousPersonId != null) {
            values.put("previous_person_id", mPreviousPersonId);
        }
        if (mDetRecFaceId != null && mDetRecFaceId > -1) {
            values.put("det_rec_face_id", mDetRecFaceId);
        } else {
            values.putNull("det_rec_face_id");
        }
        if (mDateAdded != null) {
            values.put("face_date_added", mDateAdded);
        } else {
            values.putNull("face_date_added");
        }
        if (mDateTagged != null) {
            values.put("face_date_tagged", mDateTagged);
        } else {
            values.putNull("face_date_tagged");
        }
        if (mDateReviewed != null) {
            values.put("face_date_reviewed", mDateReviewed);
        } else {
            values.putNull("face_date_reviewed");
        }
        if (isSaved()) {
            db.update("faces", values, "face_id=?", new String[]{Long.toString(mFaceId)});
        } else {
            // CONFLICT_REPLACE drops any row that clashes on a unique constraint; the new row id,
            // or -1 on failure, becomes this face's id.
            mFaceId = db.insertWithOnConflict("faces", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return true;
    }

    /**
     * person_id is table-qualified because faceFromId joins people, which also has that column.
     * Dates and contact-id columns are not listed, so faces loaded through these queries have them
     * null.
     */
    private static String[] allColumns()
    {
        return new String[]{
                "face_id",
                "bitmap_checksum",
                "face_uri",
                "tag_top",
                "tag_right",
                "tag_bottom",
                "tag_left",
                "faces.person_id",
                "left_eye_x",
                "left_eye_y",
                "right_eye_x",
                "right_eye_y",
                "det_rec_face_id",
                "name",
                "previous_person_id"
        };
    }
    /**
     * Reads the cursor's current row without moving it. The columns looked up with
     * getColumnIndexOrThrow must be present or an IllegalArgumentException is thrown; those looked
     * up with getColumnIndex are optional and skipped when they return -1.
     */
    public static Face fromCursor(Cursor cur)
    {
        int face_id_col = cur.getColumnIndexOrThrow("face_id");
        int tag_left_col = cur.getColumnIndexOrThrow("tag_left");
        int tag_top_col = cur.getColumnIndexOrThrow("tag_top");
        int tag_right_col = cur.getColumnIndexOrThrow("tag_right");
        int tag_bottom_col = cur.getColumnIndexOrThrow("tag_bottom");
        int face_uri_col = cur.getColumnIndexOrThrow("face_uri");
        int person_id_col = cur.getColumnIndexOrThrow("person_id");
        int left_eye_x_col = cur.getColumnIndexOrThrow("left_eye_x");
        int left_eye_y_col = cur.getColumnIndexOrThrow("left_eye_y");
        int right_eye_x_col = cur.getColumnIndexOrThrow("right_eye_x");
        int right_eye_y_col = cur.getColumnIndexOrThrow("right_eye_y");
        int det_rec_id_col = cur.getColumnIndexOrThrow("det_rec_face_id");
        int prev_person_id_col = cur.getColumnIndex("previous_person_id");
        int face_date_added_column_index = cur.getColumnIndex("face_date_added");
        int face_date_tagged_column_index = cur.getColumnIndex("face_date_tagged");
        int face_date_reviewed_column_index = cur.getColumnIndex("face_date_reviewed");
        int contact_id_column_index = cur.getColumnIndex("contact_id");
        int contact_name_column_index = cur.getColumnIndex("contact_name");
        int previous_contact_id_column_index = cur.getColumnIndex("previous_contact_id");

        String bitmap_checksum = cur.getString(cur.getColumnIndexOrThrow("bitmap_checksum"));
        long id = cur.getLong(face_id_col);
        Rect tagRect = null;
        // Whether bounds exist is decided by tag_left alone.
        if (!cur.isNull(tag_left_col)) {
            tagRect = new Rect();
            tagRect.top = cur.getInt(tag_top_col);
            tagRect.right = cur.getInt(tag_right_col);
            tagRect.bottom = cur.getInt(tag_bottom_col);
            tagRect.left = cur.getInt(tag_left_col);
        }
        PointF[] eyeCoords = null;
        // Whether eye points exist is decided by left_eye_y alone.
        if (!cur.isNull(left_eye_y_col)) {
            eyeCoords = new PointF[]{
                    new PointF(
                            cur.getFloat(left_eye_x_col),
                            cur.getFloat(left_eye_y_col)
                    ),
                    new PointF(
                            cur.getFloat(right_eye_x_col),
                            cur.getFloat(right_eye_y_col)
                    )
            };
        }
        Uri faceUri = null;
        if (!cur.isNull(face_uri_col)) {
            faceUri = Uri.parse(cur.getString(face_uri_col));
        }
        Contact contact = null;
        if (!cur.isNull(person_id_col)) {
            int contactNameColumn = cur.getColumnIndex("name");
            // A contact is built only when a non-null name comes with the person id; a person id
            // without a name leaves the contact null.
            if (contactNameColumn > -1 && !cur.isNull(contactNameColumn)) {
                contact = new Contact(
                        cur.getString(contactNameColumn),
                        cur.getString(person_id_col),
                        0);
            }
        }
        Face face = new Face(
                id,
                bitmap_checksum,
                tagRect,
                contact,
                eyeCoords);
        if (faceUri != null) {
            face.setFaceUri(faceUri);
        }
        if (!cur.isNull(det_rec_id_col)) {
            face.setDetRecId(cur.getLong(det_rec_id_col));
        }
        // Fields are set directly because the setters would also clear or stamp dates.
        if (prev_person_id_col > -1 && !cur.isNull(prev_person_id_col)) {
            face.mPreviousPersonId = cur.getString(prev_person_id_col);
        }
        if (face_date_added_column_index > -1 && !cur.isNull(face_date_added_column_index)) {
            face.mDateAdded = cur.getLong(face_date_added_column_index);
        }
        if (face_date_tagged_column_index > -1 && !cur.isNull(face_date_tagged_column_index)) {
            face.mDateTagged = cur.getLong(face_date_tagged_column_index);
        }
        if (face_date_reviewed_column_index > -1 && !cur.isNull(face_date_reviewed_column_index)) {
            face.mDateReviewed = cur.getLong(face_date_reviewed_column_index);
        }
        if (contact_id_column_index > -1 && !cur.isNull(contact_id_column_index)) {
            face.mContactId = cur.getLong(contact_id_column_index);
            // The contact name is read only when a contact id is present.
            if (contact_name_column_index > -1) {
                face.mContactName = cur.isNull(contact_name_column_index) ? null : cur.getString(contact_name_column_index);
            }
        }
        if (previous_contact_id_column_index > -1 && !cur.isNull(previous_contact_id_column_index)) {
            face.mPreviousContactId = cur.getLong(previous_contact_id_column_index);
        }
        return face;
    }

    /**
     * The WHERE clause is an inner join, so a face with a null or unmatched person_id gives no row
     * and null is returned, as does an unknown id.
     */
    public static Face faceFromId(SQLiteDatabase db, long face_id) {
        String query = SQLiteQueryBuilder.buildQueryString(
                true,
                "faces, people",
                Face.allColumns(),
                "faces.person_id = people.person_id AND face_id =?",
                null,
                null,
                null,
                null);
        Cursor cur = db.rawQuery(query, new String[]{Long.toString(face_id)});
        Face face = null;
        if (cur.moveToFirst()) {
            face = Face.fromCursor(cur);
        }
        cur.close();
        return face;
    }

    /**
     * The array is sized from the row count and filled in cursor order; an unknown checksum gives
     * an empty array.
     */
    public static Face[] getImageFaces(SQLiteDatabase db, String bitmap_checksum)
    {
        String query = SQLiteQueryBuilder.buildQueryString(
                true,
                "faces",
                Face.allColumns(),
                "bitmap_checksum =?",
                null,
                null,
                null,
                null);
        Cursor cur = db.rawQuery(query, new String[]{bitmap_checksum});
        Face[] faces = new Face[cur.getCount()];
        int c=0;

        while (cur.moveToNext()) {
            faces[c] = Face.fromCursor(cur);
            c++;
        }
        cur.close();
        return faces;
    }

    /**
     * Holds only id, checksum, bounds and contact; the id is left out while unsaved, and name and
     * person_id while untagged.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (mFaceId > 0) {
            jsonObject.put("face_id", mFaceId);
        }
        jsonObject.put("bitmap_checksum", mBitmapChecksum);
        if (mRect != null) {
            jsonObject.put("tag_top", mRect.top);
            jsonObject.put("tag_right", mRect.right);
            jsonObject.put("tag_bottom", mRect.bottom);
            jsonObject.put("tag_left", mRect.left);
        }
        if (mContact != null) {
            jsonObject.put("name", mContact.getName());
            jsonObject.put("person_id", mContact.getId());
        }
        return jsonObject;
    }

    public Long getDateAdded() {
        return mDateAdded;
    }

    public Long getDateTagged()
    {
        return mDateTagged;
    }

    public Long getDateReviewed()
    {
        return mDateReviewed;
    }

    /**
     * Stamps only the review time, leaving the tagged time as it is.
     */
    public void markReviewed()
    {
        mDateReviewed = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nullable bounds, contact and eye points are each preceded by a 1/0 presence byte; the Parcel
     * constructor must read the fields in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mRect != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(mRect, 0);
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeLong(mFaceId);
        dest.writeString(mBitmapChecksum);
        dest.writeParcelable(mFaceUri, 0);
        if (mContact != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(mContact, 0);
        } else {
            dest.writeByte((byte) 0);
        }
        if (isDetectedFace()) {
            dest.writeByte((byte) 1);
            dest.writeParcelableArray(mEyeCoordinates, 0);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them, so the two methods must change together.
     */
    private Face(Parcel in) {
        if (in.readByte() == 1) {
            this.mRect = in.readParcelable(Rect.class.getClassLoader());
        }
        this.mFaceId = in.readLong();
        this.mBitmapChecksum = in.readString();
        this.mFaceUri = in.readParcelable(Uri.class.getClassLoader());
        if (in.readByte() == 1) {
            this.mContact = in.readParcelable(Contact.class.getClassLoader());
        }
        if (in.readByte() == 1) {
            Parcelable[] eyes = in.readParcelableArray(PointF.class.getClassLoader());
            // readParcelableArray returns Parcelable[], so the elements are copied into a PointF[]
            // to fit the field type.
            this.mEyeCoordinates = Arrays.copyOf(eyes, eyes.length, PointF[].class);
        }
    }

    public static final Parcelable.Creator<Face> CREATOR = new Parcelable.Creator<Face>() {
        @Override
        public Face createFromParcel(Parcel source) {
            return new Face(source);
        }

        @Override
        public Face[] newArray(int size) {
            return new Face[size];
        }
    };

    @Override
    public Uri getContentUri() {
        return FotobounceContract.Faces.getUri();
    }

    /**
     * Unlike save, this fills in missing dates and keeps them on the object: face_date_added is
     * set to now on the first call and reused afterwards, and face_date_tagged is set to now if a
     * contact is present but no tagged time exists. It also writes both contact-id columns.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("bitmap_checksum", this.getBitmapChecksum());
        if (mFaceUri != null) {
            values.put("face_uri", mFaceUri.toString());
        }
        if (mRect != null) {
            values.put("tag_top", mRect.top);
            values.put("tag_right", mRect.right);
            values.put("tag_bottom", mRect.bottom);
            values.put("tag_left", mRect.left);
        }
        if (isDetectedFace()) {
            values.put("left_eye_x", mEyeCoordinates[0].x);
            values.put("left_eye_y", mEyeCoordinates[0].y);
            values.put("right_eye_x", mEyeCoordinates[1].x);
            values.put("right_eye_y", mEyeCoordinates[1].y);
        }
        if (mContact != null) {
            values.put("person_id", mContact.getId());
        } else {
            values.putNull("person_id");
        }
        if (mPreviousPersonId != null) {
            values.put("previous_person_id", mPreviousPersonId);
        }
        if (mDetRecFaceId != null && mDetRecFaceId > -1) {
            values.put("det_rec_face_id", mDetRecFaceId);
        } else {
            values.putNull("det_rec_face_id");
        }
        if (null == mDateAdded) {
            mDateAdded = System.currentTimeMillis();
        }
        values.put("face_date_added", mDateAdded);
        if (null == mDateTagged) {
            if (null != mContact) {
                mDateTagged = System.currentTimeMillis();
            }
        }
        if (mDateTagged != null) {
            values.put("face_date_tagged", mDateTagged);
        } else {
            values.putNull("face_date_tagged");
        }
        if (mDateReviewed != null) {
            values.put("face_date_reviewed", mDateReviewed);
        } else {
            values.putNull("face_date_reviewed");
        }
        if (mContactId != null) {
            values.put("contact_id", mContactId);
        } else {
            values.putNull("contact_id");
        }
        if (mPreviousContactId != null) {
            values.put("previous_contact_id", mPreviousContactId);
        } else {
            values.putNull("previous_contact_id");
        }
        return values;
    }

    @Override
    public String getSelection() {
        return null;
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }

    /**
     * Takes the id from the last path segment, so a URI ending in 42 sets the id to 42; a
     * non-numeric segment throws NumberFormatException.
     */
    @Override
    public void updateIdFromUri(Uri uri) {
        if (uri != null) {
            Long id = Long.parseLong(uri.getLastPathSegment());
            mFaceId = id;
        }
    }

    /**
     * An id of 0 still gets an item URI here, though isSaved counts it as unsaved.
     */
    @Override
    public Uri getContentItemUri() {
        return mFaceId > -1 ? ContentUris.withAppendedId(FotobounceContract.Faces.getUri(), mFaceId) : null;
    }
}
