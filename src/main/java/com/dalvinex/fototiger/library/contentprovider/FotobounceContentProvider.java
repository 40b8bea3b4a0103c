/*
 * Serves people, faces, images, identifications, uploads and a cached Facebook friends table from
 * a SQLite database through content URIs, and mirrors face tags into the platform Contacts
 * provider under the app's own account. onCreate fills a static UriMatcher and the join strings
 * once. insert, query, update and delete each switch on the matched code, act on the database, and
 * then notify a list of related URIs so that observers of derived views also refresh. Names are
 * split into words in full-text tables, either per row or by a full rebuild. Face changes send
 * intents to the DetRec service to delete or retag faces and subjects, and tag changes request a
 * sync of the account.
 */
package com.dalvinex.fototiger.library.contentprovider;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dalvinex.detreclib.DetRecIntentService;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Contacts;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Faces;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.FacesWithoutPeople;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.ImageList;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Images;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.ImagesWithUploads;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.People;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.PeopleWithUploads;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.TaggedContacts;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.UnreviewedFaceList;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Uploads;
import com.dalvinex.fototiger.library.model.FotobounceAccount;
import com.dalvinex.fototiger.library.model.FotobounceSQLiteHelper;
import com.dalvinex.fototiger.library.util.FaceUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Base content provider for Fotobounce apps
 */
public abstract class FotobounceContentProvider extends ContentProvider {
	
	public static final String CONTACT_GROUP_NAME = "Tagged in Fotobounce";
	
	/**
	 * Supplies the readable and writable database for every operation; it is created in onCreate,
	 * so no other method may run before it.
	 */
	private FotobounceSQLiteHelper mDatabaseHelper;
	/**
	 * Join clauses handed to SQLiteQueryBuilder.setTables in query; all five stay null until
	 * onCreate assigns them.
	 */
	private String mPeopleTables;
	private String mPeopleWithUploadsTables;
	private String mFaceTables;
	private String mImageTables;
	private String mImagesWithUploadsTables;
	/**
	 * Shared by every instance in the process and filled only by the first onCreate, so routing
	 * uses the authority returned by whichever instance was created first.
	 */
	private static UriMatcher sUriMatcher = null;
	
	/**
	 * Get the authority (must be unique to app)
	 * @return Authority
	 */
	public abstract String getAuthority();
	
	/**
	 * Get the database name
	 * @return Database name
	 */
	protected abstract String getDatabaseName();
	
	/**
	 * Data sets
	 */
	private static class DataSet {
		/**
		 * Codes returned by sUriMatcher.match. The tens digit groups a table family, and each
		 * single-item code is one above its collection, e.g. FACES 20 and FACE 21. Codes 12, 13,
		 * 22 to 25, 32, 33, 51 and 72 are served only by query; 70 and 71 only by insert and
		 * query.
		 */
		private final static int PEOPLE = 10;
		private final static int PERSON = 11;
		private final static int PEOPLE_FTS = 12;
		private final static int PEOPLE_WITH_UPLOADS = 13;
		private final static int FACES = 20;
		private final static int FACE = 21;
		private final static int TAGGED_CONTACTS = 22;
		private final static int FACES_WITHOUT_PEOPLE = 23;
		private final static int FACE_WITHOUT_PERSON = 24;
		private final static int UNREVIEWED_FACE_LIST = 25;
		private final static int IMAGES = 30;
		private final static int IMAGE = 31;
		private final static int IMAGES_WITH_UPLOADS = 32;
		private final static int IMAGE_LIST = 33;
		private final static int IDENTIFICATIONS = 40;
		private final static int FACEBOOK_FRIENDS = 50;
		private final static int FACEBOOK_FRIEND_FTS = 51;
		private final static int UPLOADS = 60;
		private final static int UPLOAD = 61;
		private final static int CONTACTS = 70;
		private final static int CONTACT = 71;
		private final static int CONTACTS_WITH_TAG_COUNTS = 72;
	}

	/**
	 * Deletes rows for the matched URI and returns how many went. Collection URIs pass the
	 * caller's selection through. Item URIs replace it with a key taken from the last path
	 * segment. Observers are told only when at least one row was removed. Deleting a face also
	 * removes it from DetRec, deletes its extracted image and may remove the linked raw contact.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = sUriMatcher.match(uri);
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		// The requested URI is always notified; each case then adds the derived views whose rows
		// depend on the table it touched.
		List<Uri> notifyUris = new ArrayList<Uri>();
		notifyUris.add(uri);
		int nDeleted = 0;
		switch (uriType) {
		case DataSet.PEOPLE:
			nDeleted = database.delete("people", selection, selectionArgs);
			// The whole people name index is regenerated from the remaining people rows, because
			// an arbitrary caller selection gives no list of the ids that went; this runs even
			// when nothing was deleted.
			rebuildPeopleFts(database);
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.PERSON:
			nDeleted = database.delete("people", "person_id=?", new String[]{uri.getLastPathSegment()});
			notifyUris.add(People.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			// Drops this person's name words from the full-text index; it runs whatever nDeleted
			// is.
			database.delete("people_names_fts", "id = ?", new String[]{uri.getLastPathSegment()});
			break;
		case DataSet.FACES:
			nDeleted = database.delete("faces", selection, selectionArgs);
			notifyUris.add(FacesWithoutPeople.getUri());
			notifyUris.add(TaggedContacts.getUri());
			if (nDeleted > 0) {
				requestContactSync();
			}
			break;
		case DataSet.FACE:
			String faceId = uri.getLastPathSegment();
			// The face row is read before deleting it, because its DetRec id, contact, extracted
			// image URI and review state are needed for the cleanup below.
			Cursor cursor = database.query("faces", new String[]{"det_rec_face_id","contact_id","face_uri","face_date_reviewed"}, "face_id=?", new String[]{faceId}, null, null, null);
			Long contactId = null;
			Uri faceUri = null;
			if (cursor.moveToFirst()) {
				// -1 marks a face that has no DetRec id, so the service call at the check below is
				// skipped.
				long detRecId = cursor.isNull(0) ? -1 : cursor.getLong(0);
				contactId = cursor.isNull(1) ? null : cursor.getLong(1);
				faceUri = cursor.isNull(2) ? null : Uri.parse(cursor.getString(2));
				Long dateReviewed = cursor.isNull(3) ? null : cursor.getLong(3);
				// Only a face that was never reviewed appears in the unreviewed list, so only then
				// does that view need a refresh.
				if (dateReviewed == null) {
					notifyUris.add(UnreviewedFaceList.getUri());
				}
				// The service is started asynchronously, before the SQL delete, and it is not told
				// whether the delete later succeeds.
				if (detRecId > -1) {
					// Delete from DetRec
					Intent intent = new Intent(FotobounceApplication.getAppContext(), DetRecIntentService.class);
					intent.setAction(DetRecIntentService.INTENT_ACTION_DELETE_FACE);
					intent.putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, detRecId);
					FotobounceApplication.getAppContext().startService(intent);
				}
			}
			cursor.close();
			// Runs even when the lookup found no row; nDeleted is then 0 and no observers are
			// notified.
			nDeleted = database.delete("faces", "face_id = ?", new String[]{faceId});
			// If the number of faces for this contact is 0, remove contact
			if (contactId != null) {
				// Must come after the delete so the count query no longer sees this face. Example:
				// contact 42 had only this face, so it now has 0 faces and its raw contact is
				// removed.
				deleteContactIfItHasNoFaces(database, contactId);
			}
			if (faceUri != null) {
				// Removes the extracted face image through its own content URI, through whichever
				// provider owns it.
				getContext().getContentResolver().delete(faceUri, null, null);
			}
			notifyUris.add(Faces.getUri());
			notifyUris.add(FacesWithoutPeople.getUri());
			// The single-face detail URI of the same id is notified too, so a screen showing that
			// face refreshes.
			notifyUris.add(Uri.withAppendedPath(FacesWithoutPeople.getUri(), uri.getLastPathSegment()));
			notifyUris.add(TaggedContacts.getUri());
			if (nDeleted > 0) {
				// A sync is requested only when the face row really went, since otherwise the
				// contacts' tagged data is unchanged.
				requestContactSync();
			}
			break;
		case DataSet.IMAGES:
			nDeleted = database.delete("images", selection, selectionArgs);
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(ImageList.getUri());
			break;
		case DataSet.IMAGE:
			// Images are keyed by bitmap_checksum, the same value insert appends to the returned
			// URI.
			nDeleted = database.delete("images", "bitmap_checksum = ?", new String[]{uri.getLastPathSegment()});
			notifyUris.add(Images.getUri());
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(ImageList.getUri());
			break;
		case DataSet.IDENTIFICATIONS:
			nDeleted = database.delete("identifications", selection, selectionArgs);
			break;
		case DataSet.FACEBOOK_FRIENDS:
			nDeleted = database.delete("facebook_friends_cache", selection, selectionArgs);
			// Friend names are re-tokenized from the remaining cache rows, whatever the selection
			// matched.
			rebuildFacebookFriendFts(database);
			break;
		case DataSet.UPLOADS:
			nDeleted = database.delete("uploads", selection, selectionArgs);
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.UPLOAD:
			// Uploads are keyed by SQLite rowid, matching the id insert returns.
			nDeleted = database.delete("uploads", "rowid = ?", new String[]{uri.getLastPathSegment()});
			notifyUris.add(Uploads.getUri());
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		default:
            // Also reached for URIs that matched nothing, since UriMatcher then returns NO_MATCH
            // (-1).
            throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		if (nDeleted > 0) {
			// Notify observers that the contents have changed
			for (Uri u : notifyUris) {
				getContext().getContentResolver().notifyChange(u, null);
			}
		}
		
		return nDeleted;
	}

	/**
	 * Reports no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts into the matched collection and returns the URI with the new row's key appended.
	 * Unlike update and delete, it notifies every URI in the list whether or not a row changed.
	 * The contact routes write to the platform Contacts provider and return a URI under
	 * Contacts.getUri() holding the raw contact id; if nothing was created, the requested URI
	 * comes back unchanged.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sUriMatcher.match(uri);
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		Uri.Builder uriBuilder = uri.buildUpon();
		// Stays -1 for tables keyed by text (people, images), where the path segment comes from
		// the values instead.
		long id = -1;
		List<Uri> notifyUris = new ArrayList<Uri>();
		notifyUris.add(uri);
		switch (uriType) {
		case DataSet.PEOPLE:
			// The generated key is written into the caller's ContentValues, so the same object
			// then carries person_id.
			if (!values.containsKey("person_id")) {
				values.put("person_id", UUID.randomUUID().toString());
			}
			// On a constraint conflict the old row is replaced instead of the insert failing.
			database.insertWithOnConflict("people", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			String subjectId = values.getAsString("person_id");
			uriBuilder.appendPath(subjectId);
			if (values.containsKey("name")) {
				// Each space-separated word becomes one full-text row pointing at the person.
				// Example: "Ana Lee" with key k gives rows (Ana, k) and (Lee, k).
				String[] parts = TextUtils.split(values.getAsString("name"), " ");
				for (String part : parts) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("name", part);
					contentValues.put("id", subjectId);
					database.insertWithOnConflict("people_names_fts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.FACES:
			// The new rowid; the code treats it as face_id in the update below and uses it as the
			// returned path segment and as the name for the saved face bitmap.
			id = database.insert("faces", null, values);
			uriBuilder.appendPath(Long.toString(id));
			notifyUris.add(FacesWithoutPeople.getUri());
			notifyUris.add(TaggedContacts.getUri());
			// A face inserted without a non-null review date counts as unreviewed, so that list is
			// refreshed.
			if (!values.containsKey("face_date_reviewed") || !(values.getAsLong("face_date_reviewed") != null)) {
				notifyUris.add(UnreviewedFaceList.getUri());
			}
			// Extract the face
			if (values.containsKey("bitmap_checksum") &&
					values.containsKey("tag_left") &&
					values.containsKey("tag_top") &&
					values.containsKey("tag_right") &&
					values.containsKey("tag_bottom")) {
				// Example: tag 10, 20, 110, 140 gives a 100 by 120 pixel rectangle in the source
				// image.
				Rect rect = new Rect(
						values.getAsInteger("tag_left"),
						values.getAsInteger("tag_top"),
						values.getAsInteger("tag_right"),
						values.getAsInteger("tag_bottom"));
				// Rect.isEmpty is true when left >= right or top >= bottom; such tags get no crop.
				if (!rect.isEmpty()) {
					// A face_uri supplied by the caller is kept, and no extraction is done.
					if (!values.containsKey("face_uri") || !(values.getAsString("face_uri") != null)) {
						String checksum = values.getAsString("bitmap_checksum");
						// Grouping by checksum gives at most one row per image, so only its first
						// image_uri is used.
						Cursor cursor = database.query("images", new String[]{"image_uri"}, "bitmap_checksum=?", new String[]{checksum}, "bitmap_checksum", null, null);
						FaceUtility.FaceImageExtractor extractor = null;
						Uri extractedFaceUri = null;
						if (cursor.moveToFirst()) {
							String imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
							// Any failure while reading, cropping or saving is swallowed; the face
							// row then simply keeps no face_uri.
							try {
								extractor = new FaceUtility.FaceImageExtractor(FotobounceApplication.getAppContext(), Uri.parse(imageUri));
								Bitmap bitmap = extractor.extractFaceBitmap(rect);
								if (bitmap != null) {
									// The crop is saved under the face id, and the bitmap is
									// recycled right away since only the saved URI is kept.
									extractedFaceUri = extractor.saveBitmap(bitmap, id);
									bitmap.recycle();
								}
							} catch (Exception e) {
							}
							// The extractor is released whether or not the extraction succeeded.
							if (extractor != null) {
								extractor.recycle();
							}
						}
						cursor.close();
						if (extractedFaceUri != null) {
							ContentValues contentValues = new ContentValues();
							contentValues.put("face_uri", extractedFaceUri.toString());
							// The face_uri is written back in a second statement, because the face
							// id is only known after the insert.
							database.update("faces", contentValues, "face_id=?", new String[]{String.valueOf(id)});
						}
					}
				}
			}
			break;
		case DataSet.IMAGES:
			// The checksum is the image's key and the path segment of the returned URI, so an
			// insert without it is refused.
			if (!values.containsKey("bitmap_checksum")) {
				throw new IllegalArgumentException("Bitmap checksum must be specified");
			}
			// Re-inserting a known checksum replaces the stored image row.
			database.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			uriBuilder.appendPath(values.getAsString("bitmap_checksum"));
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(ImageList.getUri());
			break;
		case DataSet.IDENTIFICATIONS:
			// Duplicate identifications are dropped silently, and the returned URI is the
			// requested one with nothing appended.
			database.insertWithOnConflict("identifications", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			break;
		case DataSet.FACEBOOK_FRIENDS:
			database.insertWithOnConflict("facebook_friends_cache", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// The friend's id links each name word in the full-text table back to its cache row.
			String facebookFriendId = values.getAsString("id");
			if (values.containsKey("name")) {
				// Add name to FTS table
				String[] parts = TextUtils.split(values.getAsString("name"), " ");
				for (String part : parts) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("name", part);
					contentValues.put("id", facebookFriendId);
					database.insertWithOnConflict("facebook_friend_names_fts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
			break;
		case DataSet.UPLOADS:
			// Returns the rowid of the inserted or replacing row as the new path segment.
			id = database.insertWithOnConflict("uploads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			uriBuilder.appendPath(Long.toString(id));
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.CONTACTS:
			// Null or empty values create nothing, and the requested URI is returned unchanged.
			if (values != null && values.size() > 0) {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// A two-step batch, run as the sync adapter. Step 0 creates a raw contact under
				// the app account. Step 1 inserts a data row holding the caller's values, with its
				// raw_contact_id filled in from step 0's result by back-reference.
				ContentProviderOperation.Builder insertOperation =
						ContentProviderOperation.newInsert(RawContacts.CONTENT_URI
								.buildUpon()
								.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
								.build())
								.withValue(RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
								.withValue(RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name);
				operations.add(insertOperation.build());
				insertOperation = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI
								.buildUpon()
								.appendQueryParameter(
										ContactsContract.CALLER_IS_SYNCADAPTER,
										"true").build())
										.withValueBackReference(
												Data.RAW_CONTACT_ID,
												0).withValues(values);
				operations.add(insertOperation.build());
				try {
					// Result 0 is the new raw contact's URI; its numeric id becomes the last
					// segment of the URI returned from this provider.
					Long rawContactId = ContentUris.parseId(getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations)[0].uri);
					uriBuilder = Contacts.getUri().buildUpon().appendPath(String.valueOf(rawContactId));
					notifyUris.add(Contacts.getUri());
				} catch (RemoteException e) {
					e.printStackTrace();
					return null;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					return null;
				}
				requestContactSync();
			}
			break;
		case DataSet.CONTACT:
			// The '#' route guarantees digits here; the number is a platform aggregate contact id.
			long personId = Long.parseLong(uri.getLastPathSegment());
			Long rawContactId = null;
			// Looks for a raw contact of the app account already inside that aggregate, so a
			// second one is not created.
			Cursor c = getContext().getContentResolver().query(
					RawContacts.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_TYPE,
							FotobounceAccount.get().type)
							.appendQueryParameter(RawContacts.ACCOUNT_NAME,
									FotobounceAccount.get().name).build(),
									new String[] { RawContacts._ID },
									RawContacts.CONTACT_ID + "=?",
									new String[] { String.valueOf(personId) }, null);
			if (c.moveToFirst()) {
				// Data._ID and RawContacts._ID are both the "_id" column, so this reads the raw
				// contact id.
				rawContactId = c.getLong(c
						.getColumnIndex(ContactsContract.Data._ID));
			}
			c.close();
			// No raw contact of the app account exists, so one is built from the aggregate's
			// structured name, with its emails as a fallback.
			if (rawContactId == null) {
				c = getContext().getContentResolver().query(
						Data.CONTENT_URI,
						new String[] { Data.RAW_CONTACT_ID, Data.DATA1,
								Data.MIMETYPE, Data.IS_SUPER_PRIMARY },
								Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
								new String[] { String.valueOf(personId),
										CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
										Email.CONTENT_ITEM_TYPE }, null);
				String name = null;
				Long rawContactToAggregateWith = null;
				HashSet<String> emailSet = new HashSet<String>();
				if (c.moveToFirst()) {
					// Once a super-primary name is seen, later names are ignored; before that,
					// each name row overwrites the last. Example: names A, then B (super-primary),
					// then C gives B.
					boolean isSuperPrimary = false;
					while (!c.isAfterLast()) {
						String mimetype = c.getString(c.getColumnIndex(Data.MIMETYPE));
						String data = c.getString(c.getColumnIndex(Data.DATA1));
						boolean superPrimary = (c.getInt(c
								.getColumnIndex(Data.IS_SUPER_PRIMARY)) > 0);
						if (mimetype
								.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								&& !isSuperPrimary) {
							name = data;
							// The raw contact that owns the chosen name; the new raw contact is
							// joined to it by an aggregation exception.
							rawContactToAggregateWith = c.getLong(c
									.getColumnIndex(ContactsContract.Contacts.Entity.RAW_CONTACT_ID));
							if (superPrimary) {
								isSuperPrimary = true;
							}
						} else if (mimetype.equals(Email.CONTENT_ITEM_TYPE)) {
							emailSet.add(data);
						}
						c.moveToNext();
					}
				}
				c.close();
				// Without any name, one email becomes the display name; with several, which one is
				// chosen depends on HashSet order.
				if (name == null && !emailSet.isEmpty()) {
					name = emailSet.iterator().next();
				}
				// With neither a name nor an email nothing is created; rawContactId stays null and
				// the requested URI is returned.
				if (name != null) {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					ContentProviderOperation.Builder insertOperation = ContentProviderOperation
							.newInsert(
									RawContacts.CONTENT_URI
									.buildUpon()
									.appendQueryParameter(
											ContactsContract.CALLER_IS_SYNCADAPTER,
											"true").build())
											.withValue(RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
											.withValue(RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name);
					operations.add(insertOperation.build());
					// Gives the new raw contact the chosen display name.
					insertOperation = ContentProviderOperation
							.newInsert(
									Data.CONTENT_URI
									.buildUpon()
									.appendQueryParameter(
											ContactsContract.CALLER_IS_SYNCADAPTER,
											"true").build())
											.withValueBackReference(Data.RAW_CONTACT_ID, 0)
											.withValue(Data.MIMETYPE,CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
											.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
					operations.add(insertOperation.build());
					// Adds a row of the app's own mimetype carrying the literal labels shown for
					// the contact card entry.
					insertOperation = ContentProviderOperation
							.newInsert(
									Data.CONTENT_URI
									.buildUpon()
									.appendQueryParameter(
											ContactsContract.CALLER_IS_SYNCADAPTER,
											"true").build())
											.withValueBackReference(Data.RAW_CONTACT_ID, 0)
											.withValue(Data.MIMETYPE, FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE)
											.withValue(Data.DATA1, 1)
											.withValue(Data.DATA2, "Fotobounce")
											.withValue(Data.DATA3, "View tagged photos");
					operations.add(insertOperation.build());
					// Asks the Contacts provider to keep the new raw contact (back-reference 0)
					// and the name's owner in one aggregate.
					if (rawContactToAggregateWith != null) {
						// Add aggregation exception
						ContentProviderOperation.Builder aggExceptionOperation = ContentProviderOperation
								.newUpdate(
										AggregationExceptions.CONTENT_URI
										.buildUpon()
										.appendQueryParameter(
												ContactsContract.CALLER_IS_SYNCADAPTER,
												"true").build())
												.withValueBackReference(
														AggregationExceptions.RAW_CONTACT_ID1,
														0)
														.withValue(
																AggregationExceptions.RAW_CONTACT_ID2,
																rawContactToAggregateWith)
																.withValue(AggregationExceptions.TYPE,
																		AggregationExceptions.TYPE_KEEP_TOGETHER);
						operations.add(aggExceptionOperation.build());
					}
					// A failed batch leaves rawContactId null, so the URI is not rewritten and no
					// sync is requested.
					try {
						rawContactId = ContentUris.parseId(getContext()
								.getContentResolver()
								.applyBatch(ContactsContract.AUTHORITY,
										operations)[0].uri);
					} catch (RemoteException e) {
						e.printStackTrace();
						rawContactId = null;
					} catch (OperationApplicationException e) {
						e.printStackTrace();
						rawContactId = null;
					}

				}
			}
			// Reached both when a raw contact already existed and when one was just created.
			if (rawContactId != null) {
				uriBuilder = Contacts.getUri().buildUpon().appendPath(String.valueOf(rawContactId));
				notifyUris.add(uriBuilder.build());
				notifyUris.add(Contacts.getUri());
				requestContactSync();
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Notify observers that the contents have changed
		for (Uri notifyUri : notifyUris) {
			getContext().getContentResolver().notifyChange(notifyUri, null);
		}		
		
		return uriBuilder.build();
	}

	/**
	 * Runs once per provider instance before any other call. It registers the routes if no
	 * instance has done so yet, opens the database helper and builds the join strings, and always
	 * returns true.
	 */
	@Override
	public boolean onCreate() {
		// Set up the UriMatcher
		if (sUriMatcher == null) {
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			sUriMatcher.addURI(getAuthority(), "people", DataSet.PEOPLE);
			sUriMatcher.addURI(getAuthority(), "people/*", DataSet.PERSON);
			sUriMatcher.addURI(getAuthority(), "faces", DataSet.FACES);
			sUriMatcher.addURI(getAuthority(), "faces/#", DataSet.FACE);
			sUriMatcher.addURI(getAuthority(), "faces_without_people", DataSet.FACES_WITHOUT_PEOPLE);
			sUriMatcher.addURI(getAuthority(), "faces_without_people/#", DataSet.FACE_WITHOUT_PERSON);
			sUriMatcher.addURI(getAuthority(), "unreviewed_face_list", DataSet.UNREVIEWED_FACE_LIST);
			sUriMatcher.addURI(getAuthority(), "tagged_contacts", DataSet.TAGGED_CONTACTS);
			sUriMatcher.addURI(getAuthority(), "images", DataSet.IMAGES);
			sUriMatcher.addURI(getAuthority(), "images/*", DataSet.IMAGE);
			sUriMatcher.addURI(getAuthority(), "identifications", DataSet.IDENTIFICATIONS);
			sUriMatcher.addURI(getAuthority(), "uploads", DataSet.UPLOADS);
			sUriMatcher.addURI(getAuthority(), "uploads/#", DataSet.UPLOAD);
			sUriMatcher.addURI(getAuthority(), "facebook_friends_cache", DataSet.FACEBOOK_FRIENDS);
			sUriMatcher.addURI(getAuthority(), "facebook_friend_names_fts", DataSet.FACEBOOK_FRIEND_FTS);
			sUriMatcher.addURI(getAuthority(), "people_names_fts", DataSet.PEOPLE_FTS);
			sUriMatcher.addURI(getAuthority(), "people_uploads", DataSet.PEOPLE_WITH_UPLOADS);
			sUriMatcher.addURI(getAuthority(), "images_uploads", DataSet.IMAGES_WITH_UPLOADS);
			sUriMatcher.addURI(getAuthority(), "images_list", DataSet.IMAGE_LIST);
			sUriMatcher.addURI(getAuthority(), "contacts", DataSet.CONTACTS);
			sUriMatcher.addURI(getAuthority(), "contacts/#", DataSet.CONTACT);
			sUriMatcher.addURI(getAuthority(), "contacts_with_tag_counts", DataSet.CONTACTS_WITH_TAG_COUNTS);
		}
		// Set up the database helper
		mDatabaseHelper = new FotobounceSQLiteHelper(getContext(), getDatabaseName());
		
		// Set up the tables to query from in mPeopleTables
		mPeopleTables = "people" +
				" JOIN faces" +
				" ON (people.person_id = faces.person_id)" +
				" LEFT JOIN identifications" +
				" ON (identifications.person_id = people.person_id)";
		
		// Set up the tables to query from in mFaceTables
		mFaceTables = "faces" +
				" JOIN images" +
				" ON (images.bitmap_checksum = faces.bitmap_checksum)" +
				" LEFT JOIN people" +
				" ON (faces.person_id = people.person_id)";
		
		// Set up the tables to query from in mImageTables
		mImageTables = "images" +
				" LEFT JOIN faces" +
				" ON (images.bitmap_checksum = faces.bitmap_checksum)";
		
		// Set up the tables to query from in mPeopleWithUploadsTables
		mPeopleWithUploadsTables = "faces" +
				" JOIN uploads" +
				" ON (uploads.bitmap_checksum = faces.bitmap_checksum)";
		
		// Set up the tables to query from in mImagesWithUploadsTables
		mImagesWithUploadsTables = mImageTables +
				" JOIN uploads" +
				" ON (uploads.bitmap_checksum = images.bitmap_checksum)";
		
		return true;
	}
	
	/**
	 * Copies the cursor's current row into row by column type: floats as Float, integers as Long,
	 * strings as String, and blobs or nulls as null. Row must have at least getColumnCount slots;
	 * the extra slot callers add is left alone. The comparators in query cast the face_id cell to
	 * Long and rely on it.
	 */
	private void fillObjectRowFromCursor(Object[] row, Cursor cursor) {
		for (int i=0; i<cursor.getColumnCount(); i++) {
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_FLOAT:
				row[i] = cursor.getFloat(i);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				row[i] = cursor.getLong(i);
				break;
			case Cursor.FIELD_TYPE_STRING:
				row[i] = cursor.getString(i);
				break;
			default:
				row[i] = null;
			}
		}
	}

	/**
	 * Returns a cursor for the matched URI. Contact routes are answered straight from the platform
	 * Contacts provider. All other routes run a built SQL query, and then one of two steps may
	 * follow: Facebook friends get a tag_count column, and four face and contact views get a
	 * contact_name column and are re-sorted into a MatrixCursor. An error in the SQL step returns
	 * an empty cursor instead of throwing.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		
		// Rewrites the caller's projection array in place: any column ending in tag_count becomes
		// a count of distinct images in the group. Example: "people.tag_count" under PEOPLE gives
		// how many photos that person's faces appear in.
		for (int i=0; projection != null && i<projection.length; i++) {
			// Change tag_count field to a count
			if (projection[i].endsWith("tag_count")) {
				projection[i] = "COUNT(DISTINCT faces.bitmap_checksum) AS '" + "tag_count" +"'";
			}
		}
		
		Cursor cursor = null;
		
		int uriType = sUriMatcher.match(uri);
		
		// The caller's projection, selection and sort order are ignored here; fixed columns are
		// asked for from the raw contacts of the app account.
		if (uriType == DataSet.CONTACTS || uriType == DataSet.CONTACT) {
			Uri contactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type).build();
			String[] projectionToUse = new String[]{ RawContacts._ID, Data.DATA1 };
			String sortOrderToUse = Data.DATA1;
			// For one contact, the entity directory of that raw contact is read instead, giving
			// one mimetype and data1 pair per data row.
			if (uriType == DataSet.CONTACT) {
				contactsUri = ContentUris.withAppendedId(contactsUri, Long.parseLong(uri.getLastPathSegment()));
				contactsUri = Uri.withAppendedPath(contactsUri, RawContacts.Entity.CONTENT_DIRECTORY);
				projectionToUse = new String[]{RawContacts.Entity.MIMETYPE, RawContacts.Entity.DATA1};
				sortOrderToUse = null;
			}
			cursor = getContext().getContentResolver().query(contactsUri, projectionToUse, null, null, sortOrderToUse);
			// The cursor is tied to this provider's URI, so notifyChange on Contacts.getUri() from
			// insert refreshes it.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} else {
			// Set up the query builder
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			
			String groupBy = null;
			String having = null;
			switch (uriType) {
			case DataSet.PEOPLE:
				queryBuilder.setTables(mPeopleTables);
				// Gives one row per person over all of that person's faces, which is what the
				// tag_count rewrite counts.
				groupBy = "faces.person_id";
				break;
			case DataSet.PERSON:
				queryBuilder.setTables(mPeopleTables);
				// Item routes replace any caller selection with the key from the path.
				selection = "faces.person_id=?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				break;
			case DataSet.PEOPLE_FTS:
				queryBuilder.setTables("people_names_fts JOIN people ON (people_names_fts.id = people.person_id)");
				break;
			case DataSet.PEOPLE_WITH_UPLOADS:
				queryBuilder.setTables(mPeopleWithUploadsTables);
				// One row per contact among faces whose image has an upload.
				groupBy = "faces.contact_id";
				break;
			case DataSet.FACES:
				queryBuilder.setTables(mFaceTables);
				groupBy = "faces.face_id";
				break;
			case DataSet.FACE:
				queryBuilder.setTables(mFaceTables);
				selection = "faces.face_id=?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				break;
			case DataSet.FACES_WITHOUT_PEOPLE:
				queryBuilder.setTables("faces" + 
						" JOIN images" +
						" ON (images.bitmap_checksum = faces.bitmap_checksum)");
				groupBy = "faces.face_id";
				// The caller's sort order is overridden; the rows are re-sorted by face_id in Java
				// below anyway.
				sortOrder = "faces.contact_id";
				break;
			case DataSet.FACE_WITHOUT_PERSON:
				queryBuilder.setTables("faces" + 
						" JOIN images" +
						" ON (images.bitmap_checksum = faces.bitmap_checksum)");
				selection = "faces.face_id=?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				break;
			case DataSet.UNREVIEWED_FACE_LIST:
				queryBuilder.setTables("faces");
				// The caller's selection and arguments are discarded: only unreviewed faces,
				// newest rowid first, one row per image.
				selection = "face_date_reviewed IS NULL";
				selectionArgs = null;
				sortOrder = "ROWID DESC";
				groupBy = "bitmap_checksum";
				having = "'FACE_COUNT' > 0";
				break;
			case DataSet.TAGGED_CONTACTS:
				queryBuilder.setTables("faces JOIN images ON faces.bitmap_checksum = images.bitmap_checksum");
				groupBy = "contact_id";
				// The caller's selection is kept and ANDed with the filter. Example: "images.x=?"
				// becomes "images.x=? AND contact_id IS NOT NULL".
				if (selection != null) {
					selection += " AND ";
				} else {
					selection = "";
				}
				selection += "contact_id IS NOT NULL";
				sortOrder = "contact_id";
				break;
			case DataSet.IDENTIFICATIONS:
				queryBuilder.setTables("identifications");
				break;
			case DataSet.IMAGES:
				queryBuilder.setTables(mImageTables);
				groupBy = "images.bitmap_checksum";
				break;
			case DataSet.IMAGE:
				queryBuilder.setTables(mImageTables);
				groupBy = "images.bitmap_checksum";
				selection = "images.bitmap_checksum=?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				break;
			case DataSet.FACEBOOK_FRIENDS:
				queryBuilder.setTables("facebook_friends_cache");
				groupBy = "facebook_friends_cache.id";
				break;
			case DataSet.FACEBOOK_FRIEND_FTS:
				queryBuilder.setTables("facebook_friend_names_fts JOIN facebook_friends_cache ON (facebook_friend_names_fts.id = facebook_friends_cache.id)");
				groupBy = "facebook_friends_cache.id";
				break;
			case DataSet.UPLOADS:
				queryBuilder.setTables("uploads");
				// Grouping by rowid yields each upload once.
				groupBy = "rowid";
				break;
			case DataSet.UPLOAD:
				queryBuilder.setTables("uploads");
				selection = "rowid = ?";
				selectionArgs = new String[]{uri.getLastPathSegment()};
				break;
			case DataSet.IMAGES_WITH_UPLOADS:
				queryBuilder.setTables(mImagesWithUploadsTables);
				groupBy = "images.bitmap_checksum";
				break;
			case DataSet.IMAGE_LIST:
				queryBuilder.setTables(mImageTables);
				groupBy = "images.bitmap_checksum";
				break;
			case DataSet.CONTACTS_WITH_TAG_COUNTS:
				queryBuilder.setTables("faces JOIN images ON (images.bitmap_checksum = faces.bitmap_checksum)");
				// One row per contact over faces that have an image row.
				groupBy = "faces.contact_id";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
			
			try {
				// No limit is applied; the selection arguments are bound at rawQuery, not by the
				// builder.
				String query = queryBuilder.buildQuery(projection, selection, groupBy, having, sortOrder, null);
				// Get read-only access to the database
				SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
				
				cursor = database.rawQuery(query, selectionArgs);
				
				// Check if we need to add a tag count column manually
				if (uriType == DataSet.FACEBOOK_FRIENDS && cursor.moveToFirst()) {
					// Get a list of tag counts (grouped by contact name, not ID)
					String tagCount = "tag_count";
					// Faces are counted per contact, most-tagged first; faces with no contact are
					// skipped.
					Cursor taggedFacesCursor = mDatabaseHelper.getReadableDatabase()
							.query("faces", new String[]{"contact_id", "COUNT(DISTINCT face_id) AS "+tagCount}, "contact_id IS NOT NULL", null, "contact_id", null, tagCount+" DESC");
					HashMap<String, Integer> tagCounts = new HashMap<String, Integer>();
					if (taggedFacesCursor.moveToFirst()) {
						while (!taggedFacesCursor.isAfterLast()) {
							// One Contacts query per tagged contact reads its structured name;
							// contact_id is used as a raw contact id. Two contacts with the same
							// name leave only the later count in the map.
							Cursor rawContactsCursor = getContext().getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA1}, Data.MIMETYPE+"=? AND "+Data.RAW_CONTACT_ID+"=?", new String[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(taggedFacesCursor.getLong(0))}, null);
							if (rawContactsCursor.moveToFirst()) {
								tagCounts.put(rawContactsCursor.getString(rawContactsCursor.getColumnIndex(Data.DATA1)), taggedFacesCursor.getInt(1));
							}
							rawContactsCursor.close();
							taggedFacesCursor.moveToNext();
						}
					}	
					taggedFacesCursor.close();
					// Create a modified cursor with rows sorted by tag count and name
					if (!tagCounts.isEmpty()) {
						String[] newColumnNames = new String[cursor.getColumnNames().length + 1];
						System.arraycopy(cursor.getColumnNames(), 0, newColumnNames, 0, cursor.getColumnNames().length);
						int tagCountColumnIndex = newColumnNames.length - 1;
						newColumnNames[tagCountColumnIndex] = tagCount;
						ArrayList<Object[]> rows = new ArrayList<Object[]>();
						int nameIndex = cursor.getColumnIndex("name");
						
						// Without a name column no rows are built, and the plain cursor is
						// returned as well.
						if (nameIndex > -1) {
							while (!cursor.isAfterLast()) {
								Object[] row = new Object[newColumnNames.length];
								fillObjectRowFromCursor(row, cursor);
								String name = cursor.getString(nameIndex);
								if (tagCounts.containsKey(name)) {
									row[tagCountColumnIndex] = tagCounts.get(name);
								} else {
									row[tagCountColumnIndex] = 0;
								}
								rows.add(row);
								cursor.moveToNext();
							}
						}
						
						if (!rows.isEmpty()) {
							cursor.close();
							cursor = new MatrixCursor(newColumnNames);
							
							// Higher counts come first; ties sort by name ignoring case, with
							// empty names last. Example: (Ana,3), (bo,3), (Cy,5) gives Cy, Ana,
							// bo.
							Collections.sort(rows, new Comparator<Object[]>() {
								@Override
								public int compare(Object[] lhs, Object[] rhs) {
									if (((Integer)(lhs[tagCountColumnIndex])).intValue() != ((Integer)(rhs[tagCountColumnIndex])).intValue()) {
										return (Integer)(lhs[tagCountColumnIndex]) > (Integer)(rhs[tagCountColumnIndex]) ? -1 : 1;
									} else {
										String lhsName = (String)(lhs[nameIndex]);
										String rhsName = (String)(rhs[nameIndex]);
										if (TextUtils.isEmpty(lhsName) && !TextUtils.isEmpty(rhsName)) {
											return 1;
										} else if (!TextUtils.isEmpty(lhsName) && TextUtils.isEmpty(rhsName)) {
											return -1;
										} else if (!TextUtils.isEmpty(lhsName) && !TextUtils.isEmpty(rhsName)) {
											return lhsName.compareToIgnoreCase(rhsName);
										}
									}
									return 0;
								}
							});
							
							for (Object[] row : rows) {
								((MatrixCursor)cursor).addRow(row);
							}
							
							// Set here because the early return skips the common
							// setNotificationUri below.
							cursor.setNotificationUri(getContext().getContentResolver(), uri);
							
							return cursor;
						}
					}
				}
				
				// Add contact names to the rows and sort them
				if ((uriType == DataSet.FACE_WITHOUT_PERSON ||
						uriType == DataSet.FACES_WITHOUT_PEOPLE ||
						uriType == DataSet.TAGGED_CONTACTS ||
						uriType == DataSet.PEOPLE_WITH_UPLOADS) && cursor.moveToFirst()) {
					int contactIdIndex = cursor.getColumnIndex("contact_id");
					if (contactIdIndex > -1) {
						HashSet<Long> contactIds = new HashSet<Long>();
						// The first pass gathers the distinct non-null contact ids for one batched
						// name lookup.
						while (true) {
							if (cursor.isAfterLast()) {
								break;
							}
							if (!cursor.isNull(contactIdIndex)) {
								contactIds.add(cursor.getLong(contactIdIndex));
							}
							cursor.moveToNext();
						}
						
						// If face_id is in the projection, rows sort by it in descending order by
						// default; without it the comparator returns 0 and the stable sort keeps
						// the SQL order.
						final int idIndex = cursor.getColumnIndex("face_id");
						
						Comparator<Object[]> objectArrayComparator = new Comparator<Object[]>() {
							@Override
							public int compare(Object[] lhs, Object[] rhs) {
								if (idIndex > -1) {
									return (Long)(lhs[idIndex]) > (Long)(rhs[idIndex]) ? -1 : ((Long)(lhs[idIndex]) < (Long)(rhs[idIndex]) ? 1 : 0);
								}
								return 0;
							}
						};

						ArrayList<Object[]> newRows = new ArrayList<Object[]>();
						
						String contactNameColumnName = "contact_name";
						String[] columnNames = new String[cursor.getColumnNames().length+1];
						System.arraycopy(cursor.getColumnNames(), 0, columnNames, 0, cursor.getColumnNames().length);
						columnNames[columnNames.length-1] = contactNameColumnName;
						
						MatrixCursor newCursor = new MatrixCursor(columnNames);
						int newContactNameColumnIdx = columnNames.length-1;
						HashMap<Long, String> contactNames = new HashMap<Long, String>();
						if (!contactIds.isEmpty()) {
							// Argument 0 is the name mimetype, followed by one placeholder per id.
							// Example: ids {7, 9} give "mimetype=? AND raw_contact_id IN (?,?)"
							// with arguments [name type, "7", "9"].
							String[] selectionArgs2 = new String[1 + contactIds.size()];
							selectionArgs2[0] = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
							int i = 0;
							for (Long contactId : contactIds) {
								selectionArgs2[i+1] = String.valueOf(contactId);
								i++;
							}
							String[] selectionArgsPlaceholders = new String[contactIds.size()];
							Arrays.fill(selectionArgsPlaceholders, "?");
							Cursor rawContactsCursor = getContext().getContentResolver().query(
									Data.CONTENT_URI, 
									new String[]{Data.RAW_CONTACT_ID, Data.DATA1}, 
									Data.MIMETYPE+"=? AND "+Data.RAW_CONTACT_ID+" IN ("+TextUtils.join(",", selectionArgsPlaceholders)+")", 
									selectionArgs2, 
									Data.RAW_CONTACT_ID);
							if (rawContactsCursor.moveToFirst()) {
								while (!rawContactsCursor.isAfterLast()) {
									int contactIdColIdx = rawContactsCursor.getColumnIndex(Data.RAW_CONTACT_ID);
									int contactNameColIdx = rawContactsCursor.getColumnIndex(Data.DATA1);
									if (contactIdColIdx > -1 && contactNameColIdx > -1) {
										// If a raw contact has several name rows, the last one
										// read wins.
										contactNames.put(rawContactsCursor.getLong(contactIdColIdx), rawContactsCursor.getString(contactNameColIdx));
									}
									rawContactsCursor.moveToNext();
								}
							}
							rawContactsCursor.close();
							// For these two views, rows with a name come first in case-insensitive
							// name order, and unnamed rows follow by face_id in descending order.
							// When no contact ids were found, the face_id order stays.
							if (uriType == DataSet.TAGGED_CONTACTS || uriType == DataSet.PEOPLE_WITH_UPLOADS) {
								objectArrayComparator = new Comparator<Object[]>() {
									@Override
									public int compare(Object[] lhs, Object[] rhs) {
										if (lhs.length > newContactNameColumnIdx && rhs.length > newContactNameColumnIdx) {
											if (TextUtils.isEmpty((String)lhs[newContactNameColumnIdx]) && !TextUtils.isEmpty((String)rhs[newContactNameColumnIdx])) {
												return 1;
											} else if (!TextUtils.isEmpty((String)lhs[newContactNameColumnIdx]) && TextUtils.isEmpty((String)rhs[newContactNameColumnIdx])) {
												return -1;
											} else if (!TextUtils.isEmpty((String)lhs[newContactNameColumnIdx]) && !TextUtils.isEmpty((String)rhs[newContactNameColumnIdx])) {
												return ((String)lhs[newContactNameColumnIdx]).compareToIgnoreCase((String)rhs[newContactNameColumnIdx]);
											} else {
												if (idIndex > -1) {
													return (Long)(lhs[idIndex]) > (Long)(rhs[idIndex]) ? -1 : ((Long)(lhs[idIndex]) < (Long)(rhs[idIndex]) ? 1 : 0);
												}
											}
										}
										return 0;
									}
								};
							}
						}
						

						// The second pass rebuilds each row with contact_name left null when the
						// contact id is null or has no name.
						if (cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								Object[] row = new Object[columnNames.length];
								fillObjectRowFromCursor(row, cursor);
								row[newContactNameColumnIdx] = null;
								contactIdIndex = cursor.getColumnIndex("contact_id");
								if (contactIdIndex > -1 && !cursor.isNull(contactIdIndex)) {
									Long contactId = cursor.getLong(contactIdIndex);
									if (contactNames.containsKey(contactId)) {
										row[newContactNameColumnIdx] = contactNames.get(contactId);
									}
								}
								newRows.add(row);
								cursor.moveToNext();
							}
						}
						cursor.close();
						
						// With no rows, the MatrixCursor still carries every column and is
						// returned empty.
						if (!newRows.isEmpty()) {
							Collections.sort(newRows, objectArrayComparator);
							for (Object[] row : newRows) {
								newCursor.addRow(row);
							}
						}
						
						newCursor.setNotificationUri(getContext().getContentResolver(), uri);
						
						cursor = newCursor;
					}
				}
				
				// Register to watch a content URI for changes
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				
				
			} catch (Exception e) {
				
				// The empty fallback cursor uses the caller's projection as rewritten above, or no
				// columns when it was null.
				e.printStackTrace();
				// Return an empty cursor
				cursor = new MatrixCursor(projection != null ? projection : new String[0]);
			}
		}
		
		return cursor;
	}
	
	/**
	 * Turns a raw contact id into its aggregate's lookup key: getContactLookupUri resolves the
	 * aggregate, which is then queried for LOOKUP_KEY. Returns null when no row comes back.
	 */
	private String getContactLookupKeyFromRawContactId(long id) {
		String lookupKey = null;
		Uri data = RawContacts.getContactLookupUri(getContext().getContentResolver(),ContentUris.withAppendedId(RawContacts.CONTENT_URI, id));
		Cursor c = getContext().getContentResolver().query(
				data, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null,null, null);
		if (c.moveToFirst()) {
			lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		}
		c.close();
		return lookupKey;
	}
	
	/**
	 * Removes the raw contact once no face refers to it any longer, and tells DetRec to drop the
	 * matching subject. Returns true only when both happened; a contact with faces left, or one
	 * with no lookup key, is left alone.
	 */
	private boolean deleteContactIfItHasNoFaces(SQLiteDatabase database, long contactId) {
		boolean deletedContact = false;
		Cursor cursor = database.query("faces", new String[]{"face_id"}, "contact_id=?", new String[]{String.valueOf(contactId)}, null, null, null);
		if (cursor.getCount() == 0) {
			// The lookup key is read before deleting, since the raw contact can no longer be
			// resolved afterwards, and DetRec identifies subjects by this key.
			String lookupKey = getContactLookupKeyFromRawContactId(contactId);
			if (lookupKey != null) {
				// Delete the raw contact
				getContext().getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build(), RawContacts._ID + "=?", new String[]{Long.toString(contactId)});
				// The delete runs as the sync adapter, so the Contacts provider removes the row
				// outright instead of only marking it deleted.
				deletedContact = true;
				// Delete from DetRec
				Intent intent = new Intent(FotobounceApplication.getAppContext(), DetRecIntentService.class);
				intent.setAction(DetRecIntentService.INTENT_ACTION_DELETE_SUBJECT);
				intent.putExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID, lookupKey);
				FotobounceApplication.getAppContext().startService(intent);
			}
		}
		cursor.close();
	
		return deletedContact;
	}

	/**
	 * Updates rows for the matched URI and returns the count; observers are notified only when it
	 * is above 0. A FACE update also keeps DetRec tags and linked raw contacts in step with a
	 * change of contact_id.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = sUriMatcher.match(uri);
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int nEdited = 0;
		String subjectId;
		List<Uri> notifyUris = new ArrayList<Uri>();
		notifyUris.add(uri);
		switch (uriType) {
		case DataSet.PEOPLE:
			nEdited = database.update("people", values, selection, selectionArgs);
			if (nEdited > 0) {
				// Unlike delete, the people name index is rebuilt only when some row changed.
				rebuildPeopleFts(database);
			}
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.PERSON:
			subjectId = uri.getLastPathSegment();
			nEdited = database.update("people", values, "person_id=?", new String[]{subjectId});
			notifyUris.add(People.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			// Old name words are removed before the new ones go in, so a renamed person cannot be
			// found by the old name; this happens even when no row matched.
			if (values.containsKey("name")) {
				String[] parts = TextUtils.split(values.getAsString("name"), " ");
				database.delete("people_names_fts", "id = ?", new String[]{subjectId});
				for (String part : parts) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("name", part);
					contentValues.put("id", subjectId);
					database.insertWithOnConflict("people_names_fts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
			break;
		case DataSet.FACES:
			nEdited = database.update("faces", values, selection, selectionArgs);
			notifyUris.add(FacesWithoutPeople.getUri());
			notifyUris.add(TaggedContacts.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.FACE:
			String faceId = uri.getLastPathSegment();
			Long contactId = null;
			String checksum = null;
			Long dateReviewed = null;
			// The face's old contact, image, review date and DetRec id are read first, so they can
			// be compared with the new values.
			Cursor cursor = database.query("faces", new String[]{"contact_id", "bitmap_checksum", "face_date_reviewed", "det_rec_face_id"}, "face_id=?", new String[]{faceId}, null, null, null);
			long detRecFaceId = -1;
			if (cursor.moveToFirst()) {
				contactId = cursor.isNull(0) ? null : cursor.getLong(0);
				dateReviewed = cursor.isNull(2)? null : cursor.getLong(2);
				checksum = cursor.getString(1);
				detRecFaceId = cursor.isNull(3) ? -1 : cursor.getLong(3);
			}
			cursor.close();
			// && binds tighter than ||. The list is notified when the face was unreviewed and the
			// caller leaves the field alone, or when the caller sets a non-null review date.
			if (dateReviewed == null && !values.containsKey("face_date_reviewed") || values.containsKey("face_date_reviewed") && values.getAsLong("face_date_reviewed") != null) {
				notifyUris.add(UnreviewedFaceList.getUri());
			}
			// A face is written only when values carry contact_id and the face exists, shown by a
			// non-null checksum; otherwise nEdited stays 0 and nothing is notified.
			if (values.containsKey("contact_id")) {
				Long newSubjectId = values.getAsLong("contact_id");
				if (checksum != null) {
					nEdited = database.update("faces", values, "face_id = ?", new String[]{faceId});
					
					// Adjust tag
					if (newSubjectId == null && contactId != null) {
						// Reset tag
						if (!deleteContactIfItHasNoFaces(database, contactId)) {
							if (detRecFaceId > -1) {
								// Untag the face in DetRec
								Intent intent = new Intent(FotobounceApplication.getAppContext(), DetRecIntentService.class);
								intent.setAction(DetRecIntentService.INTENT_ACTION_TAG);
								intent.putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, detRecFaceId);
								intent.putExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID, "");
								FotobounceApplication.getAppContext().startService(intent);
							}	
						}
					} else if (detRecFaceId > -1 && newSubjectId != null && (contactId == null || !contactId.equals(newSubjectId) || (values.containsKey("face_date_reviewed") && values.getAsLong("face_date_reviewed") != null && dateReviewed == null))) {
						String lookupKey = getContactLookupKeyFromRawContactId(newSubjectId);
						if (lookupKey != null) {
							Intent intent = new Intent(FotobounceApplication.getAppContext(), DetRecIntentService.class);
							intent.setAction(DetRecIntentService.INTENT_ACTION_TAG);
							intent.putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, detRecFaceId);
							intent.putExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID, lookupKey);
							FotobounceApplication.getAppContext().startService(intent);
						}
					}
					// Requested after every contact_id update of an existing face, whichever
					// branch ran.
					requestContactSync();
				}
			}
			notifyUris.add(Faces.getUri());
			notifyUris.add(FacesWithoutPeople.getUri());
			notifyUris.add(Uri.withAppendedPath(FacesWithoutPeople.getUri(), uri.getLastPathSegment()));
			notifyUris.add(TaggedContacts.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.IMAGES:
			// With no selection, the values are upserted as one image row, and the call reports 1
			// row changed.
			if (selection != null) {
				nEdited = database.update("images", values, selection, selectionArgs);
			} else {
				database.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				nEdited = 1;
			}
			notifyUris.add(ImagesWithUploads.getUri());
			break;
		case DataSet.IMAGE:
			nEdited = database.update("images", values, "bitmap_checksum = ?", new String[]{uri.getLastPathSegment()});
			notifyUris.add(Images.getUri());
			break;
		case DataSet.IDENTIFICATIONS:
			nEdited = database.update("identifications", values, selection, selectionArgs);
			break;
		case DataSet.FACEBOOK_FRIENDS:
			nEdited = database.update("facebook_friends_cache", values, selection, selectionArgs);
			// The friend name index is rebuilt even when no row matched.
			rebuildFacebookFriendFts(database);
			break;
		case DataSet.UPLOADS:
			nEdited = database.update("uploads", values, selection, selectionArgs);
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		case DataSet.UPLOAD:
			nEdited = database.update("uploads", values, "rowid = ?", new String[]{uri.getLastPathSegment()});
			notifyUris.add(Uploads.getUri());
			notifyUris.add(ImagesWithUploads.getUri());
			notifyUris.add(PeopleWithUploads.getUri());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		if (nEdited > 0) {
			// Notify observers that the contents have changed
			for (Uri u : notifyUris) {
				getContext().getContentResolver().notifyChange(u, null);
			}
		}
		
		return nEdited;
	}
	
	/**
	 * Empties the friend name index and refills it from every cache row. Each space-separated word
	 * of a name becomes one row with that friend's id. Example: "Ana Lee" with id 5 gives (Ana, 5)
	 * and (Lee, 5).
	 */
	private void rebuildFacebookFriendFts(SQLiteDatabase db) {
		db.delete("facebook_friend_names_fts", null, null);
		Cursor cursor = db.query("facebook_friends_cache", new String[]{"name", "id"}, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int nameIdx = cursor.getColumnIndex("name");
			int idIdx = cursor.getColumnIndex("id");
			while (!cursor.isAfterLast()) {
				String[] parts = TextUtils.split(cursor.getString(nameIdx), " ");
				String id = cursor.getString(idIdx);
				for (String part : parts) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("name", part);
					contentValues.put("id", id);
					db.insertWithOnConflict("facebook_friend_names_fts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
				}
				cursor.moveToNext();
			}
		}
		// An error while closing the cursor is ignored, so a completed rebuild is not reported as
		// failed.
		try {
			cursor.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Same rebuild for people: every word of each person's name is indexed against person_id,
	 * after all old entries are cleared.
	 */
	private void rebuildPeopleFts(SQLiteDatabase db) {
		db.delete("people_names_fts", null, null);
		Cursor cursor = db.query("people", new String[]{"name", "person_id"}, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int nameIdx = cursor.getColumnIndex("name");
			int idIdx = cursor.getColumnIndex("person_id");
			while (!cursor.isAfterLast()) {
				String[] parts = TextUtils.split(cursor.getString(nameIdx), " ");
				String id = cursor.getString(idIdx);
				for (String part : parts) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("name", part);
					contentValues.put("id", id);
					db.insertWithOnConflict("people_names_fts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
				}
				cursor.moveToNext();
			}
		}
		try {
			cursor.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Asks the framework to schedule a sync of the app account for this provider's authority; the
	 * empty bundle carries no manual or expedited flags.
	 */
	private void requestContactSync() {
		Account account = FotobounceAccount.get();
		Bundle settingsBundle = new Bundle();
		ContentResolver.requestSync(account, getAuthority(), settingsBundle);
	}

}
