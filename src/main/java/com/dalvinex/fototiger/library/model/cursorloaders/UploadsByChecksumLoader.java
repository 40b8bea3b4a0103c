/*
 * Narrows the inherited uploads query to rows whose checksum column equals the given value.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class UploadsByChecksumLoader extends UploadsLoader {

    public UploadsByChecksumLoader(String checksum) {
        super();
        setSelection("checksum=?");
        setSelectionArgs(new String[]{checksum});
    }
}
