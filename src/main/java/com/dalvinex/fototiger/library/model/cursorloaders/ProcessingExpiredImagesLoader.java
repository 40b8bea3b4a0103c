package com.dalvinex.fototiger.library.model.cursorloaders;

/**
 * Started but unfinished images, further filtered by the current Unix time in seconds.
 */
public class ProcessingExpiredImagesLoader extends ImagesLoader {

	public ProcessingExpiredImagesLoader() {
		setSelection("images.date_processed IS NULL AND images.date_processing_started IS NOT NULL AND strftime('%s','now') > images.date_processing_started - 30");
	}
}
