/*
 * Narrows the inherited faces query to faces whose bitmap_checksum equals the given checksum.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class PhotoFacesLoader extends FacesLoader {

    public PhotoFacesLoader(String bitmapChecksum) {
        super();
        setSelection("faces.bitmap_checksum = ?");
        setSelectionArgs(new String[]{bitmapChecksum});
    }
}
