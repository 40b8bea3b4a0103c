/*
 * Runs the contacts sync for the account. On each sync it reads how many faces are tagged for each
 * contact, then rewrites this account's rows in the contacts data table to match those counts. A
 * single ContactsSyncAdapter is built lazily on the first bind and kept in a static field, so
 * every later bind in the process returns the same adapter's binder. Within a sync, the group
 * lookup runs before the batch is applied, because each membership row it queues needs the group
 * id.
 */
package com.dalvinex.fototiger.facebook.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.dalvinex.fototiger.facebook.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.FotobounceAccount;

import java.util.ArrayList;

public class ContactsSyncAdapterService extends Service {

	/**
	 * One adapter for the whole process, shared by all instances of this service; it stays null
	 * until getSyncAdapter first runs.
	 */
	private static ContactsSyncAdapter sSyncAdapter = null;
	
	private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
		
		public ContactsSyncAdapter(Context context) {
			// Passing true lets the framework auto-initialize, marking the account syncable for
			// this adapter without a separate initialization sync.
			super(context, true);
		}
		
		/**
		 * Returns the id of the contact group with this title under the Fotobounce account,
		 * creating the group when no live one exists. Rows flagged DELETED are purged along the
		 * way, and among live rows the last one read wins. Example: rows id 5 (deleted) and id 7
		 * (live) give a delete of 5 and a result of 7; if every row is deleted, the id of a newly
		 * inserted group is returned.
		 */
		private long getFotobounceContactGroupId(String groupName) {
			Cursor cursor = getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.DELETED}, ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.TITLE + "=?", new String[]{FotobounceAccount.get().type, FotobounceAccount.get().name, groupName}, null);
			long existingGroupId = -1;
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
					int deleted = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups.DELETED));
					if (deleted > 0) {
						// CALLER_IS_SYNCADAPTER makes the provider remove the row for good instead
						// of only flagging it, so the row is not matched again.
						getContext().getContentResolver().delete(ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), ContactsContract.Groups._ID + "=?", new String[]{String.valueOf(groupId)});
					} else {
						existingGroupId = groupId;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			// -1 means no live group was found; the new row's id is parsed from the URI that
			// insert returns.
			if (existingGroupId == -1) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Groups.TITLE, groupName);
				values.put(ContactsContract.Groups.ACCOUNT_TYPE, FotobounceAccount.get().type);
				values.put(ContactsContract.Groups.ACCOUNT_NAME, FotobounceAccount.get().name);
				Uri uri = getContext().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
				return ContentUris.parseId(uri);
			}
			return existingGroupId;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
			
			// Each row is one contact with its count of tagged faces; the two columns are read by
			// index, with the contact id at 0 and the count at 1.
			Cursor cursor = getContext().getContentResolver().query(FotobounceContract.ContactsWithTagCounts.getUri(), 
					new String[]{"faces.contact_id", "COUNT(faces.face_id)"}, 
					null, 
					null, 
					null);
			// When the query returns no rows, no operation is queued, the delete included, so
			// existing rows stay as they were.
			if (cursor.moveToFirst()) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// The account parameters scope the batch's delete and inserts to this sync
				// account, and CALLER_IS_SYNCADAPTER marks the changes as coming from the sync
				// adapter.
				Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
						.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build();
				// Get rid of the old stuff
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(dataUri)
						.withSelection(ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?", new String[]{FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE});
				// The delete goes first in the batch, so the inserts that follow replace the
				// earlier results rather than add to them.
				ops.add(builder.build());
				// Get the appropriate group Id
				long groupId = getFotobounceContactGroupId(FotobounceAccount.getContactGroupName());
				// Loop through contacts
				while (!cursor.isAfterLast()) {
					int taggedImageCount = cursor.getInt(1);
					// The face table's contact id is used directly as RAW_CONTACT_ID in both
					// inserts.
					long contactId = cursor.getLong(0);
					// Insert the group membership
					builder = ContentProviderOperation.newInsert(dataUri)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
							.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
					ops.add(builder.build());
					// Insert the contact details
					builder = ContentProviderOperation.newInsert(dataUri)
							.withValue(ContactsContract.Data.MIMETYPE, FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
							.withValue(ContactsContract.Data.DATA1, taggedImageCount)
							.withValue(ContactsContract.Data.DATA2, getContext().getResources().getString(R.string.app_name))
							.withValue(ContactsContract.Data.DATA3, getContext().getResources().getString(R.string.View_posted_photos));
					// A yield point after each contact's detail row lets the provider commit and
					// release its lock between contacts during a long batch.
					builder = builder.withYieldAllowed(true);
					ops.add(builder.build());
					cursor.moveToNext();
				}
				try {
					// The whole list is applied in one call; a failure is only printed, and
					// syncResult is left untouched.
					getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
			// The cursor is closed on both paths, whether or not rows were found.
			cursor.close();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}
	
	/**
	 * The adapter is created on the first call and reused after that; this method is not
	 * synchronized and relies on onBind being called on the main thread.
	 */
	private ContactsSyncAdapter getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new ContactsSyncAdapter(this);
		}
		return sSyncAdapter;
	}

}
