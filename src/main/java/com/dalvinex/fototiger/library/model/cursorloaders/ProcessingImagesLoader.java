/*
 * Selects images whose processing has started but that have no processed date yet.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class ProcessingImagesLoader extends ImagesLoader {

	public ProcessingImagesLoader() {
		setSelection("images.date_processed IS NULL AND images.date_processing_started IS NOT NULL");
	}
}
