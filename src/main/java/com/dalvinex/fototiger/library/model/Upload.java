/*
 * Upload holds one row of the uploads table: type, content and bitmap checksums, payload bytes,
 * added, started and finished times, progress, result and an extra JSON object. fromCursor builds
 * one from a row and marks it saved, and each setter or mark method changes fields and clears that
 * flag until a later save. save writes straight through SQLiteDatabase, while getValues,
 * getContentUri, getContentItemUri and updateIdFromUri serve a content-provider write. getStatus
 * is derived from which timestamps are set, and the payload is written as NULL once a finish time
 * exists.
 */
package com.dalvinex.fototiger.library.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Uploads.Result;

import org.json.JSONObject;

/**
 * Upload database model
 */
public class Upload implements DatabaseSaveable, ContentSaveable
{
	/**
	 * Values for the type column, which is part of the key that save matches rows by.
	 */
	public final static String TYPE_JPEG = "jpg";
	public final static String TYPE_JSON = "json";
	public final static String TYPE_THUMBNAIL_JPEG = "thumbnail.jpg";

	private Long mId;
	private String mType;
	private String mChecksum;
	private String mImageChecksum;
	private byte[] mPayload;
	private Long mDateAdded;
	private Long mDateStarted;
	private Long mDateFinished;
	/**
	 * True only after fromCursor or a save that yields an id; the constructor and every mutator
	 * set it to false.
	 */
	private boolean mSaved = true;
	/**
	 * Not range-checked here; markFinished sets it to 1.
	 */
	private float mProgress = 0f;
	private Result mResult = null;
	private JSONObject mExtra = null;

	/**
	 * Not stored; getStatus works it out from the timestamps.
	 */
	public static enum Status
	{
		PENDING,
		STARTED,
		FINISHED;
	}

	public Upload(String type, String checksum, String imageChecksum)
	{
		mType = type;
		mChecksum = checksum;
		mImageChecksum = imageChecksum;
		mSaved = false;
	}

	public static Upload fromCursor(Cursor cursor)
	{
		// rowid, checksum, bitmap_checksum, type, payload, date_added, date_started and
		// date_finished are read without a -1 check, so the projection must include them, while
		// progress, result and extra are optional.
		Long id = cursor.getLong(cursor.getColumnIndex("rowid"));
		String checksum = cursor.getString(cursor.getColumnIndex("checksum"));
		String imageChecksum = cursor.getString(cursor.getColumnIndex("bitmap_checksum"));
		String type = cursor.getString(cursor.getColumnIndex("type"));
		int payloadColumnIndex = cursor.getColumnIndex("payload");
		int progressColumnIndex = cursor.getColumnIndex("progress");
		byte[] payload = null;

		if (!cursor.isNull(payloadColumnIndex)) {
			payload = cursor.getBlob(payloadColumnIndex);
		}
		Long dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
		int dateStartedColumnIndex = cursor.getColumnIndex("date_started");
		// NULL becomes null rather than 0, so getStatus can tell a never-started upload from a
		// started one.
		Long dateStarted = cursor.isNull(dateStartedColumnIndex) ? null : cursor.getLong(dateStartedColumnIndex);
		int dateFinishedColumnIndex = cursor.getColumnIndex("date_finished");
		Long dateFinished = cursor.isNull(dateFinishedColumnIndex) ? null : cursor.getLong(dateFinishedColumnIndex);

		Upload upload = new Upload(type, checksum, imageChecksum);
		upload.mId = id;
		upload.mPayload = payload;
		upload.mDateAdded = dateAdded;
		upload.mDateStarted = dateStarted;
		upload.mDateFinished = dateFinished;
		// Set after the fields because the constructor clears the flag.
		upload.mSaved = true;
		if (progressColumnIndex > -1 && !cursor.isNull(progressColumnIndex))
		{
			upload.mProgress = cursor.getFloat(progressColumnIndex);
		}
		int resultColumnIndex = cursor.getColumnIndex("result");
		if (resultColumnIndex > -1 && !cursor.isNull(resultColumnIndex))
		{
			int result = cursor.getInt(resultColumnIndex);
			// Linear search by stored int; an unknown value leaves mResult null.
			for (Result r : Result.values())
			{
				if (r.getInt() == result)
				{
					upload.mResult = r;
					break;
				}
			}
		}
		int extraColumnIndex = cursor.getColumnIndex("extra");
		if (extraColumnIndex > -1 && !cursor.isNull(extraColumnIndex))
		{
			// Unparseable JSON is dropped, so mExtra stays null.
			try {
				String encoded = cursor.getString(extraColumnIndex);
				upload.mExtra = new JSONObject(encoded);
			} catch (Exception e) {

			}
		}
		return upload;
	}

	public Long getId()
	{
		return mId;
	}

	public String getChecksum()
	{
		return mChecksum;
	}

	public String getBitmapChecksum() {
		return mImageChecksum;
	}

	public String getType()
	{
		return mType;
	}

	public Result getResult()
	{
		return mResult;
	}

	public void setPayload(byte[] payload)
	{
		mPayload = payload;
		mSaved = false;
	}

	public byte[] getPayload()
	{
		return mPayload;
	}

	public Long getDateAdded()
	{
		return mDateAdded;
	}

	public Long getDateStarted()
	{
		return mDateStarted;
	}

	public Long getDateFinished()
	{
		return mDateFinished;
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
		mSaved = false;
	}

	public boolean isSaved()
	{
		return mSaved;
	}

	public boolean isFinished()
	{
		// Needs a positive time, whereas getStatus only needs non-null, so a stored 0 reads as
		// FINISHED but not finished.
		return mDateFinished != null && mDateFinished > 0;
	}

	/**
	 * Progress is not reset. Once saved, the row matches PendingUploadsLoader, since all three of
	 * its NULL conditions hold.
	 */
	public void markPending()
	{
		mDateStarted = null;
		mDateFinished = null;
		mResult = null;
		mDateAdded = System.currentTimeMillis();
		mSaved = false;
	}

	public void markStarted()
	{
		mDateStarted =System.currentTimeMillis();
		mDateFinished = null;
		mResult = null;
		mSaved = false;
	}

	/**
	 * The start time is kept, and progress is forced to 1.
	 */
	public void markFinished()
	{
		mDateFinished = System.currentTimeMillis();
		mProgress = 1f;
		mResult = Result.SUCCESS;
		mSaved = false;
	}

	/**
	 * The start time is kept, so an upload that had started still reports STARTED, now with result
	 * ERROR, and FinishedOrFailedUploadsLoader picks it up.
	 */
	public void markFailed()
	{
		mDateFinished = null;
		mResult = Result.ERROR;
		mSaved = false;
	}

	public JSONObject getExtra() {
		return mExtra;
	}

	public void setExtra(JSONObject extra) {
		mExtra = extra;
		mSaved = false;
	}

	/**
	 * Writes straight to the database and sets date_added to now on the first save. A null result
	 * is written as NULL, so a pending upload loses an earlier result. With an id,
	 * the row is matched by type, checksum and bitmap checksum. Without one, the upload is
	 * inserted and replaces a conflicting row.
	 */
	@Override
	public boolean save(SQLiteDatabase db)
	{
		if (mDateAdded == null)
		{
			mDateAdded = System.currentTimeMillis();
		}
		ContentValues values = new ContentValues();
		values.put("type", mType);
		values.put("checksum", mChecksum);
		values.put("bitmap_checksum", mImageChecksum);
		values.put("date_added", mDateAdded);
		// No need to store the payload once finished
		if (mPayload != null && mDateFinished == null)
		{
			values.put("payload", mPayload);
		}
		else
		{
			values.putNull("payload");
		}
		if (mDateStarted != null)
		{
			values.put("date_started", mDateStarted);
		}
		else
		{
			values.putNull("date_started");
		}
		if (mDateFinished != null)
		{
			values.put("date_finished", mDateFinished);
		}
		else
		{
			values.putNull("date_finished");
		}
		values.put("progress", mProgress);
		if (mResult != null)
		{
			values.put("result", mResult.getInt());
		}
		else
		{
			values.putNull("result");
		}
		// A null extra is left out, so an update keeps the stored value.
		if (mExtra != null)
		{
			values.put("extra", mExtra.toString());
		}
		if (mId != null)
		{
			String where = "type = ? AND checksum = ? AND bitmap_checksum = ?";
			// The row count is not checked, so save returns true whenever an id is already set,
			// even if no row matched.
			db.update("uploads", values, where, new String[] { mType, mChecksum, mImageChecksum });
		}
		else
		{
			// Returns -1 on failure, which is turned into null so that save reports false.
			mId = db.insertWithOnConflict("uploads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			if (mId < 0)
				mId = null;
		}
		mSaved = mId != null;
		return mSaved;
	}

	public Status getStatus()
	{
		// Finish is checked before start, so a row with both times is FINISHED.
		if (mDateFinished != null)
		{
			return Status.FINISHED;
		}
		if (mDateStarted != null)
		{
			return Status.STARTED;
		}
		return Status.PENDING;
	}

	@Override
	public Uri getContentUri() {
		return FotobounceContract.Uploads.getUri();
	}

	/**
	 * Unlike save, date_added is not filled in and may be null, and a null result is left out
	 * instead of written as NULL.
	 */
	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("type", mType);
		values.put("checksum", mChecksum);
		values.put("bitmap_checksum", mImageChecksum);
		values.put("date_added", mDateAdded);
		values.put("progress", mProgress);
		// No need to store the payload once finished
		if (mPayload != null && mDateFinished == null)
		{
			values.put("payload", mPayload);
		}
		else
		{
			values.putNull("payload");
		}
		if (mDateStarted != null)
		{
			values.put("date_started", mDateStarted);
		}
		else
		{
			values.putNull("date_started");
		}
		if (mDateFinished != null)
		{
			values.put("date_finished", mDateFinished);
		}
		else
		{
			values.putNull("date_finished");
		}
		if (mResult != null)
		{
			values.put("result", mResult.getInt());
		}
		if (mExtra != null)
		{
			values.put("extra", mExtra.toString());
		}
		return values;
	}

	/**
	 * No where clause and no arguments are passed to the provider.
	 */
	@Override
	public String getSelection() {
		return null;
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

	@Override
	public void updateIdFromUri(Uri contentUri) {
		if (contentUri != null) {
			// The last path segment must be numeric, or Long.parseLong throws
			// NumberFormatException.
			mId = Long.parseLong(contentUri.getLastPathSegment());
		}
	}

	@Override
	public Uri getContentItemUri() {
		// Null until save or updateIdFromUri has supplied an id.
		return mId != null ? ContentUris.withAppendedId(FotobounceContract.Uploads.getUri(), mId) : null;
	}
}
