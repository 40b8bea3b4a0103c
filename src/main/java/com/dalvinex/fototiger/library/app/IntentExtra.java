/*
 * Holds intent extra keys; toString returns each constant's full key string.
 */
package com.dalvinex.fototiger.library.app;

public enum IntentExtra {
	UPLOAD_ID("com.dalvinex.fototiger.extra.UPLOAD_ID");
	
	String name;
	
	IntentExtra(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
