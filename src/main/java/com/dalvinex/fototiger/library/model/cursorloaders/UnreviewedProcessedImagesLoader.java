/*
 * Narrows the inherited images query to processed images that have no reviewed value yet.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class UnreviewedProcessedImagesLoader extends ImagesLoader {

    public UnreviewedProcessedImagesLoader() {
        setSelection("images.reviewed IS NULL AND images.date_processed IS NOT NULL");
    }
}
