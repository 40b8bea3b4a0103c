/*
 * Loads a single upload by appending its numeric id to the uploads URI, keeping the inherited
 * projection and sort order.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.net.Uri;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class UploadLoader extends UploadsLoader {

    public UploadLoader(long id) {
        super();
        Uri uri = Uri.withAppendedPath(FotobounceContract.Uploads.getUri(), Long.toString(id));
        setUri(uri);
    }
}
