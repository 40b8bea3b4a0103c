/*
 * Selects uploads that have a finish time and whose result equals the string form of
 * Result.SUCCESS, which is bound as the argument.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

public class FinishedUploadsLoader extends UploadsLoader {
	public FinishedUploadsLoader()
	{
		this.setSelection("date_finished IS NOT NULL AND result = ?");
		this.setSelectionArgs(new String[] { FotobounceContract.Uploads.Result.SUCCESS.toString() });
	}
}
