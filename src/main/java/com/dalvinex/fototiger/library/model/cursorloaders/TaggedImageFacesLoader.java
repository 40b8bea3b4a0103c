/*
 * Lists one bitmap's faces that are linked to a contact, reading the faces-without-people URI and
 * columns in place of the inherited faces ones.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class TaggedImageFacesLoader extends FacesLoader {

    public TaggedImageFacesLoader(String bitmapChecksum) {
        super();
        setUri(FotobounceContract.FacesWithoutPeople.getUri());
        setProjection(FotobounceContract.FacesWithoutPeople.getAllColumns());
        setSelection("faces.bitmap_checksum = ? AND faces.contact_id IS NOT NULL");
        setSelectionArgs(new String[]{bitmapChecksum});
    }
}
