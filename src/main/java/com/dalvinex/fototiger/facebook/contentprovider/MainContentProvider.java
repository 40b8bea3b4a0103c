/*
 * Specializes the shared library content provider for this app by supplying the database name it
 * stores data in and the authority it answers to.
 */
package com.dalvinex.fototiger.facebook.contentprovider;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContentProvider;

public class MainContentProvider extends FotobounceContentProvider {
	
	@Override
	protected String getDatabaseName() {
		return "fotobounce_facebook_uploader";
	}
	
	@Override
	public String getAuthority() {
		return "com.dalvinex.fototiger.facebook.contentprovider";
	}

}
