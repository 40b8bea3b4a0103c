/*
 * Selects images that have neither started nor finished processing, with both dates still null.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class UnprocessedImagesLoader extends ImagesLoader {

	public UnprocessedImagesLoader() {
		setSelection("images.date_processed IS NULL AND images.date_processing_started IS NULL");
	}
}
