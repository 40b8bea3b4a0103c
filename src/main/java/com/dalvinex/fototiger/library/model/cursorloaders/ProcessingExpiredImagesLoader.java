package com.dalvinex.fototiger.library.model.cursorloaders;

/**
 * Started but unfinished images whose processing started more than 30 seconds ago. The start is
 * stored in milliseconds, and the current Unix time in seconds is scaled to match.
 */
public class ProcessingExpiredImagesLoader extends ImagesLoader {

	public ProcessingExpiredImagesLoader() {
		setSelection("images.date_processed IS NULL AND images.date_processing_started IS NOT NULL AND strftime('%s','now') * 1000 > images.date_processing_started + 30000");
	}
}
