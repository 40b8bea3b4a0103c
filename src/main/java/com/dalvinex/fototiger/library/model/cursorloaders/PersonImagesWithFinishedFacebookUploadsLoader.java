/*
 * Lists images holding a face of the given contact with a finished FACEBOOK-type upload, newest
 * finish first, read from the images-with-uploads URI instead of the inherited one.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class PersonImagesWithFinishedFacebookUploadsLoader extends ImagesLoader {

    public PersonImagesWithFinishedFacebookUploadsLoader(long contactId) {
        setUri(FotobounceContract.ImagesWithUploads.getUri());
        setSelection(
                "uploads.date_finished IS NOT NULL AND " +
                        "faces.contact_id = ? AND " +
                        "uploads.type =?");
        // Arguments bind in order: the contact id first, then the upload type.
        setSelectionArgs(new String[]{String.valueOf(contactId), FotobounceContract.Uploads.Type.FACEBOOK.toString()});
        setSortOrder("uploads.date_finished DESC");
    }
}
