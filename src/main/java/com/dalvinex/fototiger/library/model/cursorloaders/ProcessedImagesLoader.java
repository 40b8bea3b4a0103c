/*
 * Narrows the inherited images query to images that have a processing date.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class ProcessedImagesLoader extends ImagesLoader {

    public ProcessedImagesLoader() {
        setSelection("images.date_processed IS NOT NULL");
    }
}
