/*
 * Declares what an object supplies to be written through a content provider: collection and item
 * URIs, column values, a selection with its arguments, and an id update from a returned URI.
 */
package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.net.Uri;

public interface ContentSaveable {
    Uri getContentUri();
    Uri getContentItemUri();
    ContentValues getValues();
    String getSelection();
    String[] getSelectionArgs();
    void updateIdFromUri(Uri uri);
}
