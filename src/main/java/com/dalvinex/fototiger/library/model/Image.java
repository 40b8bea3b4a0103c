/*
 * Holds one photo's state (checksum, URI, location, address, label, place and four lifecycle
 * timestamps) and moves it between memory, SQLite rows, content-provider values, parcels and
 * upload JSON. Each timestamp uses Long.MIN_VALUE to mean unset. The getters turn that into null,
 * and save and getValues turn it into SQL NULL. Every setter and mark call clears mSaved, so save
 * writes a row only after a change, and createFromCursor returns an instance already marked saved.
 * getJSON reads the image's faces through the content resolver and may geocode the location,
 * storing the address it finds back on the image.
 */
package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.util.BitmapUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image model.
 */
public class Image implements Parcelable, DatabaseSaveable, ContentSaveable  {

    /**
     * Broadcast action sent when an image has been reviewed.
     */
    public static final String ACTION_IMAGE_REVIEWED = "com.dalvinex.fotobounce.ACTION_IMAGE_REVIEWED";
    /**
     * Broadcast action sent when images have been deleted.
     */
    public static final String ACTION_IMAGE_DELETED = "com.dalvinex.fotobounce.ACTION_IMAGE_DELETED";

    /**
     * Identifies the image: getContentItemUri appends it to the images URI, getJSON selects faces
     * by it, and save writes it as bitmap_checksum.
     */
    private String mBitmapChecksum;
    private Uri mImageUri;
    private Location mLocation;
    /**
     * Long.MIN_VALUE means not known: the getters return null for it and save writes NULL, so
     * callers pass null rather than a number to leave a time unset.
     */
    private long mTakenTimestamp = Long.MIN_VALUE;
    private long mReviewedTimestamp = Long.MIN_VALUE;
    /**
     * Processing start and end are kept separately so isBeingProcessed can tell a started run from
     * a finished one.
     */
    private long mProcessedTimestamp = Long.MIN_VALUE;
    private long mProcessingStartedTimestamp = Long.MIN_VALUE;
    private String mLabel;
    /**
     * Dirty flag. It turns false after any setter or mark call, and true after a successful save,
     * after createFromCursor, or as carried through a parcel.
     */
    private boolean mSaved = false;
    /**
     * Only the locality and country name of this address are persisted, so other Address fields
     * are lost on a database round trip.
     */
    private Address mAddress;
    private String mFacebookPlaceId;
    private String mFacebookPlaceName;

    /**
     * Create an image
     * @param checksum A checksum of the image bitmap
     * @param uri The image's URI
     * @param takenTimestamp The image's time of creation
     */
    public Image(String checksum, Uri uri, Long takenTimestamp) {
        // The other timestamps keep Long.MIN_VALUE, so a new image reads as not reviewed, not
        // processed and not being processed, and mSaved starts false.
        this.mBitmapChecksum = checksum;
        this.mImageUri = uri;
        // A null taken time keeps the Long.MIN_VALUE default, which getTakenTimestamp then reports
        // as null.
        if (takenTimestamp != null) {
            mTakenTimestamp = takenTimestamp;
        }
    }

    /**
     * Create an image
     * @param checksum A checksum of the image bitmap
     * @param uri The image's URI
     * @param takenTimestamp The image's time of creation
     * @param location The image's location
     * @param reviewedTimestamp The time when the image was reviewed
     * @param processedTimestamp The time when the image was processed
     */
    public Image(String checksum, Uri uri, Long takenTimestamp, Location location, Long reviewedTimestamp, Long processedTimestamp) {
        // createFromCursor uses this constructor, then assigns the label, processing start,
        // address and place straight onto the fields.
        this.mBitmapChecksum = checksum;
        this.mImageUri = uri;
        if (takenTimestamp != null) {
            mTakenTimestamp = takenTimestamp;
        }
        if (reviewedTimestamp != null) {
            mReviewedTimestamp = reviewedTimestamp;
        }
        if (processedTimestamp != null) {
            mProcessedTimestamp = processedTimestamp;
        }
        this.mLocation = location;
    }

    /**
     * Get the bitmap checksum
     * @return The bitmap checksum
     */
    public String getBitmapChecksum() {
        return mBitmapChecksum;
    }

    /**
     * Marks the image unsaved so the next save writes the new checksum.
     */
    public void setBitmapChecksum(String checksum) {
        mBitmapChecksum = checksum;
        mSaved = false;
    }

    /**
     * Get the image URI
     * @return The image URI
     */
    public Uri getImageUri() {
        return mImageUri;
    }

    /**
     * Get the image date taken
     * @return The date taken in milliseconds
     */
    public Long getTakenTimestamp() {
        // Example: an image built with a null taken time holds Long.MIN_VALUE, so this returns
        // null rather than a large negative number.
        return mTakenTimestamp > Long.MIN_VALUE ? mTakenTimestamp : null;
    }

    /**
     * Get the timestamp of when the image was reviewed
     * @return the timestamp
     */
    public Long getReviewedTimestamp() {
        return mReviewedTimestamp > Long.MIN_VALUE ? mReviewedTimestamp : null;
    }

    /**
     * Get the timestamp of when processing started
     * @return The timestamp of when processing started
     */
    public Long getProcessingStartedTimestamp() {
        return mProcessingStartedTimestamp > Long.MIN_VALUE ? mProcessingStartedTimestamp : null;
    }

    /**
     * Check if the image has been reviewed.
     * @return True if the image has been reviewed
     */
    public boolean isReviewed() {
        return mReviewedTimestamp > Long.MIN_VALUE;
    }

    /**
     * Check if the image has been processed
     * @return True if the image has been processed
     */
    public boolean isProcessed() {
        return mProcessedTimestamp > Long.MIN_VALUE;
    }

    /**
     * Check if the image is being processed.
     * @return True till processing has stopped
     */
    public boolean isBeingProcessed() {
        // True only after markProcessingStarted and before markProcessed. Nothing in this class
        // clears mProcessedTimestamp, so once processed, a later markProcessingStarted still
        // leaves this false.
        return mProcessingStartedTimestamp > Long.MIN_VALUE && !isProcessed();
    }

    /**
     * Mark the image as reviewed.
     */
    public void markReviewed() {
        // Uses the device clock in milliseconds; calling again overwrites the earlier time.
        this.mReviewedTimestamp = System.currentTimeMillis();
        mSaved = false;
    }

    /**
     * Mark the image as not reviewed
     */
    public void markUnreviewed() {
        // Restoring the sentinel makes isReviewed false and makes save write NULL to the reviewed
        // column.
        this.mReviewedTimestamp = Long.MIN_VALUE;
        mSaved = false;
    }
    /**
     * Mark the image as processed.
     */
    public void markProcessed() {
        this.mProcessedTimestamp = System.currentTimeMillis();
        mSaved = false;
    }

    /**
     * Mark the image as being processed.
     */
    public void markProcessingStarted() {
        // Does not clear an earlier processed time; see isBeingProcessed.
        this.mProcessingStartedTimestamp = System.currentTimeMillis();
        mSaved = false;
    }

    /**
     * Set the image's label
     * @param label The label
     */
    public void setLabel(String label) {
        // Marks the image unsaved only on a real change. Null to "a" and "a" to null differ in
        // nullness, and "a" to "b" fails equals, while "a" to "a" and null to null keep mSaved.
        // The nullness test comes first, so mLabel.equals runs only when both labels are non-null.
        if (((mLabel == null) != (label == null)) || (label != null && !mLabel.equals(label))) {
            mSaved = false;
        }
        this.mLabel = label;
    }

    /**
     * Get the image's label
     * @return The label
     */
    public String getLabel() {
        return this.mLabel;
    }

    /**
     * Check if the image has been saved
     * @return True if the image has been saved
     */
    public boolean isSaved() {
        return mSaved;
    }

    /**
     * Set the image's location
     * @param location The location
     */
    public void setLocation(Location location) {
        // Marks the image unsaved even when the same location is passed again.
        this.mLocation = location;
        mSaved = false;
    }

    /**
     * Get the image's location
     * @return The image's location
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Get the image's address
     * @return The image's address
     */
    public Address getAddress() {
        return mAddress;
    }

    /**
     * Set the image's address
     * @param address The address
     */
    public void setAddress(Address address) {
        // getJSON also calls this after geocoding, which leaves the image unsaved.
        mAddress = address;
        mSaved = false;
    }

    /**
     * Set the Facebook place the image was taken at
     * @param facebookPlaceId Facebook's place Id
     * @param facebookPlaceName Facebook's place name
     */
    public void setFacebookPlace(String facebookPlaceId, String facebookPlaceName) {
        // Save and getValues write the place only when both id and name are non-null; otherwise
        // both columns become NULL.
        this.mFacebookPlaceId = facebookPlaceId;
        this.mFacebookPlaceName = facebookPlaceName;
        mSaved = false;
    }

    /**
     * Get Facebook's place Id
     * @return Facebook's place Id
     */
    public String getFacebookPlaceId() {
        return mFacebookPlaceId;
    }

    /**
     * Get Facebook's place name
     * @return Facebook's place name
     */
    public String getFacebookPlaceName() {
        return mFacebookPlaceName;
    }

    /**
     * Builds the same columns as getValues and inserts them with CONFLICT_REPLACE, so a row that
     * clashes on a unique constraint of the images table is replaced instead of raising an error.
     * When mSaved is already true nothing is written and true is returned. getImageUri must be
     * non-null, or toString throws.
     */
    @Override
    public boolean save(SQLiteDatabase database) {
        if (!mSaved) {
            ContentValues values = new ContentValues();
            values.put("bitmap_checksum", getBitmapChecksum());
            values.put("image_uri", getImageUri().toString());
            // Without a location, latitude, longitude and accuracy are left out of the values
            // rather than written as NULL.
            if (mLocation != null) {
                values.put("latitude", mLocation.getLatitude());
                values.put("longitude", mLocation.getLongitude());
                // Accuracy is written only when the Location carries one, so createFromCursor can
                // tell a missing accuracy from a stored one.
                if (mLocation.hasAccuracy()) {
                    values.put("location_accuracy", mLocation.getAccuracy());
                }
            }
            if (mTakenTimestamp > Long.MIN_VALUE) {
                values.put("date_taken", mTakenTimestamp);
            } else {
                values.putNull("date_taken");
            }
            if (isReviewed()) {
                values.put("reviewed", mReviewedTimestamp);
            } else {
                values.putNull("reviewed");
            }
            if (isProcessed()) {
                values.put("date_processed", mProcessedTimestamp);
            } else {
                values.putNull("date_processed");
            }
            if (mProcessingStartedTimestamp > Long.MIN_VALUE) {
                values.put("date_processing_started", mProcessingStartedTimestamp);
            } else {
                values.putNull("date_processing_started");
            }
            if (mLabel != null) {
                values.put("label", mLabel);
            } else {
                values.putNull("label");
            }
            // Only locality and country name reach the table, and createFromCursor rebuilds an
            // Address from these two alone.
            if (mAddress != null && mAddress.getLocality() != null) {
                values.put("locality", mAddress.getLocality());
            } else {
                values.putNull("locality");
            }
            if (mAddress != null && mAddress.getCountryName() != null) {
                values.put("country_name", mAddress.getCountryName());
            } else {
                values.putNull("country_name");
            }
            // Id and name are written as a pair, so a place with only one part is stored as NULL
            // in both columns.
            if (mFacebookPlaceId != null && mFacebookPlaceName != null) {
                values.put("facebook_place_id", mFacebookPlaceId);
                values.put("facebook_place_name", mFacebookPlaceName);
            } else {
                values.putNull("facebook_place_id");
                values.putNull("facebook_place_name");
            }
            // insertWithOnConflict returns -1 on failure. mSaved then stays false and false is
            // returned, so a later save tries again.
            long rowId = database.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId != -1) {
                mSaved = true;
            }
        }
        return mSaved;
    }

    /**
     * Create an image from a cursor
     * @param cursor A cursor
     * @return An image
     */
    public static Image createFromCursor(Cursor cursor) {
        // Reads every column by name with getColumnIndexOrThrow, so the cursor must be on a row
        // and must project all image columns, or an IllegalArgumentException is thrown.
        Location location = null;
        // A location is built only when both coordinates are non-null; a stored accuracy without
        // coordinates is ignored.
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("latitude")) && !cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) {
            location = new Location("flp");
            location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("location_accuracy"))) {
                location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("location_accuracy")));
            }
        }
        // image_uri must be non-null in the row, because Uri.parse is given the raw string.
        Uri imageUri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("image_uri")));
        Long dateReviewed = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("reviewed"))) {
            dateReviewed = cursor.getLong(cursor.getColumnIndexOrThrow("reviewed"));
        }
        Long dateProcessed = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("date_processed"))) {
            dateProcessed = cursor.getLong(cursor.getColumnIndexOrThrow("date_processed"));
        }
        Long dateProcessingStarted = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("date_processing_started"))) {
            dateProcessingStarted = cursor.getLong(cursor.getColumnIndexOrThrow("date_processing_started"));
        }
        String locality = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("locality"))) {
            locality = cursor.getString(cursor.getColumnIndexOrThrow("locality"));
        }
        String countryName = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("country_name"))) {
            countryName = cursor.getString(cursor.getColumnIndexOrThrow("country_name"));
        }
        String facebookPlaceId = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("facebook_place_id"))) {
            facebookPlaceId = cursor.getString(cursor.getColumnIndexOrThrow("facebook_place_id"));
        }
        String facebookPlaceName = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("facebook_place_name"))) {
            facebookPlaceName = cursor.getString(cursor.getColumnIndexOrThrow("facebook_place_name"));
        }
        // date_taken is read as a nullable Long, so NULL becomes the constructor's Long.MIN_VALUE
        // default.
        Long dateTaken = cursor.isNull(cursor.getColumnIndexOrThrow("date_taken")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("date_taken"));
        Image image = new Image(cursor.getString(cursor.getColumnIndexOrThrow("bitmap_checksum")), imageUri, dateTaken, location, dateReviewed, dateProcessed);
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("label"))) {
            image.mLabel = cursor.getString(cursor.getColumnIndexOrThrow("label"));
        }
        if (dateProcessingStarted != null) {
            image.mProcessingStartedTimestamp = dateProcessingStarted;
        }
        // An Address is created only if a locality or country name is present, using the default
        // locale because the row stores none. Example: locality NULL and country "France" give an
        // Address with only a country name.
        if (locality != null) {
            image.mAddress = new Address(Locale.getDefault());
            image.mAddress.setLocality(locality);
        }
        if (countryName != null) {
            if (image.mAddress == null) {
                image.mAddress = new Address(Locale.getDefault());
            }
            image.mAddress.setCountryName(countryName);
        }
        // The place is restored only when both parts are present, matching how save writes them.
        if (facebookPlaceId != null && facebookPlaceName != null) {
            image.mFacebookPlaceId = facebookPlaceId;
            image.mFacebookPlaceName = facebookPlaceName;
        }
        // The image now mirrors its row, so calling save right away writes nothing until something
        // changes.
        image.mSaved = true;
        return image;
    }

    /**
     * Get a JSON object for uploading an image
     * @param image The image
     * @return JSON with the image's identified faces, location, size, date taken and label
     * @throws JSONException
     * @throws FileNotFoundException
     * @throws NullPointerException If the image is null
     */
    public static JSONObject getJSON(Image image) throws JSONException, FileNotFoundException, NullPointerException {
        // A null image is rejected before any query runs.
        if (image == null) {
            throw new NullPointerException();
        }
        // Selects only this image's faces that have a person attached. Each row becomes a Face,
        // and its toJSON output is appended to the array. The cursor is closed once read.
        Cursor cursor = FotobounceApplication.getAppContext().getContentResolver().query(FotobounceContract.Faces.getUri(), FotobounceContract.Faces.getAllColumns(), "faces.bitmap_checksum = ? AND faces.person_id IS NOT NULL", new String[]{image.getBitmapChecksum()}, null);
        JSONObject imageJSON = new JSONObject();
        JSONArray facesJSONArray = new JSONArray();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Face face = Face.fromCursor(cursor);
                    facesJSONArray.put(face.toJSON());
                    cursor.moveToNext();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The faces key is always present. It holds an empty array when no identified face was
        // found or the query returned a null cursor.
        imageJSON.putOpt("faces", facesJSONArray);
        String locationName = null;
        // Geocoding runs only when a location exists but no address is known. It is a synchronous
        // lookup on the calling thread. On success, the first result goes through setAddress and
        // FotobounceApplication.updateContent, so this static method changes the image it was
        // given.
        if (image.mAddress == null && image.mLocation != null) {
            // Look up an address for the location
            Geocoder geocoder = new Geocoder(FotobounceApplication.getAppContext(), Locale.getDefault());
            try {
                List<android.location.Address> addresses = geocoder.getFromLocation(image.mLocation.getLatitude(), image.mLocation.getLongitude(), 1);
                if (!addresses.isEmpty() && addresses.get(0) != null) {
                    image.setAddress(addresses.get(0));
                    FotobounceApplication.updateContent(image);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Example: locality "Paris" and country "France" give "Paris, France"; only a country
        // gives "France"; neither leaves locationName null.
        if (image.mAddress != null) {
            List<String> locationComponents = new ArrayList<>();
            if (image.mAddress.getLocality() != null) {
                locationComponents.add(image.mAddress.getLocality());
            }
            if (image.mAddress.getCountryName() != null) {
                locationComponents.add(image.mAddress.getCountryName());
            }
            if (!locationComponents.isEmpty()) {
                locationName = TextUtils.join(", ", locationComponents);
            }
        }
        // The location object is added only when coordinates exist; putOpt drops name when
        // locationName is null.
        if (image.mLocation != null) {
            JSONObject locationJSON = new JSONObject();
            locationJSON.putOpt("name", locationName);
            locationJSON.put("latitude", image.mLocation.getLatitude());
            locationJSON.put("longitude", image.mLocation.getLongitude());
            if (image.mLocation.hasAccuracy()) {
                locationJSON.put("accuracy", image.mLocation.getAccuracy());
            }
            imageJSON.put("location", locationJSON);
        }
        // Width and height come from BitmapUtility for the image URI and are omitted when it
        // returns null.
        Point imageSize = BitmapUtility.getBitmapSize(FotobounceApplication.getAppContext(), image.getImageUri());
        if (imageSize != null) {
            imageJSON.put("width", imageSize.x);
            imageJSON.put("height", imageSize.y);
        }
        // An unknown taken time reaches here as null from getTakenTimestamp.
        imageJSON.put("date_taken", image.getTakenTimestamp());
        imageJSON.putOpt("label", image.getLabel());
        return imageJSON;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Image(Parcel), so adding or moving a
        // field means changing both. Raw timestamp longs are written, so the Long.MIN_VALUE unset
        // state survives the trip.
        dest.writeString(this.mBitmapChecksum);
        dest.writeParcelable(this.mImageUri, 0);
        dest.writeParcelable(this.mLocation, 0);
        dest.writeLong(this.mTakenTimestamp);
        dest.writeLong(this.mReviewedTimestamp);
        dest.writeLong(this.mProcessedTimestamp);
        dest.writeLong(this.mProcessingStartedTimestamp);
        dest.writeString(this.mLabel);
        // mSaved travels as a single byte, 1 or 0, so a rebuilt copy keeps the dirty state.
        dest.writeByte(mSaved ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.mAddress, 0);
        dest.writeString(this.mFacebookPlaceId);
        dest.writeString(this.mFacebookPlaceName);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A null loader makes
     * readParcelable use the default class loader for Uri, Location and Address.
     */
    private Image(Parcel in) {
        this.mBitmapChecksum = in.readString();
        this.mImageUri = in.readParcelable(null);
        this.mLocation = in.readParcelable(null);
        this.mTakenTimestamp = in.readLong();
        this.mReviewedTimestamp = in.readLong();
        this.mProcessedTimestamp = in.readLong();
        this.mProcessingStartedTimestamp = in.readLong();
        this.mLabel = in.readString();
        this.mSaved = in.readByte() != 0;
        this.mAddress = in.readParcelable(null);
        this.mFacebookPlaceId = in.readString();
        this.mFacebookPlaceName = in.readString();
    }

    /**
     * Parcelable requires this so Android can rebuild images and arrays of images from a Parcel.
     */
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public Uri getContentUri() {
        return FotobounceContract.Images.getUri();
    }

    @Override
    public Uri getContentItemUri() {
        // The item URI is the images URI with the checksum appended. Without a checksum there is
        // no item URI, and null is returned.
        return this.mBitmapChecksum != null ? Uri.withAppendedPath(FotobounceContract.Images.getUri(), this.mBitmapChecksum) : null;
    }

    /**
     * Left empty: no field is updated from a returned URI.
     */
    @Override
    public void updateIdFromUri(Uri uri) {

    }

    /**
     * Produces the same column set as save for the content-provider path; it neither reads nor
     * changes mSaved.
     */
    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("bitmap_checksum", getBitmapChecksum());
        values.put("image_uri", getImageUri().toString());
        if (mLocation != null) {
            values.put("latitude", mLocation.getLatitude());
            values.put("longitude", mLocation.getLongitude());
            if (mLocation.hasAccuracy()) {
                values.put("location_accuracy", mLocation.getAccuracy());
            }
        }
        if (mTakenTimestamp > Long.MIN_VALUE) {
            values.put("date_taken", mTakenTimestamp);
        } else {
            values.putNull("date_taken");
        }
        if (isReviewed()) {
            values.put("reviewed", mReviewedTimestamp);
        } else {
            values.putNull("reviewed");
        }
        if (isProcessed()) {
            values.put("date_processed", mProcessedTimestamp);
        } else {
            values.putNull("date_processed");
        }
        if (mProcessingStartedTimestamp > Long.MIN_VALUE) {
            values.put("date_processing_started", mProcessingStartedTimestamp);
        } else {
            values.putNull("date_processing_started");
        }
        if (mLabel != null) {
            values.put("label", mLabel);
        } else {
            values.putNull("label");
        }
        if (mAddress != null && mAddress.getLocality() != null) {
            values.put("locality", mAddress.getLocality());
        } else {
            values.putNull("locality");
        }
        if (mAddress != null && mAddress.getCountryName() != null) {
            values.put("country_name", mAddress.getCountryName());
        } else {
            values.putNull("country_name");
        }
        if (mFacebookPlaceId != null && mFacebookPlaceName != null) {
            values.put("facebook_place_id", mFacebookPlaceId);
            values.put("facebook_place_name", mFacebookPlaceName);
        } else {
            values.putNull("facebook_place_id");
            values.putNull("facebook_place_name");
        }
        return values;
    }

    @Override
    public String getSelection() {
        // Rows are matched by image_uri here, not by checksum as in getContentItemUri. Without a
        // URI, both the selection and its arguments are null.
        return mImageUri != null ? "images.image_uri = ?" : null;
    }

    @Override
    public String[] getSelectionArgs() {
        return mImageUri != null ? new String[]{mImageUri.toString()} : null;
    }
}
