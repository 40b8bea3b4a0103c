/*
 * Finds one bitmap's faces that have a det_rec_face_id or belong to a processed image, reading the
 * faces-without-people URI and columns.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class ProcessedImageFacesLoader extends FacesLoader {

    public ProcessedImageFacesLoader(String bitmapChecksum) {
        super();
        setUri(FotobounceContract.FacesWithoutPeople.getUri());
        setProjection(FotobounceContract.FacesWithoutPeople.getAllColumns());
        // The parentheses make the OR apply before the AND, so the checksum test covers both
        // branches.
        setSelection("(faces.det_rec_face_id IS NOT NULL OR " +
                "images.date_processed IS NOT NULL) AND " +
                "faces.bitmap_checksum = ?");
        setSelectionArgs(new String[]{bitmapChecksum});
    }
}
