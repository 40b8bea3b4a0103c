/*
 * Selects uploads never started, finished or given a result, which is the state markPending leaves
 * them in.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class PendingUploadsLoader extends UploadsLoader {
	public PendingUploadsLoader()
	{
		this.setSelection("date_finished IS NULL AND date_started IS NULL AND "+
				"result IS NULL");
	}
}
