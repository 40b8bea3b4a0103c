package com.dalvinex.fototiger.library.model.cursorloaders;

/**
 * Loads only the images containing a face of the given contact Id
 */
public class ContactImagesLoader extends ImagesLoader {

	/**
	 * Create new ContactImages Loader
	 * @param contactId local contactId
	 */
	public ContactImagesLoader(long contactId) {
		super();
		// Only processed images with a face linked to this contact. The contact id is bound as
		// text.
		this.setSelection("images.date_processed IS NOT NULL AND faces.contact_id = ?");
		this.setSelectionArgs(new String[]{String.valueOf(contactId)});
	}
}
