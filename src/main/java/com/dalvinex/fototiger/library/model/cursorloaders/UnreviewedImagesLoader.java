/*
 * Narrows the inherited images query to images with no reviewed value.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class UnreviewedImagesLoader extends ImagesLoader {

    public UnreviewedImagesLoader() {
        setSelection("images.reviewed IS NULL");
    }
}
