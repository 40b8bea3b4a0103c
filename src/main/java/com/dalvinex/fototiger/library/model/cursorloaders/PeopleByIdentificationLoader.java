package com.dalvinex.fototiger.library.model.cursorloaders;

import com.dalvinex.fototiger.library.model.Identification;

import java.util.Locale;

/**
 * Loads people database records with the given identification
 */
public class PeopleByIdentificationLoader extends PeopleLoader {
	/**
	 * Constructs a PeopleByIdentificationLoader
	 * @param identification Identification to match against people database records
	 */
	public PeopleByIdentificationLoader(Identification identification)
	{
		// The provider must match exactly. The identification is compared case-insensitively, with
		// the argument lowercased in the default locale.
		this.setSelection("identifications.provider = ? AND lower("+
		"identifications.identification) = ?");
		this.setSelectionArgs(new String[] { identification.getProvider().getValue(), identification.getIdentification().toLowerCase(Locale.getDefault()) });
	}
}
