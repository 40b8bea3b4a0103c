/*
 * Creates and migrates the app's SQLite database of images, detected faces, people,
 * identifications, uploads and full-text name indexes. onCreate builds the base images and faces
 * tables and then runs a fixed chain of step methods. onUpgrade runs the same chain from version 9
 * onward; below 9 it drops everything and calls onCreate. Most steps first probe for a column with
 * a one-row SELECT and change the schema only when that column is missing, so the chain can be
 * replayed against a database at any later version. Order matters because later steps read tables
 * and columns made by earlier ones. Two steps also reach the device contacts provider: one reads
 * contact emails, and the other writes raw contacts and stores their ids on faces.
 */
package com.dalvinex.fototiger.library.model;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * SQLite Helper creating and upgrading the Fotobounce database
 */
public class FotobounceSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper. Raising it makes existing databases go through onUpgrade, which
     * replays the whole step chain; only the steps whose probed column is missing change anything.
     */
    public static final int VERSION = 34;

    /**
     * Name constants for legacy layouts, all marked deprecated. The tags, contacts and
     * contact_search tables named here are dropped when upgrading from below version 9. The faces
     * columns contact_lookup_key, contact_name and facebook_id are left out when upgradePeople
     * rebuilds faces.
     */
    public static class Tables {
        @Deprecated
        public static class Tags {
            public static class Columns {
                public static final String FACE_ID = "face_id";
                public static final String BITMAP_CHECKSUM = "bitmap_checksum";
                public static final String TAG_ID = "tag_id";
                public static final String TAG_TIME = "tag_time";
                public static final String CONTACT_ID = "contact_id";
                public static final String CONTACT_NAME = "contact_name";
            }
            public static final String NAME = "tags";
        }

        @Deprecated
        public static class Contacts {
            public static class Columns {
                public static final String CONTACT_NAME = "contact_name";
                public static final String LOOKUP_KEY = "lookup_key";
                public static final String CONTACT_ID = "contact_id";
            }
            public static final String NAME = "contacts";
        }

        @Deprecated
        public static class ContactsFts {
            public static final String NAME = "contact_search";
        }

        @Deprecated
        public static class Faces {
            public static class Columns {
                public static final String CONTACT_LOOKUP_KEY = "contact_lookup_key";
                public static final String CONTACT_NAME = "contact_name";
                public static final String FACEBOOK_ID = "facebook_id";
            }
        }
    }

    /**
     * The null CursorFactory selects the default cursor type. VERSION decides whether onCreate or
     * onUpgrade runs when the database is first opened.
     */
    public FotobounceSQLiteHelper(Context context, String databaseName) {
        super(context, databaseName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The trailing numbers record each column's position in the table. Only the columns up to
        // label are created here; later columns are added by the step methods below.
        db.execSQL("CREATE TABLE IF NOT EXISTS images (" +
                    "bitmap_checksum TEXT PRIMARY KEY, " + // Primary 0
                    "image_uri TEXT, " + // 1
                    "date_taken INT, " + // 2
                    "reviewed INT, " + // 3
                    "date_processed INT, " + // 4
                    "latitude REAL, " + // 5
                    "longitude REAL," + // 6
                    "location_accuracy REAL," + // 7
                    "label TEXT)" // 8
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS image_checksum_idx ON images (" +
                "bitmap_checksum)");
        // This faces layout still has contact_lookup_key and contact_name. On a fresh database,
        // upgradePeople finds person_id missing, migrates the empty table, and rebuilds faces
        // without these columns, all within this same onCreate call.
        db.execSQL("CREATE TABLE IF NOT EXISTS faces (" +
                "face_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // primary key 0
                "bitmap_checksum TEXT, " + // 1
                "face_uri TEXT, " + // 2
                "tag_top INTEGER, " + // 3
                "tag_right INTEGER, " + // 4
                "tag_bottom INTEGER, " + // 5
                "tag_left INTEGER, " + // 6
                "contact_lookup_key TEXT, " + // 7
                "contact_name TEXT)" // 8
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS image_checksum_idx ON faces (" +
                "bitmap_checksum)");
        db.execSQL("CREATE INDEX IF NOT EXISTS contact_lookup_key_idx ON " +
                "faces (contact_lookup_key)");
        // The order is a dependency chain. createUploadTables must come before the three upload
        // steps that select from uploads. The eye and det_rec columns must exist before
        // upgradePeople copies them into the rebuilt faces table. upgradePeople must come before
        // addPeopleFts, which reads people, and before addFaceDates and addPeopleToContacts, which
        // use person_id. addFacebookFriendsCache must come before addFacebookFriendFts.
        addDateProcessingStarted(db);
        createUploadTables(db);
        addFaceEyeCoordinates(db);
        addDetRecFaceId(db);
        addLocalityAndCountryName(db);
        addFacebookId(db);
        addFacebookPlaces(db);
        upgradePeople(db);
        addFacebookFriendsCache(db);
        addFacebookFriendFts(db);
        addUploadProgress(db);
        addPeopleFts(db);
        addFaceDates(db);
        addPeopleToContacts(db);
        addUploadResult(db);
        addUploadExtra(db);
    }

    /**
     * newVersion is not consulted; each step decides for itself from the current columns whether
     * it has work to do.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int
            newVersion) {
        // Drop all tables and start from scratch when upgrading from before version 9
        if (oldVersion < 9) {
            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS contact_search");
            db.execSQL("DROP TABLE IF EXISTS faces");
            db.execSQL("DROP TABLE IF EXISTS images");
            db.execSQL("DROP TABLE IF EXISTS tags");
            // Rebuilds the base tables and runs the full step chain on the now empty schema.
            onCreate(db);
        }else {
            // Replays the same chain that onCreate runs. Column-probing steps do nothing when
            // their column already exists. The Facebook friends cache and both FTS tables are
            // dropped and recreated on every upgrade.
            addDateProcessingStarted(db);
            createUploadTables(db);
            addFaceEyeCoordinates(db);
            addDetRecFaceId(db);
            addLocalityAndCountryName(db);
            addFacebookId(db);
            addFacebookPlaces(db);
            upgradePeople(db);
            addFacebookFriendsCache(db);
            addFacebookFriendFts(db);
            addUploadProgress(db);
            addPeopleFts(db);
            addFaceDates(db);
            addPeopleToContacts(db);
            addUploadResult(db);
            addUploadExtra(db);
        }
    }

    /**
     * The pattern yields text such as year-month-day hour:minute:second on a 24-hour clock, the
     * layout SQLite uses for text datetimes. It uses the device's default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public String getSQLiteNow() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new java.util.Date();
        return dateFormat.format(date);
    }

    private void addDateProcessingStarted(SQLiteDatabase db) {
        // Even on an empty table, SELECT * LIMIT 1 returns a cursor whose column names reflect the
        // current schema, so an index of -1 means the column is not there yet. This probe is the
        // pattern that makes the steps repeatable.
        Cursor c = db.rawQuery("SELECT * FROM images LIMIT 1", null);
        if (c.getColumnIndex("date_processing_started") == -1) {
            db.execSQL("ALTER TABLE images ADD COLUMN date_processing_started INT");
        }
        // Any exception thrown while closing is ignored, so the step still counts as done.
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    private void createUploadTables(SQLiteDatabase db) {
        // Uploads use a composite key: the same payload checksum may appear once for each type and
        // image checksum. The result, progress and extra columns are added later by separate
        // steps.
        db.execSQL("CREATE TABLE IF NOT EXISTS uploads (" +
                "checksum TEXT, " +
                "bitmap_checksum TEXT, " +
                "type TEXT, " +
                "payload BLOB, " +
                "date_added INTEGER, " +
                "date_started INTEGER, " +
                "date_finished, " +
                "PRIMARY KEY (" +
                    "checksum, " +
                    "type, " +
                    "bitmap_checksum)" +
                ")"
        );
    }

    private void addFaceEyeCoordinates(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM faces LIMIT 1", null);
        // Only left_eye_x is probed; the four eye columns are added together, on the assumption
        // that they always appear as a group.
        if (cursor.getColumnIndex("left_eye_x") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN left_eye_x REAL");
            db.execSQL("ALTER TABLE faces ADD COLUMN left_eye_y REAL");
            db.execSQL("ALTER TABLE faces ADD COLUMN right_eye_x REAL");
            db.execSQL("ALTER TABLE faces ADD COLUMN right_eye_y REAL");

        }
        try {
            cursor.close();
        } catch (Exception e) {

        }
    }

    private void addDetRecFaceId(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM faces LIMIT 1", null);
        if (cursor.getColumnIndex("det_rec_face_id") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN det_rec_face_id INTEGER");
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }
    }

    private void addLocalityAndCountryName(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM images LIMIT 1", null);
        // Each column is probed separately, so a table that already has one of the two columns
        // gets only the other.
        if (cursor.getColumnIndex("locality") == -1) {
            db.execSQL("ALTER TABLE images ADD COLUMN locality TEXT");
        }
        if (cursor.getColumnIndex("country_name") == -1) {
            db.execSQL("ALTER TABLE images ADD COLUMN country_name TEXT");
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }
    }

    private void addFacebookId(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM faces LIMIT 1", null);
        // upgradePeople rebuilds faces without this column when it migrates. On a fresh create,
        // this step runs first, so the column is added and then removed in the same pass.
        if (cursor.getColumnIndex("facebook_id") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN facebook_id TEXT");
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }
    }

    private void addFacebookPlaces(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM images LIMIT 1", null);
        // Each place column is probed separately, as in addLocalityAndCountryName.
        if (cursor.getColumnIndex("facebook_place_id") == -1) {
            db.execSQL("ALTER TABLE images ADD COLUMN facebook_place_id TEXT");
        }
        if (cursor.getColumnIndex("facebook_place_name") == -1) {
            db.execSQL("ALTER TABLE images ADD COLUMN facebook_place_name TEXT");
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }
    }

    @SuppressLint("InlinedApi")
    private void upgradePeople(SQLiteDatabase db) {

        // Create new tables
        db.execSQL("CREATE TABLE IF NOT EXISTS people (" +
                "person_id TEXT PRIMARY KEY, " +
                "name TEXT)"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS name_idx ON people (name)");
        db.execSQL("CREATE TABLE IF NOT EXISTS identifications (" +
                "person_id TEXT, " +
                "provider TEXT, " +
                "identification TEXT, " +
                        "PRIMARY KEY (person_id, " +
                        "provider, " +
                        "identification), " +
                        "FOREIGN KEY (person_id) REFERENCES " +
                        "people(person_id)" +
                        ")"
        );
        db.execSQL("CREATE INDEX IF NOT EXISTS person_id_idx ON " +
                "identifications (" +
                "person_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS provider_idx ON " +
                "identifications (" +
                "provider)");
        db.execSQL("CREATE INDEX IF NOT EXISTS identification_idx ON " +
                "identifications (" +
                "identification)");
        Cursor c = db.rawQuery("SELECT * FROM faces LIMIT 1", null);
        if (c.getColumnIndex("person_id") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN person_id TEXT");
            db.execSQL("ALTER TABLE faces ADD COLUMN previous_person_id TEXT");
            // Upgrade data
            c.close();
            // This is a distinct query grouped by lookup key, so each key is visited once. The
            // name comes from one row of that group. Faces with no key are skipped.
            c = db.query(true, "faces", new String[]{"contact_lookup_key", "contact_name"}, "contact_lookup_key IS NOT NULL", null, "contact_lookup_key", null, null, null);
            if (c != null && c.moveToFirst()) {
                ArrayList<String> lookupKeys = new ArrayList<>();
                while (!c.isAfterLast()) {
                    String lookupKey = c.getString(0);
                    ContentValues values = new ContentValues();
                    values.put("name", c.getString(1));
                    values.put("person_id", lookupKey);
                    // The contact lookup key becomes the person id. With CONFLICT_IGNORE, an
                    // existing person with that id yields -1, and then neither faces nor
                    // identifications are touched for that key.
                    long personId = db.insertWithOnConflict("people", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (personId > -1) {
                        lookupKeys.add(lookupKey);
                        values = new ContentValues();
                        values.put("person_id", lookupKey);
                        // The faces with this key are moved over to the person, and the old
                        // per-face contact columns are cleared.
                        values.putNull("contact_lookup_key");
                        values.putNull("contact_name");
                        db.update("faces", values, "contact_lookup_key = ?", new String[]{lookupKey});
                        values = new ContentValues();
                        values.put("identification", lookupKey);
                        values.put("person_id", lookupKey);
                        // Stores the key as a contact-lookup-key identification.
                        // addPeopleToContacts later reads this identification to find the device
                        // contact.
                        values.put("provider", FotobounceContract.Identifications.Providers.CONTACT_LOOKUP_KEY.getValue());
                        db.insertWithOnConflict("identifications", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    c.moveToNext();
                }
                // Get lookup key emails
                if (!lookupKeys.isEmpty()) {
                    // Builds one placeholder per key. For example, three keys give "lookup IN
                    // (?,?,?)" with the keys bound in the same order.
                    String[] selectionArgs = lookupKeys.toArray(new String[0]);
                    String[] placeholders = new String[selectionArgs.length];
                    Arrays.fill(placeholders, "?");
                    // The helper keeps no Context of its own, so the application context is used
                    // to reach the contacts provider.
                    ContentResolver contentResolver = FotobounceApplication.getAppContext().getContentResolver();
                    // The migration cursor is closed before the variable is reused for the email
                    // query. The final close in the try at the end of the method then acts on the
                    // email cursor.
                    c.close();
                    c = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[]{
                                    ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                                    ContactsContract.CommonDataKinds.Email.DATA
                            },
                            ContactsContract.CommonDataKinds.Email.LOOKUP_KEY + " IN (" + TextUtils.join(",", placeholders) + ")",
                            selectionArgs,
                            null
                    );
                    if (c != null && c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            ContentValues identification = new ContentValues();
                            // Each email row becomes an EMAIL identification for the person whose
                            // id equals that contact's lookup key. Column 0 is the lookup key and
                            // column 1 is the address.
                            identification.put("identification", c.getString(1));
                            identification.put("person_id", c.getString(0));
                            identification.put("provider", FotobounceContract.Identifications.Providers.EMAIL.getValue());
                            db.insertWithOnConflict("identifications", null, identification, SQLiteDatabase.CONFLICT_IGNORE);
                            c.moveToNext();
                        }
                    }
                }
            }
            // Recreate the faces table
            db.execSQL("ALTER TABLE faces RENAME TO faces_old");
            // Columns are removed by rename, create, copy and drop. The new layout leaves out
            // contact_lookup_key, contact_name and facebook_id and adds a foreign key to people.
            // Any column not listed here does not survive the rebuild.
            db.execSQL("CREATE TABLE faces (" +
                    "face_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "bitmap_checksum TEXT, " +
                    "face_uri TEXT, " +
                    "tag_top INTEGER, " +
                    "tag_right INTEGER, " +
                    "tag_bottom INTEGER, " +
                    "tag_left INTEGER, " +
                    "det_rec_face_id INTEGER, " +
                    "left_eye_x REAL, " +
                    "left_eye_y REAL, " +
                    "right_eye_x REAL, " +
                    "right_eye_y REAL, " +
                    "person_id TEXT, " +
                    "previous_person_id TEXT, " +
                    "FOREIGN KEY (person_id) REFERENCES " +
                    "people(person_id)" +
                    ")"
            );
            db.execSQL("CREATE INDEX IF NOT EXISTS image_checksum_idx ON faces (bitmap_checksum)");
            db.execSQL("CREATE INDEX IF NOT EXISTS previous_person_id_idx ON faces (previous_person_id)");
            // The same list is used on both sides of INSERT ... SELECT, so values line up by
            // position. face_id is copied, so face ids are kept. previous_person_id is not in the
            // list, so it starts out NULL in every copied row.
            String colums = "face_id, " +
                    "bitmap_checksum, " +
                    "face_uri, " +
                    "tag_top, " +
                    "tag_right, " +
                    "tag_bottom, " +
                    "tag_left, " +
                    "det_rec_face_id," +
                    "left_eye_x," +
                    "left_eye_y," +
                    "right_eye_x," +
                    "right_eye_y," +
                    "person_id";
            db.execSQL("INSERT INTO faces (" + colums + ") SELECT " + colums + " FROM faces_old");
            db.execSQL("DROP TABLE faces_old");
        }
        // c may be the probe cursor, the migration cursor or the email cursor, depending on which
        // branches ran. Any exception thrown while closing is ignored.
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    private void addFacebookFriendsCache(SQLiteDatabase db) {
        // The table is dropped and recreated on every run, so any cached friends are discarded.
        // _id is a local row key; id holds the friend identifier as text.
        String table = "facebook_friends_cache";
        db.execSQL("DROP TABLE IF EXISTS " + table);
        db.execSQL("CREATE TABLE " + table + " ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "id TEXT, " +
                "name TEXT, " +
                "picture TEXT)"
        );
        // The id and name indexes support looking up a friend by either value.
        db.execSQL("CREATE INDEX IF NOT EXISTS friend_id_idx " +
                "ON " + table + " (" +
                "id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS friend_name_idx " +
                "ON " + table + " (" +
                "name)");
    }

    private void addFacebookFriendFts(SQLiteDatabase db) {
        String table = "facebook_friend_names_fts";
        db.execSQL("DROP TABLE IF EXISTS " + table);
        // An fts3 virtual table holds one row for each space-separated part of a name. For
        // example, name "Ann Lee" with id "42" gives two rows, ("Ann","42") and ("Lee","42"), so a
        // match on either word finds the friend.
        db.execSQL("CREATE VIRTUAL TABLE " + table + " USING fts3 (" +
                "name, " +
                "id)"
        );
        Cursor c = db.query("facebook_friends_cache", new String[]{
                "name",
                "id"
                }, null,null,null,null,null);
        if (c.moveToFirst()) {
            int nameIndex = c.getColumnIndex("name");
            int idIndex = c.getColumnIndex("id");
            while (!c.isAfterLast()) {
                String[] nameParts = TextUtils.split(c.getString(nameIndex), " ");
                String id = c.getString(idIndex);
                for (String namePart : nameParts) {
                    ContentValues values = new ContentValues();
                    values.put("name", namePart);
                    values.put("id", id);
                    // fts3 tables declare no unique constraint, so CONFLICT_IGNORE here does not
                    // remove duplicate name parts.
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                c.moveToNext();
            }
        }
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    private void addUploadProgress(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM uploads LIMIT 1", null);
        // Adds a REAL progress column to uploads. Its value range is set by the code that writes
        // it.
        if (c.getColumnIndex("progress") == -1) {
            db.execSQL("ALTER TABLE uploads ADD COLUMN progress REAL");
        }
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    private void addPeopleFts(SQLiteDatabase db) {
        String table = "people_names_fts";
        db.execSQL("DROP TABLE IF EXISTS " + table);
        // Rebuilt from scratch on every run, with the same tokenizing as the friends index. Here
        // id holds people.person_id, so a search on a first or last name returns the person id.
        db.execSQL("CREATE VIRTUAL TABLE " + table + " USING fts3 (" +
                "name, " +
                "id)"
        );
        Cursor c = db.query("people", new String[]{
                "name",
                "person_id"
        }, null,null,null,null,null);
        if (c.moveToFirst()) {
            int nameIndex = c.getColumnIndex("name");
            int idIndex = c.getColumnIndex("person_id");
            while (!c.isAfterLast()) {
                String[] nameParts = TextUtils.split(c.getString(nameIndex), " ");
                String id = c.getString(idIndex);
                for (String namePart : nameParts) {
                    ContentValues values = new ContentValues();
                    values.put("name", namePart);
                    values.put("id", id);
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                c.moveToNext();
            }
        }
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    private void addFaceDates(SQLiteDatabase db) {
        // The three date columns are probed and filled independently. The third block runs after
        // the first two, so for tagged faces on reviewed images its copied values replace the
        // current-time values set just before.
        Cursor c = db.rawQuery("SELECT * FROM faces LIMIT 1", null);
        if (c.getColumnIndex("face_date_added") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN face_date_added INTEGER");
            ContentValues values = new ContentValues();
            // Every existing face gets the migration time in epoch milliseconds as its added date.
            values.put("face_date_added", System.currentTimeMillis());
            db.update("faces", values, null, null);
        }
        if (c.getColumnIndex("face_date_tagged") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN face_date_tagged INTEGER");
            ContentValues values = new ContentValues();
            values.put("face_date_tagged", System.currentTimeMillis());
            // Only faces already assigned to a person count as tagged and get the migration time.
            db.update("faces", values, "person_id IS NOT NULL", null);
        }
        if (c.getColumnIndex("face_date_reviewed") == -1) {
            db.execSQL("ALTER TABLE faces ADD COLUMN face_date_reviewed INTEGER");
            // This takes one row per image checksum among reviewed images, grouped by
            // bitmap_checksum. It copies the image's reviewed time into face_date_reviewed,
            // date_processed into face_date_tagged, and date_processing_started into
            // face_date_added, for the tagged faces of that image.
            Cursor reviews = db.query("images",
                    new String[]{
                            "bitmap_checksum",
                            "reviewed",
                            "date_processed",
                            "date_processing_started"
                    },
                    "reviewed IS NOT NULL",
                    null,
                    "bitmap_checksum",
                    null,
                    null);
            if (reviews.moveToFirst()) {
                while (!reviews.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    values.put("face_date_reviewed", reviews.getLong(1));
                    values.put("face_date_tagged", reviews.getLong(2));
                    values.put("face_date_added", reviews.getLong(3));
                    db.update("faces", values, "person_id IS NOT NULL AND bitmap_checksum = ?", new String[]{reviews.getString(0)});
                    reviews.moveToNext();
                }
            }
            reviews.close();
        }
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    @SuppressLint("InlinedApi")
    private void addPeopleToContacts(SQLiteDatabase db) {
        Context context = FotobounceApplication.getAppContext();
        Cursor c = db.rawQuery("SELECT * FROM faces LIMIT 1", null);
        // Like the other steps, the contact sync below runs once: when it adds the contact_id
        // column, for each person returned by the app's own People provider.
        boolean addContacts = c.getColumnIndex("contact_id") == -1;
        if (addContacts) {
            db.execSQL("ALTER TABLE faces ADD COLUMN contact_id INTEGER");
            db.execSQL("ALTER TABLE faces ADD COLUMN previous_contact_id INTEGER");
        }
        // The probe cursor is closed before the early return, so the no-op path leaves no cursor
        // open.
        c.close();
        if (!addContacts) {
            return;
        }
        c = context.getContentResolver().query(FotobounceContract.People.getUri(), FotobounceContract.People.getAllColumns(), null, null, null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Contact person = Contact.fromCursor(c);
                // Lookup person via find contact by lookup key or lookup by stored identification or lookup by name
                Long contactId = null;
                Long personContactId = null;
                try {
                    // The person id is tried first as a contact lookup key. Any exception from the
                    // lookup, such as one caused by an id that is not a valid key, leaves
                    // contactId null and falls through to the next method.
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, person.getId());
                    Cursor contactLookupCursor = context.getContentResolver().query(lookupUri, new String[]{
                            ContactsContract.Contacts._ID
                    }, null, null, null);
                    if (contactLookupCursor.moveToFirst()) {
                        contactId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    }
                    contactLookupCursor.close();
                } catch (Exception e) {

                }
                if (contactId == null) {
                    // Search for a stored identification
                    Cursor idCursor = context.getContentResolver().query(FotobounceContract.Identifications.getUri(), FotobounceContract.Identifications.getAllColumns(), "person_id=? AND provider=?", new String[]{person.getId(), FotobounceContract.Identifications.Providers.CONTACT_LOOKUP_KEY.getValue()}, null);
                    if (idCursor.moveToFirst()) {
                        try {
                            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, idCursor.getString(idCursor.getColumnIndex("identification")));
                            Cursor contactLookupCursor = context.getContentResolver().query(lookupUri, new String[]{
                                    ContactsContract.Contacts._ID
                            }, null, null, null);
                            if (contactLookupCursor.moveToFirst()) {
                                contactId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndex(ContactsContract.Contacts._ID));
                            }
                            contactLookupCursor.close();
                        } catch (Exception e) {

                        }
                    }
                    idCursor.close();
                }
                if (contactId == null) {
                    // The last fallback needs an exact DISPLAY_NAME match, and the first matching
                    // contact wins.
                    Cursor contactLookupCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{
                            ContactsContract.Contacts._ID
                    }, ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{person.getName()}, null);
                    if (contactLookupCursor.moveToFirst()) {
                        contactId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    }
                    contactLookupCursor.close();
                }
                // Lookup default raw contact Id
                if (contactId != null) {
                    // The raw-contact query is limited to the app's own account. personContactId
                    // is set when this contact already has a raw contact in that account.
                    Uri contactsContentUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
                            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name)
                            .build();
                    Cursor rawContactIdCursor = context.getContentResolver().query(contactsContentUri, new String[]{
                            ContactsContract.RawContacts._ID
                    }, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
                    if (rawContactIdCursor.moveToFirst()) {
                        personContactId = rawContactIdCursor.getLong(rawContactIdCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    }
                    rawContactIdCursor.close();
                }
                List<ContentProviderOperation> contactsOps = new ArrayList<>();
                // Operation 0 inserts a new raw contact in the app's account. The name row that
                // follows uses a back reference to 0, so it attaches to that new raw contact once
                // the batch runs.
                ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name);
                contactsOps.add(op.build());
                op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, person.getName());
                if (contactId != null) {
                    Cursor contactCursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
                            ContactsContract.RawContacts._ID
                    }, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
                    // When the matched contact has any raw contact, the name insert is queued
                    // here. The pending operation then becomes an aggregation exception that keeps
                    // the new raw contact (back reference 0) together with the first raw contact
                    // found, in any account. That raw contact's id replaces the one from the
                    // account-limited query. The aggregation update is flagged as coming from a
                    // sync adapter.
                    if (contactCursor.moveToFirst()) {
                        contactsOps.add(op.build());
                        personContactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                        op = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                                .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0)
                                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, personContactId)
                                .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                    }
                    contactCursor.close();
                }
                // The final pending operation is appended with yield allowed. That operation is
                // either the name insert, when no existing raw contact was found, or the
                // aggregation exception.
                op.withYieldAllowed(true);
                contactsOps.add(op.build());
                try {
                    ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) contactsOps);
                    // When no existing raw contact was chosen, results[0], the new raw contact's
                    // URI, supplies the id. Example: a result URI ending in /raw_contacts/57 gives
                    // 57.
                    if (personContactId == null && results != null && results.length > 0) {
                        ContentProviderResult result = results[0];
                        personContactId = ContentUris.parseId(result.uri);
                    }
                } catch (Exception e) {

                }
                // Every face of this person gets the chosen raw contact id. previous_contact_id is
                // left NULL.
                if (personContactId != null) {
                    ContentValues values = new ContentValues();
                    values.put("contact_id", personContactId);
                    db.update("faces", values, "person_id=?", new String[]{person.getId()});
                }
                c.moveToNext();
            }
        }
        c.close();
    }

    private void addUploadResult(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM uploads LIMIT 1", null);
        // Uploads that already have date_finished are marked as succeeded. Unfinished ones keep a
        // NULL result.
        if (c.getColumnIndex("result") == -1) {
            db.execSQL("ALTER TABLE uploads ADD COLUMN result INTEGER");
            ContentValues values = new ContentValues();
            values.put("result", FotobounceContract.Uploads.Result.SUCCESS.getInt());
            db.update("uploads",
                    values,
                    "date_finished IS NOT NULL",
                    null
            );
        }
        c.close();
    }

    private void addUploadExtra(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM uploads LIMIT 1", null);
        // Adds a free-form TEXT column to uploads; no existing rows are backfilled.
        if (c.getColumnIndex("extra") == -1) {
            db.execSQL("ALTER TABLE uploads ADD COLUMN extra TEXT");
        }
        c.close();
    }

}
