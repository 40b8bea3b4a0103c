/*
 * Loads the people-with-uploads URI, keeping only faces linked to a contact whose upload of the
 * FACEBOOK type has a finish date. The projection comes from the faces-without-people contract,
 * not the people-with-uploads one.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class PeopleWithFinishedFacebookUploadsLoader extends CursorLoader {

    public PeopleWithFinishedFacebookUploadsLoader() {
        super(FotobounceApplication.getAppContext());
        setProjection(FotobounceContract.FacesWithoutPeople.getAllColumns());
        setUri(FotobounceContract.PeopleWithUploads.getUri());
        setSelection(
                "uploads.date_finished IS NOT NULL AND " +
                "uploads.type=? AND " +
                "faces.contact_id IS NOT NULL"
        );
        // The single ? in the selection binds to the enum constant's toString() value.
        setSelectionArgs(new String[]{FotobounceContract.Uploads.Type.FACEBOOK.toString()});
    }

}
