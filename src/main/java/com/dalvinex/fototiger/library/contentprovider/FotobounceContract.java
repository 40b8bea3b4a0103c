package com.dalvinex.fototiger.library.contentprovider;

import android.net.Uri;

import com.dalvinex.fototiger.library.app.FotobounceApplication;

import java.lang.reflect.Field;

public final class FotobounceContract {
	
	/**
	 * Contacts has a URI and a single column name but no getAllColumns helper.
	 */
	public static class Contacts {
		public final static String NAME = "contacts";
		
		public static final class Columns {
			public final static String NAME = "contact_name";
		}
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/contacts");
		}
	}
	
	public static class Faces {
		public final static String NAME = "faces";
		public static class Columns {
			/**
			 * _ID is an alias expression, not a bare column: "ROWID as '_id'" exposes the row id
			 * under the name _id.
			 */
			public final static String _ID = "ROWID as '_id'";
			public final static String FACE_ID = "face_id";
			public final static String BITMAP_CHECKSUM = "bitmap_checksum";
			public final static String PERSON_ID = "person_id";
			public final static String CONTACT_ID = "contact_id";
			public final static String LEFT_EYE_X = "left_eye_x";
			public final static String LEFT_EYE_Y = "left_eye_y";
			public final static String RIGHT_EYE_X = "right_eye_x";
			public final static String RIGHT_EYE_Y = "right_eye_y";
			public final static String TAG_LEFT = "tag_left";
			public final static String TAG_RIGHT = "tag_right";
			public final static String TAG_TOP = "tag_top";
			public final static String TAG_BOTTOM = "tag_bottom";
			public final static String FACE_URI = "face_uri";
			public final static String DATE_REVIEWED = "face_date_reviewed";
			public final static String DATE_TAGGED = "face_date_tagged";
			public final static String DATE_ADDED = "face_date_added";
			public final static String PREVIOUS_CONTACT_ID = "previous_contact_id";
			public final static String PREVIOUS_PERSON_ID = "previous_person_id";
			public final static String DET_REC_FACE_ID = "det_rec_face_id";
		}
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/faces");
		}
		
		/**
		 * Builds the face projection from every declared field of Faces.Columns followed by every
		 * field of People.Columns, each prefixed with its table name. With 20 face constants and 4
		 * people constants the array holds 24 entries, such as "faces.face_id" and "people.name".
		 */
		public final static String[] getAllColumns() {
			// getDeclaredFields promises no order, so entries within each group should not be
			// relied on by index.
			Field[] facesFields = Columns.class.getDeclaredFields();
			Field[] peopleFields = People.Columns.class.getDeclaredFields();
			String[] allFields = new String[facesFields.length + peopleFields.length];
			for (int i=0; i<facesFields.length; i++) {
				try {
					// The constants are static, so get(null) reads them without an instance; the
					// prefix turns the alias into "faces.ROWID as '_id'".
					allFields[i] = FotobounceContract.Faces.NAME + "." + (String)facesFields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			for (int i=0; i<peopleFields.length; i++) {
				try {
					// People entries start at index facesFields.length, right after the last face
					// entry.
					allFields[i+facesFields.length] = FotobounceContract.People.NAME + "." + (String)peopleFields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return allFields;
		}
	}
	
	public static class Images {
		public final static String NAME = "images";
		public static class Columns {
			public final static String _ID = "ROWID as '_id'";
			public final static String BITMAP_CHECKSUM = "bitmap_checksum";
			public final static String LATITUDE = "latitude";
			public final static String LONGITUDE = "longitude";
			public final static String LOCATION_ACCURACY = "location_accuracy";
			public final static String COUNTRY_NAME = "country_name";
			public final static String LOCALITY = "locality";
			public final static String FACEBOOK_PLACE_NAME = "facebook_place_name";
			public final static String FACEBOOK_PLACE_ID = "facebook_place_id";
			public final static String LABEL = "label";
			public final static String IMAGE_URI = "image_uri";
			public final static String DATE_TAKEN = "date_taken";
			public final static String DATE_PROCESSED = "date_processed";
			public final static String DATE_PROCESSING_STARTED = "date_processing_started";
			public final static String DATE_REVIEWED = "reviewed";
		}
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/images");
		}
		
		/**
		 * Uses the same reflective pattern over Images.Columns alone: 15 constants give 15
		 * entries, such as "images.latitude".
		 */
		public final static String[] getAllColumns() {
			Field[] fields = Columns.class.getDeclaredFields();
			String[] allColumns = new String[fields.length];
			for (int i=0; i<fields.length; i++) {
				try {
					allColumns[i] = FotobounceContract.Images.NAME + "." + (String)fields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return allColumns;
		}
	}
	
	/**
	 * ContactsWithTagCounts exposes only a name and a URI.
	 */
	public static class ContactsWithTagCounts {
		public final static String NAME = "contacts_with_tag_counts";
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/contacts_with_tag_counts");
		}
	}
	
	public static class FacesWithoutPeople {
		public final static String NAME = "faces_without_people";
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/faces_without_people");
		}
		
		/**
		 * Reads Faces.Columns rather than a Columns class of its own and prefixes with "faces", so
		 * the result is the face part of Faces.getAllColumns without the people columns.
		 */
		public final static String[] getAllColumns() {
			Field[] fields = FotobounceContract.Faces.Columns.class.getDeclaredFields();
			String[] allColumns = new String[fields.length];
			for (int i=0; i<fields.length; i++) {
				try {
					allColumns[i] = FotobounceContract.Faces.NAME + "." + (String)fields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return allColumns;
		}
	}
	
	public static class People {
		public final static String NAME = "people";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/people");
		}
		
		public static class Columns {
			public final static String _ID = "ROWID as '_id'";
			public final static String PERSON_ID = "person_id";
			public final static String NAME = "name";
			public final static String TAG_COUNT = "tag_count";
		}
		
		/**
		 * Allocates one slot beyond the People columns and fills it last with "faces.face_uri",
		 * giving 5 entries. The loop only covers indices 0 to fields.length-1, so that final slot
		 * is set only once.
		 */
		public final static String[] getAllColumns() {
			Field[] fields = Columns.class.getDeclaredFields();
			String[] allColumns = new String[fields.length + 1];
			for (int i=0; i<fields.length; i++) {
				try {
					allColumns[i] = FotobounceContract.People.NAME + "." + (String)fields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			allColumns[allColumns.length-1] = FotobounceContract.Faces.NAME + "." + FotobounceContract.Faces.Columns.FACE_URI;
			return allColumns;
		}
	}
	
	public static class Uploads {
		public final static String NAME = "uploads";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/uploads");
		}
		
		public static class Columns {
			/**
			 * _ID and ID both read the row id: _ID renames it to _id, while ID keeps the name
			 * rowid.
			 */
			public final static String _ID = "ROWID as '_id'";
			public final static String ID = "rowid";
			public final static String RESULT = "result";
			public final static String TYPE = "type";
			public final static String BITMAP_CHECKSUM = "bitmap_checksum";
			public final static String PROGRESS = "progress";
			public final static String EXTRA = "extra";
			public final static String PAYLOAD = "payload";
			public final static String CHECKSUM = "checksum";
			public final static String DATE_ADDED = "date_added";
			public final static String DATE_STARTED = "date_started";
			public final static String DATE_FINISHED = "date_finished";
		}
		
		/**
		 * Unlike most projections here, these names are not table-qualified; the entries are raw
		 * values such as "rowid" and "ROWID as '_id'".
		 */
		public final static String[] getAllColumns() {
			Field[] fields = Columns.class.getDeclaredFields();
			String[] allColumns = new String[fields.length];
			for (int i=0; i<fields.length; i++) {
				try {
					allColumns[i] = (String)fields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return allColumns;
		}
		
		/**
		 * Upload results are stored as integers: SUCCESS is 2 and ERROR is 1. toString gives the
		 * same number as text, so SUCCESS prints as "2".
		 */
		public enum Result {
			SUCCESS(2),
			ERROR(1);
			
			/**
			 * The 0 initializer is always replaced by the constructor's argument.
			 */
			private int value = 0;
			
			Result(int value) {
				this.value = value;
			}
			
			public int getInt() {
				return value;
			}
			
			public String toString() {
				return String.valueOf(value);
			}
		}
		
		/**
		 * toString returns the stored text, not the constant name; for example, THUMBNAIL gives
		 * "thumbnail.jpg".
		 */
		public enum Type {
			JPEG("jpg"),
			THUMBNAIL("thumbnail.jpg"),
			JSON("json"),
			FACEBOOK("facebook");

			private final String value;

			Type(String value) {
				this.value = value;
			}

			public String toString() {
				return value;
			}
		}
		
	}
	
	public static class TaggedContacts {
		public final static String NAME = "tagged_contacts";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/tagged_contacts");
		}
		
		public final static String[] getAllColumns() {
			// Hand-written projection in which contact_id appears twice, once aliased as _id and
			// once under its own name. Only bitmap_checksum is table-qualified, as
			// "faces.bitmap_checksum".
			return new String[] {Faces.Columns.CONTACT_ID + " AS '_id'", Faces.Columns.CONTACT_ID, Faces.NAME + "." + Faces.Columns.BITMAP_CHECKSUM, Faces.Columns.FACE_URI};
		}
	}
	
	public static class UnreviewedFaceList {
		public final static String NAME = "unreviewed_face_list";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/unreviewed_face_list");
		}
		
		public final static String[] getAllColumns() {
			// Aggregate projection: the count of row ids comes back under the name FACE_COUNT next
			// to bitmap_checksum. In SQL, pairing a COUNT with a plain column gives per-checksum
			// counts only when the query groups by that column.
			return new String[] {"COUNT(ROWID) AS 'FACE_COUNT'", Faces.Columns.BITMAP_CHECKSUM};
		}
	}
	
	public static class Identifications {
		public final static String NAME = "identifications";
		
		/**
		 * These values are what goes in the provider column; getValue returns the lowercase text,
		 * so FACEBOOK_ID gives "facebook_id".
		 */
		public static enum Providers {
			EMAIL("email"),
			CONTACT_LOOKUP_KEY("contact_lookup_key"),
			FACEBOOK_NAME("facebook_name"),
			FACEBOOK_ID("facebook_id");
			
			private final String value;
			Providers(String value) { this.value = value; }
			public String getValue() { return value; }
		}
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/identifications");
		}
		public static class Columns {
			public final static String _ID = "ROWID as '_id'";
			public final static String PERSON_ID = "person_id";
			public final static String PROVIDER = "provider";
			public final static String IDENTIFICATION = "identification";
		}
		
		/**
		 * Returns the four Columns values unqualified, including the "ROWID as '_id'" alias.
		 */
		public final static String[] getAllColumns() {
			Field[] fields = Columns.class.getDeclaredFields();
			String[] allColumns = new String[fields.length];
			for (int i=0; i<fields.length; i++) {
				try {
					allColumns[i] = (String)fields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return allColumns;
		}
	}
	
	/**
	 * ImageList, ImagesWithUploads and PeopleWithUploads each expose only a name and a URI, with
	 * no column helpers.
	 */
	public static class ImageList {
		public final static String NAME = "images_list";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/images_list");
		}
	}
	
	public static class ImagesWithUploads {
		public final static String NAME = "images_uploads";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/images_uploads");
		}
	}
	
	public static class PeopleWithUploads {
		public final static String NAME = "people_uploads";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/people_uploads");
		}
	}
	
	public static class FacebookFriendsCache {
		public final static String NAME = "facebook_friends_cache";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/facebook_friends_cache");
		}
		
		public static class Columns {
			/**
			 * Here _ID is the plain column "_id", not a ROWID alias, so its projection entry
			 * becomes "facebook_friends_cache._id".
			 */
			public final static String _ID = "_id";
			public final static String NAME = "name";
			public final static String ID = "id";
			public final static String PICTURE = "picture";
		}
		
		public final static String[] getAllColumns() {
			Field[] fields = Columns.class.getDeclaredFields();
			String[] allColumns = new String[fields.length];
			for (int i=0; i<fields.length; i++) {
				try {
					allColumns[i] = FotobounceContract.FacebookFriendsCache.NAME + "." + (String)fields[i].get(null);
				} 
				catch (IllegalAccessException e) {
					e.printStackTrace();
				} 
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return allColumns;
		}
	}
	
	/**
	 * Keys that map app-specific fields onto the generic data1 to data3 columns, with an Android
	 * item content type for each kind.
	 */
	public static class DataKinds {
		public static class People {
			public static final String TAG_COUNT = "data1";
			public static final String SUMMARY = "data2";
			public static final String DETAILS = "data3";
			/**
			 * Computed once, when People is first loaded, from the package name at that moment;
			 * the getUri methods instead rebuild their strings on each call.
			 */
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider.person";
		}
		public static class FacebookFriend {
			public static final String FACEBOOK_ID = "data1";
			/**
			 * A fixed literal, not derived from the running app's package.
			 */
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvinex.fotobouncefacebookuploader.contentprovider.facebookfriend";
		}
	}
	
	public static class FacebookFriendNamesFts {
		public final static String NAME = "facebook_friend_names_fts";
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/facebook_friend_names_fts");
		}
		
		public static class Columns {
			public final static String ID = "id";
			
			public final static String NAME = "name";
		}
		
		public final static String[] getAllColumns() {
			// The FTS projections are listed by hand rather than by reflection, giving
			// "facebook_friend_names_fts.id" and "facebook_friend_names_fts.name".
			return new String[] {FotobounceContract.FacebookFriendNamesFts.NAME + "." + Columns.ID, FotobounceContract.FacebookFriendNamesFts.NAME + "." + Columns.NAME};
		}
	}
	
	public static class PeopleFts {
		public final static String NAME = "people_names_fts";
		
		
		public final static Uri getUri() {
			return Uri.parse("content://" + FotobounceApplication.getAppContext().getPackageName() + ".contentprovider/people_names_fts");
		}
		
		public static class Columns {
			public final static String ID = "id";
			public final static String NAME = "name";
		}
		
		public final static String[] getAllColumns() {
			// Uses the same two-column form, qualified with "people_names_fts".
			return new String[] {FotobounceContract.PeopleFts.NAME + "." + Columns.ID, FotobounceContract.PeopleFts.NAME + "." + Columns.NAME};
		}
	}
	
}
