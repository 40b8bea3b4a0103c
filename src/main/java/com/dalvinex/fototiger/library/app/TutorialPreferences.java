/*
 * Gives callers one private preferences store named "tutorial". It is opened once, when the class
 * is first loaded, and the same instance is returned on every call.
 */
package com.dalvinex.fototiger.library.app;

import android.app.Activity;
import android.content.SharedPreferences;

public class TutorialPreferences {

	private static final SharedPreferences sInstance = FotobounceApplication.getAppContext().getSharedPreferences("tutorial", Activity.MODE_PRIVATE);
	
	private TutorialPreferences() {}
	
	public static SharedPreferences getPreferences() {
		return sInstance;
	}
}
