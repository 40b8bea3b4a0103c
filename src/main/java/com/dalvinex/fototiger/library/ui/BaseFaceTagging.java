/*
 * Shows a pager over the faces found in one image, chosen by the bitmap checksum passed in the
 * intent. MainFragment loads that image's faces with ImageFacesLoader and hands the cursor to
 * FacesAdapter. The adapter builds one page per face and a trailing page for a new tag, using the
 * page fragment class that a subclass supplies. The current page lives in MainFragment.mPosition,
 * which the page listener and the scroll runnable in this package read or write. After each load,
 * a face that has newly become reviewed and linked to a contact is made the current page.
 */
package com.dalvinex.fototiger.library.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.cursorloaders.ImageFacesLoader;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public abstract class BaseFaceTagging extends ActionBarActivity {

	interface FaceChangeCallback {
		public void onChange();
	}

	public static final String EXTRA_FACE = "com.dalvinex.fototiger.facebook.EXTRA_FACE";
	public static final String EXTRA_FACE_INDEX = "com.dalvinex.fototiger.facebook.EXTRA_FACE_INDEX";
	public static final int REQUEST_CODE = 129;

	/**
	 * MainFragment and FacesAdapter both create this class reflectively with newInstance, so it
	 * needs an accessible no-argument constructor.
	 */
	protected abstract Class<? extends BaseFaceFragment> getFaceFragmentClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagging);
		// Only on first creation: after recreation the fragment manager restores MainFragment with
		// its arguments, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			String bitmapChecksum = getIntent().getStringExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
			// An intent without an index opens the first face page.
			int position = getIntent().getIntExtra(EXTRA_FACE_INDEX, 0);
			Bundle args = new Bundle();
			args.putInt(EXTRA_FACE_INDEX, position);
			args.putString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, bitmapChecksum);
			MainFragment mainFragment = new MainFragment();
			mainFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
			.add(R.id.container, mainFragment, "main_fragment").commit();
		}
		FotobounceApplication.getApplication().setCustomActionBar(this, R.string.activity_tagging);
	}
	
    @Override
    protected void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    @Override
    protected void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	View focusedView = getCurrentFocus();
    	if (focusedView != null) {
	    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    	}
    	finish();
    	return true;
    }
    
    public static class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    	
    	/**
    	 * Ids of faces that were reviewed and linked to a contact at the previous load; null
    	 * before the first load, which is how onLoadFinished tells the first load from later ones.
    	 */
    	private Long[] mTaggedReviewedFaces;
    	ViewPager mViewPager;
    	FacesAdapter mFacesAdapter;
		private String mBitmapChecksum;
		private static int LOADER_FACES = 0;
		/**
		 * Package-private so MainFragmentPageListener and ScrollToPositionRunnable can read and
		 * write the current page.
		 */
		int mPosition = 0;
		private long mSelectedFaceId = -1;
    	
    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
    		
    		Bundle args = getArguments();
    		if (args != null) {
				// A saved index (the page the user was on) wins over the one asked for.
				if (mPosition == 0 && savedInstanceState == null && args.containsKey(EXTRA_FACE_INDEX)) {
    				mPosition = args.getInt(EXTRA_FACE_INDEX);
    			}
    			if (args.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
    				mBitmapChecksum = args.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
    			}
    		}
    		// A non-zero value already held in the field wins; otherwise the saved page is taken.
    		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_FACE_INDEX) && mPosition == 0) {
    			mPosition = savedInstanceState.getInt(EXTRA_FACE_INDEX);
    		}
    		View rootView = inflater.inflate(R.layout.fragment_tagging, container, false);
    		try {
				// After recreation the fragment manager restores the one added before.
				if (savedInstanceState == null) {
					BaseFaceFragment faceFragment = (BaseFaceFragment) ((BaseFaceTagging)getActivity()).getFaceFragmentClass().newInstance();
					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.pager, faceFragment).commit();
				}
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    		// The adapter starts without a cursor, so it shows a single page, the new-tag page,
    		// until the loader delivers faces.
    		mFacesAdapter = new FacesAdapter(getActivity().getSupportFragmentManager(), mBitmapChecksum, ((BaseFaceTagging)getActivity()).getFaceFragmentClass());
    		PagerTabStrip tabStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_title_strip);
    		if (tabStrip != null) {
    			tabStrip.setDrawFullUnderline(false);
    			tabStrip.setBackgroundResource(R.color.accent);
    			tabStrip.setTabIndicatorColorResource(R.color.tab_indicator);
    			tabStrip.setTextColor(getResources().getColor(R.color.tab_text));
    			tabStrip.setNonPrimaryAlpha(0.6f);
    		}
    		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
    		mViewPager.setOnPageChangeListener(new MainFragmentPageListener(this));
    		mViewPager.setAdapter(mFacesAdapter);
			// Page 0 is the default and needs nothing. A later page may not exist yet: with
			// mPosition 2 and no cursor, getCount is 1, so an observer waits for the first data
			// change and scrolls then.
			if (mPosition > 0) {
				if (mFacesAdapter.getCount() > mPosition) {
					mViewPager.setCurrentItem(mPosition, false);
				} else {
					mFacesAdapter.registerDataSetObserver(new FacesDataSetObserver(this));
				}
			}
    		// initLoader reuses a loader kept across recreation and delivers its last cursor
    		// again.
    		getLoaderManager().initLoader(LOADER_FACES, null, this);
    		return rootView;
    	}
    	
    	@Override
    	public void onDestroy() {
    		super.onDestroy();
    		mTaggedReviewedFaces = null;
    	}
    	
    	@Override
    	public void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		outState.putInt(EXTRA_FACE_INDEX, mPosition);
    	}
    	
    	@Override
    	public void onDestroyView() {
    		super.onDestroyView();
    		// destroy only drops the adapter's references; the cursor is not closed here.
    		mBitmapChecksum = null;
    		mViewPager = null;
    		if (mFacesAdapter != null) {
    			mFacesAdapter.destroy();
    		}
    		mFacesAdapter = null;
    	}
    	
    	public void setCurrentPosition(int position) {
    		// Stored even with no view, so the next onCreateView, which moves to mPosition when it
    		// is above 0, opens that page.
    		mPosition = position;
    		if (mViewPager != null) {
	    		mViewPager.setCurrentItem(position, false);
    		}
    	}
    	
    	public void setSelectedFaceId(long faceId) {
    		mSelectedFaceId = faceId;
    		// Searches the adapter's cursor for the row whose face_id matches and animates the
    		// pager there, then clears the id; with no match, no cursor or no view, the id stays
    		// stored.
    		if (mSelectedFaceId > 0 && mFacesAdapter != null && mViewPager != null) {
    			Cursor cursor = mFacesAdapter.getCursor();
    			if (cursor != null) {
    				int position = cursor.getPosition();
    				if (cursor.moveToFirst()) {
    					while (!cursor.isAfterLast()) {
    						if (cursor.getColumnIndex("face_id") > -1 && cursor.getLong(cursor.getColumnIndex("face_id")) == mSelectedFaceId) {
    							int newFacePosition = cursor.getPosition();
    							mViewPager.setCurrentItem(newFacePosition, true);
    							mSelectedFaceId = -1;
    							break;
    						}
    						cursor.moveToNext();
    					}
    				}
    				// Puts the shared cursor back where it was before the scan.
    				cursor.moveToPosition(position);
    			}
    		}
    	}
    	
		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
			// Without a checksum there is no image to query, and no loader is created.
			if (loaderId == LOADER_FACES && mBitmapChecksum != null) {
				return new ImageFacesLoader(mBitmapChecksum);
			}
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (mFacesAdapter != null) {
				Long[] oldFaces;
				if (mTaggedReviewedFaces != null) {
					oldFaces = mTaggedReviewedFaces.clone();
				} else {
					oldFaces = null;
				}
				ArrayList<Long> taggedReviewedFaces = new ArrayList<Long>();
				int selectedIndex;
				if (oldFaces != null) {
					// The adapter and pager are set together in onCreateView and cleared together
					// in onDestroyView, so the pager exists here.
					selectedIndex = mViewPager.getCurrentItem();
				} else {
					selectedIndex = -1;
				}
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						Face face = Face.fromCursor(cursor);
						if (face.getDateReviewed() != null && face.hasContact()) {
							long faceId = face.getId();
							taggedReviewedFaces.add(faceId);
							if (oldFaces != null) {
								boolean inOldFaces = false;
								for (Long id : oldFaces) {
									if (id == faceId) {
										inOldFaces = true;
										break;
									}
								}
								if (!inOldFaces) {
									selectedIndex = cursor.getPosition();
								}
							}
						}
						cursor.moveToNext();
					}
				}
				mTaggedReviewedFaces = taggedReviewedFaces.toArray(new Long[0]);
				mFacesAdapter.swapCursor(cursor);
				// The bound counts only face rows, never the trailing new-tag page.
				if (selectedIndex > -1 && selectedIndex < cursor.getCount()) {
					mPosition = selectedIndex;
					mViewPager.setCurrentItem(selectedIndex);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (mFacesAdapter != null) {
				// swapCursor stores null without a change notice, so getCount falls back to 1 the
				// next time the pager asks.
				mFacesAdapter.swapCursor(null);
			}
		}
    }

    /**
     * A cursor of 3 faces gives 4 pages: indexes 0 to 2 are faces and 3 is the new-tag page. No
     * cursor, or a closed one, gives only the new-tag page.
     */
    public static class FacesAdapter extends FragmentStatePagerAdapter {

    	private Cursor mCursor;
    	private String mBitmapChecksum;
    	private Class<? extends BaseFaceFragment> mFaceFragmentClass;
    	
		public FacesAdapter(FragmentManager fm, String bitmapChecksum, Class<? extends BaseFaceFragment> faceFragmentClass) {
			super(fm);
			mBitmapChecksum = bitmapChecksum;
			mFaceFragmentClass = faceFragmentClass;
		}

		@Override
		public Fragment getItem(int position) {
			BaseFaceFragment f = null;
			try {
				f = mFaceFragmentClass.newInstance();
				Bundle args = new Bundle();
				// A face page gets the Face read from its row; the trailing page gets only the
				// checksum of the image to tag.
				if (mCursor != null && position < mCursor.getCount()) {
					mCursor.moveToPosition(position);
					Face face = Face.fromCursor(mCursor);
					args.putParcelable(EXTRA_FACE, face);
				} else {
					args.putString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, mBitmapChecksum);
				}
				f.setArguments(args);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return f;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Every page is reported gone on each data change, so all pages are re-created from
			// the current cursor.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mCursor == null || mCursor.isClosed() ? 1 : mCursor.getCount() + 1;
		}
		
        public void swapCursor(Cursor cursor) {
    		// The same cursor is ignored; null is stored without notifying the pager.
    		if (cursor != mCursor) {
    			mCursor = cursor;
    			if (cursor != null) {
            		notifyDataSetChanged();
    			}
    		}
    	}
        
        public Cursor getCursor() {
        	return mCursor;
        }
    	
    	public void destroy() {
    		mBitmapChecksum = null;
    		mCursor = null;
    		mFaceFragmentClass = null;
    	}
    	
    	@Override
    	public CharSequence getPageTitle(int position) {
    		Face face = null;
    		if (mCursor != null && position < mCursor.getCount()) {
    			mCursor.moveToPosition(position);
    			face = Face.fromCursor(mCursor);
    		}
    		// The trailing page gets the new-tag title; a face page gets the contact's name if a
    		// contact is linked, else the untagged title.
    		return face == null ? FotobounceApplication.getAppContext().getResources().getString(R.string.tag_list_new_tag) : (face.getContactId() != null ? face.getContactName() : FotobounceApplication.getAppContext().getResources().getString(R.string.tag_list_untagged));
    	}
    	
    }

    /**
     * Reads rows with either name and picture columns or the contacts provider's display_name and
     * photo thumbnail columns.
     */
    public static class FacebookFriendAdapter extends CursorImageListAdapter {
    		
    		public FacebookFriendAdapter() {
    			super(FotobounceApplication.getAppContext());
    		}
    	
    		@Override
    		protected Bitmap getPlaceholderBitmap() {
    			return BitmapFactory.decodeResource(FotobounceApplication.getAppContext().getResources(), R.drawable.placeholder_face);
    		}

    		@Override
    		protected String getTextFromCursor(Cursor cursor) {
    			int nameIndex = cursor.getColumnIndex("name");
    			if (nameIndex == -1) {
    				nameIndex = cursor.getColumnIndex("display_name");
    			}
    			return nameIndex > -1 ? cursor.getString(nameIndex) : "";
    		}

    		@SuppressLint("InlinedApi")
			@Override
    		protected String getImageUriFromCursor(Cursor cursor) {
    			int pictureIndex = cursor.getColumnIndex("picture");
    			if (pictureIndex == -1) {
    				// PHOTO_THUMBNAIL_URI exists from API 11; on older versions a row without
    				// picture yields a null image uri.
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    				pictureIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
    				}
    			}
    			return pictureIndex > -1 ? cursor.getString(pictureIndex) : null;
    		}
    }
}
