/*
 * Keeps only faces assigned to a person, newest face_id first.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class LatestTaggedFacesLoader extends FacesLoader {
	public LatestTaggedFacesLoader() {
		this.setSelection("faces.person_id IS NOT NULL");
		this.setSortOrder("faces.face_id DESC");
	}
}
