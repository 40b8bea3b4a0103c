/*
 * Narrows the inherited images query to processed images that contain a face linked to the given
 * contact id.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class PersonImagesLoader extends ImagesLoader {

    public PersonImagesLoader(long contactId) {
        setSelection(
                "images.date_processed IS NOT NULL AND " +
                        "faces.contact_id = ?");
        setSelectionArgs(new String[]{String.valueOf(contactId)});
    }
}
