/*
 * Face-tagging screen backed by Facebook friend data. The activity hands its base class a fragment
 * class. That fragment supplies a friends loader, an image-list adapter and a busy flag, and it
 * maps a chosen row or the typed filter text to a raw contact id in the app's own account. When no
 * contact with that display name exists, it inserts one through the app's content provider and
 * returns the new id. The adapter reads "name" or "display_name" for text and "picture" or
 * "photo_thumb_uri" for the image.
 */
package com.dalvinex.fototiger.facebook.ui;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Menu;

import com.dalvinex.fototiger.facebook.R;
import com.dalvinex.fototiger.facebook.service.FacebookDownloadService;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.FotobounceAccount;
import com.dalvinex.fototiger.library.model.cursorloaders.FacebookFriendsLoader;
import com.dalvinex.fototiger.library.ui.BaseFaceFragment;
import com.dalvinex.fototiger.library.ui.BaseFaceTagging;

public class FaceTagging extends BaseFaceTagging {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items and does not call the base implementation.
		return true;
	}

	@Override
	protected Class<? extends BaseFaceFragment> getFaceFragmentClass() {
		return FaceFragment.class;
	}

	public static class FaceFragment extends BaseFaceFragment {

	    @Override 
	    protected boolean isContactListBeingUpdated() {
	        // The base fragment treats the contact list as still updating while the Facebook
	        // download service is running.
	        return FacebookDownloadService.isDownloading();
	    }

	    @Override
	    protected CursorAdapter createContactsAdapter() {
	        return new FacebookFriendAdapter();
	    }

	    @Override
	    protected Long getContactIdFromCursor(Cursor c, long contactId) {
	        // The name comes from the row only when contactId is not negative and a name column
	        // exists; otherwise the current filter text is used. For example, contactId -1 with
	        // filter "Ann" looks up or creates "Ann".
	        int nameColumn = c.getColumnIndex("name");
	        int displayNameColumn = c.getColumnIndex("display_name");
	        String name = mFilterString; 
	        if (nameColumn > -1 && contactId > -1) {
	            name = c.getString(nameColumn);
	        }
	        else if (displayNameColumn > -1 && contactId > -1) {
	            name = c.getString(displayNameColumn);
	        }
	        Long rawContactId = null;
	        if (name != null && getActivity() != null) {
	            // Searches contact data rows of the app's account type and name whose
	            // structured-name display name equals the chosen name exactly.
	            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name).build(), 
	                    new String[] {ContactsContract.Data.RAW_CONTACT_ID}, 
	                    ContactsContract.CommonDataKinds.StructuredName.MIMETYPE+"=? AND "+ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME+"=?", 
	                    new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,name},
	                    null);
	            if (cursor.moveToFirst()) {
	                // When several raw contacts share the name, the first row returned decides the
	                // id.
	                rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
	            }
	            else {
	                ContentValues values = new ContentValues();
	                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
	                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
	                // The new contact is inserted through the app's own contract URI rather than
	                // the system contacts URI. parseId reads the id from the last segment of the
	                // returned URI.
	                Uri insertUri = FotobounceApplication.getAppContext().getContentResolver().insert(FotobounceContract.Contacts.getUri(), values);
	                rawContactId = ContentUris.parseId(insertUri);
	            }
	            cursor.close();
	        }                     
	        // Null when there is no name or the fragment is no longer attached to an activity.
	        return rawContactId;
	        
	    }

	    @Override
	    protected Loader<Cursor> createContactsLoader() {
	        // A non-null filter narrows the friends loader; otherwise all friends are loaded.
	        if (mFilterString != null) {
	            return new FacebookFriendsLoader(mFilterString);
	        }
	        else {
	            return new FacebookFriendsLoader();
	        }
	    }
	}

	public static class FacebookFriendAdapter extends com.dalvinex.fototiger.library.ui.CursorImageListAdapter {

		public FacebookFriendAdapter() {
			super(FotobounceApplication.getAppContext());
		}


		@Override
		protected String getTextFromCursor(Cursor cursor) {
			// Rows with neither column show an empty label rather than null.
			String text = "";
			int nameColumn = cursor.getColumnIndex("name");
	        if (nameColumn == -1) {
	            //Fall back to the display name column
	            nameColumn = cursor.getColumnIndex("display_name");
	        }
	        if (nameColumn > -1) {
	            text = cursor.getString(nameColumn);
	        }
	        return text;
		}

		@SuppressLint("InlinedApi")
		@Override
		protected String getImageUriFromCursor(Cursor cursor) {
			String imageUri = null;
			int picColumn = cursor.getColumnIndex("picture");
	        if (picColumn == -1) {
	            //Fall back to the photo thumbnail column
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                picColumn = cursor.getColumnIndex("photo_thumb_uri");
	            }
	        }
	        if (picColumn > -1) {
	            imageUri = cursor.getString(picColumn);
	        }
	        return imageUri;
		}
		
		@Override
		protected Bitmap getPlaceholderBitmap() {
			// Decodes the resource anew on every call, once per image cache miss.
			return BitmapFactory.decodeResource(FotobounceApplication.getAppContext().getResources(),R.drawable.placeholder_face);
		}


	}

}
