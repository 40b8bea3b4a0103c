/*
 * Narrows the inherited uploads query to rows whose bitmap_checksum equals the given value.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class UploadsByBitmapChecksumLoader extends UploadsLoader {

    public UploadsByBitmapChecksumLoader(String bitmapChecksum) {
        super();
        setSelection("bitmap_checksum=?");
        setSelectionArgs(new String[]{bitmapChecksum});
    }
}
