package com.dalvinex.fototiger.library;

import android.content.ContentResolver;

import com.dalvinex.fototiger.library.app.FotobounceApplication;

/** The running app's ContentResolver, for the tests' queries. */
final class FotobounceApplicationAccess {
	static ContentResolver resolver() {
		return FotobounceApplication.getAppContext().getContentResolver();
	}
}
