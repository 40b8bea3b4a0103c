/*
 * Turns an image page's upload request into a pending Facebook upload row, after linking each
 * contact tagged on the image to a cached Facebook friend of the same name. createImageUpload
 * stores the callback and image in fields and clears the account's friend links. It then relinks
 * single matches at once and collects the names with several matches. showPickerDialog resolves
 * those names one dialog at a time before onDone runs. onDone builds the JSON tag payload from the
 * faces and their links, replaces any matching earlier upload row, inserts the new one and reports
 * its id or a failure through the callback. FacebookFriendAdapter shows the friend choices, with
 * pictures loaded in the background.
 */
package com.dalvinex.fototiger.facebook.ui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvinex.fototiger.facebook.R;
import com.dalvinex.fototiger.facebook.service.FacebookUploadService;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Contact;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.FacebookFriend;
import com.dalvinex.fototiger.library.model.FotobounceAccount;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.ui.BaseImagePageFragment;
import com.dalvinex.fototiger.library.ui.BaseImageUploadFragment;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.facebook.AppEventsLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePageFragment extends BaseImagePageFragment {

    /**
     * Callback and image of the request in progress. They are kept in fields because the picker
     * dialogs finish the request later, on the UI thread. onDone reads both and fails the request
     * if either is null.
     */
    private RequestUploadCallback mCallback;
    private Image mImageToUpload;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these means a dialog answered after destruction ends without a callback: onDone
        // and both cancel handlers check mCallback for null.
        mCallback = null;
        mImageToUpload = null;
    }

    @Override
    protected void createImageUpload(Image image, RequestUploadCallback callback) {

        mCallback = callback;
        mImageToUpload = image;

        // Find faces in this image that are tagged with a contact
        Cursor peopleCursor = FotobounceApplication.getAppContext().getContentResolver().query(
                FotobounceContract.FacesWithoutPeople.getUri(),
                FotobounceContract.FacesWithoutPeople.getAllColumns(),
                "faces.bitmap_checksum = ? AND faces.contact_id IS NOT NULL",
                new String[]{
                        image.getBitmapChecksum()
                },
                null);

        // Contacts whose name matches more than one cached friend, each mapped to all of its
        // candidates. The picker resolves these after the loop.
        HashMap<Contact,List<FacebookFriend>> toReconcile = new HashMap<Contact,List<FacebookFriend>>();

        // Used by the delete below. The account query parameters limit it to data rows of this
        // app's account, so each call drops every Facebook friend link of that account, not only
        // the links for this image's faces.
        String selection = ContactsContract.Data.MIMETYPE + "=?";

        // Remove existing Facebook friend links from the account's contacts
        FotobounceApplication.getAppContext().getContentResolver().delete(
                ContactsContract.Data.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name).build(),
                selection,
                new String[]{
                        FotobounceContract.DataKinds.FacebookFriend.CONTENT_ITEM_TYPE
                });

        // One row per face of this image that has a contact, so a contact tagged on several faces
        // is handled once per face.
        if (peopleCursor.moveToFirst()) {
            while (!peopleCursor.isAfterLast()) {
                String contactName = peopleCursor.getString(peopleCursor.getColumnIndex("contact_name"));
                Contact person = new Contact(peopleCursor.getLong(peopleCursor.getColumnIndex("contact_id")), contactName);

                // Exact name match against the friends cache. With no matching row, the face gets
                // no link and goes into neither the map nor the batch.
                Cursor friendsCursor = FotobounceApplication.getAppContext().getContentResolver().query(
                        FotobounceContract.FacebookFriendsCache.getUri(),
                        FotobounceContract.FacebookFriendsCache.getAllColumns(),
                        "facebook_friends_cache.name = ?",
                        new String[] {
                                contactName
                        },
                        null);
                if (friendsCursor.moveToFirst()) {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    FacebookFriend friend = FacebookFriend.fromCursor(friendsCursor);
                    // isLast is true only when exactly one friend matches, and that friend is
                    // linked directly. Otherwise the loop starts again from the still-current
                    // first row, so every candidate, including the one read above, is listed.
                    if (!friendsCursor.isLast()) {
                        // Several friends share the name; let the user pick one
                        List<FacebookFriend> possibleFriends = new ArrayList<FacebookFriend>();
                        while (!friendsCursor.isAfterLast()) {
                            friend = FacebookFriend.fromCursor(friendsCursor);
                            possibleFriends.add(friend);
                            friendsCursor.moveToNext();
                        }
                        toReconcile.put(person, possibleFriends);
                    } else {
                        // Inserted as the sync adapter into the app account. The row has the
                        // Facebook friend mimetype, stores the friend id in DATA1 and belongs to
                        // the person's raw contact. onDone later reads that DATA1 back as the
                        // tag_uid.
                        ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(
                                ContactsContract.Data.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
                                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name)
                                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                                .withValue(ContactsContract.Data.MIMETYPE, FotobounceContract.DataKinds.FacebookFriend.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.Data.DATA1, friend.getId())
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, person.getRawContactId());
                        ops.add(op.build());
                    }
                    if (!ops.isEmpty()) {
                        try {
                            // A failure here is only logged, so onDone later finds no link for
                            // this face.
                            FotobounceApplication.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                }
                friendsCursor.close();
                peopleCursor.moveToNext();
            }
        }
        peopleCursor.close();

        // With no ambiguous names, onDone runs at once on the calling thread. Otherwise it runs
        // after the last dialog is answered.
        if ((toReconcile != null) && (!toReconcile.isEmpty())) {
            showPickerDialog(toReconcile.entrySet().iterator());
        } else {
            onDone();
        }
    }

    /**
     * Shows one dialog for the iterator's next entry, so the caller must pass an iterator with at
     * least one entry. A pick inserts that link, removes the entry and calls this method again for
     * the next one, so the dialogs appear one after another and onDone runs on the UI thread after
     * the last pick. Cancelling, or pressing the negative button, fails the whole request and
     * links no further entries.
     */
    private void showPickerDialog(final Iterator<Map.Entry<Contact, List<FacebookFriend>>> iterator) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because the fragment may have lost
                            // its activity in the meantime; in that case no dialog appears and the
                            // chain stops.
                            if (getActivity() != null) {
                                final Map.Entry<Contact, List<FacebookFriend>> pair = iterator.next();
                                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                final Contact person = pair.getKey();
                                alert.setTitle(String.format(getResources().getString(R.string.which_contact_did_you_mean), person.getName()));
                                final FacebookFriendAdapter friendAdapter = new FacebookFriendAdapter(getActivity(), pair.getValue());
                                alert.setAdapter(
                                        friendAdapter,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which is the row index in the adapter, so it maps
                                                // straight to the chosen candidate.
                                                FacebookFriend friend = friendAdapter.getItem(which);

                                                Uri url = ContactsContract.Data.CONTENT_URI.buildUpon()
                                                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
                                                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name)
                                                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                                                ContentValues values = new ContentValues();
                                                values.put(ContactsContract.Data.MIMETYPE, FotobounceContract.DataKinds.FacebookFriend.CONTENT_ITEM_TYPE);
                                                values.put(ContactsContract.Data.DATA1, friend.getId());
                                                values.put(ContactsContract.Data.RAW_CONTACT_ID, person.getRawContactId());

                                                // A single insert with the same URI and values as
                                                // the batch path in createImageUpload.
                                                FotobounceApplication.getAppContext().getContentResolver().insert(url, values);
                                                // Removing the answered entry keeps the map and the
                                                // iterator in step before hasNext chooses between
                                                // another dialog and onDone.
                                                iterator.remove();
                                                if (iterator.hasNext()) {
                                                    showPickerDialog(iterator);
                                                } else {
                                                    onDone();
                                                }
                                            }

                                        });
                                alert.setNegativeButton(
                                        android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                if (mCallback != null) {
                                                    mCallback.onUploadCreationFailed();
                                                }
                                            }
                                        });
                                alert.setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                if (mCallback != null) {
                                                    mCallback.onUploadCreationFailed();
                                                }
                                            }
                                        });
                                alert.show();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Builds the upload from the tagged faces. For each face with a contact, a linked friend id
     * becomes tag_uid; without a link, the contact name becomes tag_text. Faces with a location
     * also get centre x and y in whole percent. All tags form the payload, and every contact name
     * goes into the extra under names.
     */
    private void onDone() {
        if ((mCallback != null) && (mImageToUpload != null)) {
            Uri fileUri = mImageToUpload.getImageUri();
            String bitmapChecksum = mImageToUpload.getBitmapChecksum();
            ContentResolver contentResolver = FotobounceApplication.getAppContext().getContentResolver();
            JSONArray tags = new JSONArray();
            JSONObject uploadExtra = null;

            try {
                // A FileNotFoundException from this size read, or from any later step of this
                // block, fails the request.
                Point imageSize = BitmapUtility.getBitmapSize(FotobounceApplication.getAppContext(), fileUri);

                Cursor tagsCursor = contentResolver.query(
                        FotobounceContract.FacesWithoutPeople.getUri(),
                        FotobounceContract.FacesWithoutPeople.getAllColumns(),
                        "faces.bitmap_checksum=? AND faces.contact_id IS NOT NULL",
                        new String[]{bitmapChecksum},
                        null);
                if (tagsCursor.moveToFirst()) {
                    JSONArray names = new JSONArray();
                    while (!tagsCursor.isAfterLast()) {
                        JSONObject tag = new JSONObject();
                        Face face = Face.fromCursor(tagsCursor);
                        // Looks up the link stored by createImageUpload or by the picker, matching
                        // RAW_CONTACT_ID against the face's contact id.
                        Cursor contactCursor = contentResolver.query(
                                ContactsContract.Data.CONTENT_URI.buildUpon().
                                        appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type).
                                        appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name).build(),
                                new String[]{
                                        ContactsContract.Data.DATA1
                                },
                                ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.RAW_CONTACT_ID +
                                        "=?",
                                new String[]{
                                        FotobounceContract.DataKinds.FacebookFriend.CONTENT_ITEM_TYPE,
                                        String.valueOf(face.getContactId())
                                },
                                null);
                        try {
                            // Tag position as a percentage of the image size
                            if (face.hasLocation()) {
                                // The integer half-width is added before dividing. For example,
                                // left 100, width 50 (half 25) and image width 400 give
                                // (100+25)/400*100 = 31.25, which is truncated to 31.
                                tag.put("x", (int) (((double) face.getRect().left + face.getRect().width() / 2) / (double) imageSize.x * 100.0));
                                tag.put("y", (int) (((double) face.getRect().top + face.getRect().height() / 2) / (double) imageSize.y * 100.0));
                            }
                            // The name is collected whether or not a link exists.
                            if (face.getContactName() != null) {
                                names.put(face.getContactName());
                            }
                            if (contactCursor.moveToFirst()) {
                                tag.put("tag_uid", contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.DATA1)));
                                tags.put(tag);
                            } else {
                                // A face with neither a link nor a name adds no tag.
                                if (face.getContactName() != null) {
                                    tag.put("tag_text", face.getContactName());
                                    tags.put(tag);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        contactCursor.close();
                        tagsCursor.moveToNext();
                    }

                    try {
                        if (names.length() > 0) {
                            uploadExtra = new JSONObject();
                            uploadExtra.put("names", names);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uploadExtra = null;
                    }
                }
                tagsCursor.close();
            } catch (FileNotFoundException e) {
                mCallback.onUploadCreationFailed();
                return;
            }

            // The same bytes feed both the checksum and the stored payload.
            byte[] tagBytes = tags.toString().getBytes();

            Checksum checksum = new CRC32();
            checksum.update(tagBytes, 0, tagBytes.length);
            // Gives lowercase hex without leading zeros, so a CRC of 0x0000ABCD becomes abcd. The
            // same tag JSON always gives the same checksum.
            String tagsChecksum = Long.toHexString(checksum.getValue());

            // Deletes any earlier Facebook upload row for this image with identical tags, so the
            // insert below replaces it instead of adding a second row.
            contentResolver.delete(
                    FotobounceContract.Uploads.getUri(),
                    "bitmap_checksum=? AND checksum=? AND type=?",
                    new String[]{
                            bitmapChecksum,
                            tagsChecksum,
                            FotobounceContract.Uploads.Type.FACEBOOK.toString()
                    });


            Upload upload = new Upload(FotobounceContract.Uploads.Type.FACEBOOK.toString(), tagsChecksum, bitmapChecksum);
            upload.markPending();
            upload.setPayload(tagBytes);
            if (uploadExtra != null) {
                upload.setExtra(uploadExtra);
            }

            // A null URI means the insert failed, and the request fails.
            Uri uploadUri = FotobounceApplication.insertContent(upload);
            if (uploadUri != null) {
                if (getActivity() != null) {
                    Bundle parameters = new Bundle();
                    // tags holds only faces that produced a tag, so fb_num_items can be lower than
                    // the number of tagged faces.
                    if (tags != null && tags.length() > 0) {
                        parameters.putString("fb_content_type","photo with faces");
                        parameters.putInt("fb_num_items", tags.length());
                    } else {
                        parameters.putString("fb_content_type","photo without faces");
                    }
                    parameters.putString("fb_content_id", upload.getBitmapChecksum());
                    AppEventsLogger.newLogger(getActivity()).logEvent("Upload", parameters);
                }
                // Reports the new row id, parsed from the last path segment of the returned URI.
                mCallback.onUploadCreated(ContentUris.parseId(uploadUri));
            } else {
                mCallback.onUploadCreationFailed();
            }
        } else {
            // Reached when the callback or the image has been cleared, for example after
            // onDestroy.
            if (mCallback != null) {
                mCallback.onUploadCreationFailed();
            }
        }
    }

    @Override
    protected Class<? extends BaseImageUploadFragment> getImageUploadFragmentClass() {
        return ImageUploadFragment.class;
    }

    @Override
    protected Intent createUploadServiceIntent() {
        return new Intent(getActivity(), FacebookUploadService.class);
    }

    /**
     * List adapter for the picker. Each row shows the friend's name with a 64x64 placeholder face
     * on its left, which is replaced once the friend's picture has downloaded.
     */
    static public class FacebookFriendAdapter extends ArrayAdapter<FacebookFriend> {

        public FacebookFriendAdapter(Context context, List<FacebookFriend> friends) {
            super(context, android.R.layout.simple_list_item_1, friends);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses simple_list_item_1, and its text1 is set again
            // below.
            View view = super.getView(position, convertView, parent);

            FacebookFriend friend = getItem(position);
            Drawable placeholder = getContext().getResources().getDrawable(R.drawable.placeholder_face);
            placeholder.setBounds(new Rect(0, 0, 64, 64));
            final TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(friend.getName());
            textView.setCompoundDrawablePadding(8);
            textView.setCompoundDrawables(placeholder, null, null, null);
            // A recycled row is tagged with its new friend's picture, so a late download for the
            // row's earlier friend is not shown.
            final String picture = friend.getPicture();
            textView.setTag(picture);

            // Load the friend's picture in the background and replace the placeholder
            new AsyncTask<String, Void, Drawable>() {

                // Runs off the UI thread. Any URL or network error is logged and returns null,
                // which leaves the placeholder in place. Each getView call, including every rebind
                // of a recycled row, starts its own download.
                @Override
                protected Drawable doInBackground(String... params) {
                    Drawable drawable = null;
                    try {
                        URL imageUrl = new URL(params[0]);
                        InputStream inputStream = imageUrl.openConnection().getInputStream();
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        drawable = new BitmapDrawable(FotobounceApplication.getAppContext().getResources(), bitmap);
                        // Uses the same 64x64 bounds as the placeholder, so the row keeps its size
                        // when the picture appears.
                        drawable.setBounds(new Rect(0,0,64,64));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return drawable;
                }

                @Override
                protected void onPostExecute(Drawable drawable) {
                    if (drawable != null && picture.equals(textView.getTag())) {
                        textView.setCompoundDrawables(drawable, null, null, null);
                    }
                }

            }.execute(picture);

            return view;
        }

    }
}
