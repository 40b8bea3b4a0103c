/*
 * Moves the pager, without animation, to mPosition as read when the posted task runs.
 */
package com.dalvinex.fototiger.library.ui;

class ScrollToPositionRunnable implements Runnable {

	final FacesDataSetObserver observer;
	
	ScrollToPositionRunnable(FacesDataSetObserver observer) {
		this.observer = observer;
	}
	
	@Override
	public void run() {
		observer.fragment.mViewPager.setCurrentItem(observer.fragment.mPosition, false);
	}

}
