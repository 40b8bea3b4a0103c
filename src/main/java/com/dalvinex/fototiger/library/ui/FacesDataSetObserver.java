/*
 * Observes the adapter once: on its first data change it posts a scroll to the fragment's page,
 * then unregisters itself.
 */
package com.dalvinex.fototiger.library.ui;

import android.database.DataSetObserver;

class FacesDataSetObserver extends DataSetObserver {
	
	final BaseFaceTagging.MainFragment fragment;
	
	FacesDataSetObserver(BaseFaceTagging.MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onChanged() {
		super.onChanged();
		fragment.mViewPager.post(new ScrollToPositionRunnable(this));
		fragment.mFacesAdapter.unregisterDataSetObserver(this);
	}
}
