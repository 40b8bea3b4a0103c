/*
 * Keeps MainFragment.mPosition equal to the page the user selects, so that page is saved in
 * instance state and reselected by later scrolls. It also hides the soft keyboard on every page
 * change.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class MainFragmentPageListener implements ViewPager.OnPageChangeListener {

	final BaseFaceTagging.MainFragment fragment;

	MainFragmentPageListener(BaseFaceTagging.MainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPageSelected(int position) {
		fragment.mPosition = position;
		// The activity is null once the fragment is detached; then only the position is recorded.
		if (fragment.getActivity() != null) {
			View focusedView = fragment.getActivity().getCurrentFocus();
			if (focusedView != null) {
				InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	@Override
	public void onPageScrollStateChanged(int state) { }
}
