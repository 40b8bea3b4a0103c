package com.dalvinex.fototiger.facebook;

import com.dalvinex.fototiger.library.app.FotobounceApplication;

/**
 * The app's Application: the library's FotobounceApplication with this package's FileProvider.
 */
public class MainApplication extends FotobounceApplication {

	@Override
	public String getFileProviderAuthority() {
		// Must match the FileProvider's android:authorities in the manifest.
		return getPackageName() + ".fileprovider";
	}

}
