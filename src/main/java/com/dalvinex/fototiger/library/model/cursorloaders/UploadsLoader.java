/*
 * Base uploads query with all upload columns, built on the application context; subclasses narrow
 * it by selection or by URI.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class UploadsLoader extends CursorLoader {

    public UploadsLoader() {
        super(FotobounceApplication.getAppContext());
        setUri(FotobounceContract.Uploads.getUri());
        setProjection(FotobounceContract.Uploads.getAllColumns());
        // rowid DESC puts the highest rowid first.
        setSortOrder("rowid DESC");
    }
}
