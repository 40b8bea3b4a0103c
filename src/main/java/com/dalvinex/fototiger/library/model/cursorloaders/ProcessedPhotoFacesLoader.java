/*
 * Uses the same processed-or-det_rec_face_id filter on one bitmap's faces as
 * ProcessedImageFacesLoader, but keeps the inherited faces URI and projection.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class ProcessedPhotoFacesLoader extends FacesLoader {

    public ProcessedPhotoFacesLoader(String bitmapChecksum) {
        super();
        setSelection("(faces.det_rec_face_id IS NOT NULL OR " +
                "images.date_processed IS NOT NULL) AND " +
                "faces.bitmap_checksum = ?");
        setSelectionArgs(new String[]{bitmapChecksum});
    }
}
