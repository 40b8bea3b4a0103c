/*
 * Selects any upload with a stored result, which markFinished and markFailed both set.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

public class FinishedOrFailedUploadsLoader extends UploadsLoader {
	public FinishedOrFailedUploadsLoader()
	{
		this.setSelection("result IS NOT NULL");
	}
}
