/*
 * Stand-in for Android's Contacts provider (authority com.android.contacts), which Robolectric
 * does not have. SQLite backed, with the URIs, columns and operations the app uses: raw contacts
 * with their account and deleted flag, their data rows, one contact per raw contact with a lookup
 * key and the display name of its structured name, the filter URI, groups, and aggregation
 * exceptions (recorded). Account query parameters limit raw contacts and data to that account;
 * a delete by a sync adapter removes raw contacts, any other marks them deleted. applyBatch and
 * its back references are the framework's. DeviceHost registers it.
 */
package com.dalvinex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, RAW_CONTACT_ENTITY = 3, DATA = 4, DATA_ID = 5,
            CONTACTS = 6, CONTACT_LOOKUP = 7, CONTACT_FILTER = 8, GROUPS = 9, AGGREGATION_EXCEPTIONS = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(a, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACT_ENTITY);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/filter", CONTACT_FILTER);
        MATCHER.addURI(a, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "host_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder data = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT UNIQUE)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0" + data + ")");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                        + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
                // Here display_name comes only from a structured name row, while Android's
                // Contacts provider falls back to nickname, email or phone when there is none;
                // photo_thumb_uri is always NULL here, whereas Android gives a thumbnail URI for
                // contacts with a photo.
                db.execSQL("CREATE VIEW view_contacts AS SELECT contacts._id AS _id, lookup, (SELECT data1 FROM data"
                        + " JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE contact_id = contacts._id AND deleted = 0"
                        + " AND mimetype = '" + NAME + "' ORDER BY data._id LIMIT 1) AS display_name, NULL AS photo_thumb_uri"
                        + " FROM contacts WHERE EXISTS (SELECT 1 FROM raw_contacts WHERE contact_id = contacts._id AND deleted = 0)");
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT raw_contacts.*, lookup FROM raw_contacts"
                        + " JOIN contacts ON contacts._id = contact_id");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, account_name, account_type, view_contacts.lookup AS lookup,"
                        + " display_name, photo_thumb_uri FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id"
                        + " JOIN view_contacts ON view_contacts._id = contact_id WHERE deleted = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection, limited to the URI's account if it names one. */
    private static String inAccount(Uri uri, String selection, List<String> args) {
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if (name == null || type == null) {
            return selection;
        }
        args.add(0, type);
        args.add(0, name);
        return "account_name = ? AND account_type = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static List<String> list(String[] args) {
        return args == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(args));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = list(selectionArgs);
        String table;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                table = "view_raw_contacts";
                selection = inAccount(uri, selection, args);
                break;
            case RAW_CONTACT:
                table = "view_raw_contacts";
                selection = where("_id = " + ContentUris.parseId(uri), inAccount(uri, selection, args));
                break;
            case RAW_CONTACT_ENTITY:
                table = "view_data";
                selection = where("raw_contact_id = " + Long.parseLong(uri.getPathSegments().get(1)), selection);
                break;
            case DATA:
                table = "view_data";
                selection = inAccount(uri, selection, args);
                break;
            case DATA_ID:
                table = "view_data";
                selection = where("_id = " + ContentUris.parseId(uri), selection);
                break;
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACT_LOOKUP:
                table = "view_contacts";
                args.add(0, uri.getPathSegments().get(2));
                selection = where("lookup = ?", selection);
                break;
            case CONTACT_FILTER:
                table = "view_contacts";
                String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                // Names whose first word, or any later word, starts with the filter
                args.add(0, "% " + filter + "%");
                args.add(0, filter + "%");
                selection = where("(display_name LIKE ? OR display_name LIKE ?)", selection);
                break;
            case GROUPS:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private static String where(String condition, String selection) {
        return selection == null ? condition : condition + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri inserted;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                // The lookup key is random text, and a new raw contact is never joined to an
                // existing contact, unlike Android, whose aggregator can merge it into one.
                contact.put("lookup", UUID.randomUUID().toString().substring(0, 13));
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", db.insertOrThrow("contacts", null, contact));
                inserted = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, raw));
                break;
            }
            case DATA:
                if (!values.containsKey("raw_contact_id") || !values.containsKey("mimetype")) {
                    throw new IllegalArgumentException("A data row needs raw_contact_id and mimetype");
                }
                inserted = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
                break;
            case GROUPS:
                inserted = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return inserted;
    }

    /** Only aggregation exceptions are updated by the app: each is recorded. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != AGGREGATION_EXCEPTIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The exception is stored as a new row, even for a pair already recorded, and contacts are
        // neither joined nor split, unlike Android, which re-aggregates the two raw contacts; the
        // result is always 1.
        mHelper.getWritableDatabase().insertOrThrow("aggregation_exceptions", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        List<String> args = list(selectionArgs);
        boolean syncAdapter = "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
        int count;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                String inAccount = inAccount(uri, selection, args);
                String rows = "_id IN (SELECT _id FROM raw_contacts" + (inAccount == null ? "" : " WHERE " + inAccount) + ")";
                String[] rowArgs = args.toArray(new String[0]);
                if (syncAdapter) {
                    db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + rows + ")", rowArgs);
                    count = db.delete("raw_contacts", rows, rowArgs);
                    db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
                } else {
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    count = db.update("raw_contacts", deleted, rows, rowArgs);
                }
                break;
            }
            case DATA: {
                String inAccount = inAccount(uri, selection, args);
                count = db.delete("data", "_id IN (SELECT _id FROM view_data" + (inAccount == null ? "" : " WHERE " + inAccount) + ")", args.toArray(new String[0]));
                break;
            }
            case GROUPS:
                if (syncAdapter) {
                    count = db.delete("groups", selection, selectionArgs);
                } else {
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    count = db.update("groups", deleted, selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub has no MIME types and gives null for every URI, whereas Android's Contacts
        // provider returns a directory or item type.
        return null;
    }
}
