package com.dalvinex.fototiger.library.model.cursorloaders;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursor that carries the parameter which produced it. close() drops that reference.
 */
public class CursorWithParameters<D> extends CursorWrapper {

	private D mParams;

	public CursorWithParameters(Cursor cursor, D params) {
		super(cursor);
		mParams = params;
	}

	public D getParameters() {
		return mParams;
	}

	@Override
	public void close() {
		super.close();
		mParams = null;
	}
}
