/*
 * Narrows the inherited faces query to one bitmap's faces that carry a person_id.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class TaggedPhotoFacesLoader extends FacesLoader {

    public TaggedPhotoFacesLoader(String bitmapChecksum) {
        super();
        setSelection("faces.bitmap_checksum = ? AND faces.person_id IS NOT NULL");
        setSelectionArgs(new String[]{bitmapChecksum});
    }
}
