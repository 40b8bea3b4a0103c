/*
 * Turns each Action into a full intent action string by putting the running app's package name in
 * front of the constant's text.
 */
package com.dalvinex.fototiger.library.app;

public class IntentAction {
	
	public enum Action {
		VIEW_PHOTO("VIEW_PHOTO"), 
		VIEW_PERSON_PHOTO("VIEW_PERSON_PHOTO"), 
		VIEW_PERSON("VIEW_PERSON"),
		VIEW_FACES("VIEW_FACES"),
		UPLOAD_IMAGE("UPLOAD_IMAGE"),
		VIEW_INTRO("VIEW_INTRO"),
		START_PICK_PHOTO("START_PICK_PHOTO"),
		START_TAKE_PHOTO("START_TAKE_PHOTO");
		String name;
		Action(String name) {
			this.name = name;
		}
		
		public String toString() {
			return name;
		}
	}
	
	/**
	 * In package p, VIEW_PHOTO gives "p.VIEW_PHOTO". The text comes from toString, which returns
	 * the stored name.
	 */
	public static String getAction(Action action) {
		return FotobounceApplication.getAppContext().getPackageName() + "." + action.toString();
	}


}
