/*
 * Hosts a MainFragment whose ViewPager shows one page per image row loaded from the image list
 * provider. The list can be filtered by a contact ID or a checksum array taken from the starting
 * intent. The current image is reported through onImageChanged, and subclasses supply the page
 * fragment class and may override that hook. Full-screen state lives in mIsFullScreen and survives
 * recreation through the saved bundle; each change is applied to the window and action bar and
 * broadcast locally as ACTION_TOGGLE_FULL_SCREEN. The share item broadcasts ACTION_UPLOAD_IMAGE
 * for the current image's checksum.
 */
package com.dalvinex.fototiger.library.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Review screen that pages through images, toggles full screen, and on destroy deletes images in
 * which no face was found, unless it is destroyed only to be made again for a configuration
 * change.
 */
public abstract class BaseReview extends ActionBarActivity {

	/**
	 * Only setFullScreen changes this, and its early return relies on the field matching what the
	 * window shows.
	 */
	private boolean mIsFullScreen = false;
	public static final String EXTRA_FULL_SCREEN = "com.dalvinex.fototiger.extra.FULL_SCREEN";
	public static final String ACTION_TOGGLE_FULL_SCREEN = "com.dalvinex.fototiger.action.TOGGLE_FULL_SCREEN";
	public static final String EXTRA_INDEX = "com.dalvinex.fototiger.EXTRA_INDEX";
	/**
	 * Holds the layout flags kept on both in and out of full screen. It stays 0 below Jelly Bean,
	 * where the window flag is used instead.
	 */
	private int mBaseSystemUiVisibility;
	/**
	 * Kept so that leaving full screen can cancel the hint while it is still showing.
	 */
	private Toast mFullScreenExitInstruction;
	public static final String EXTRA_CONTACT_ID = "com.dalvinex.fototiger.EXTRA_CONTACT_ID";
	public static final String ACTION_UPLOAD_IMAGE = "com.dalvinex.fototiger.action.UPLOAD_IMAGE";
	public static final String ACTION_DISMISS_UPLOAD = "com.dalvinex.fototiger.action.DISMISS_UPLOAD";
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		
		boolean restoreFullScreen = false;
		
		// Only a first creation adds the fragment; after recreation the fragment manager restores
		// it with its own state.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				MainFragment mf = new MainFragment();
				// The fragment gets a copy of the intent extras, or an empty bundle, so its
				// arguments are not null on this path.
				mf.setArguments(i.getExtras() != null ? new Bundle(i.getExtras()) : new Bundle());
				getSupportFragmentManager().beginTransaction().add(R.id.container, mf, "main").commit();
			}
		} else if (savedInstanceState.containsKey("fullScreen")) {			
			// Full screen is read back only on recreation, so a fresh start stays windowed.
			restoreFullScreen = savedInstanceState.getBoolean("fullScreen");
		}
		
		FotobounceApplication.getApplication().setCustomActionBar(this, R.string.activity_review);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// These flags lay content out as if the bars were hidden, so hiding them later does
			// not resize the pager.
			mBaseSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mBaseSystemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(mBaseSystemUiVisibility);
		}
		
		// mIsFullScreen starts false, so passing false returns at once; only a restored true
		// changes the window.
		setFullScreen(restoreFullScreen);
	}
	
	@Override
	protected void onDestroy() {
		// A turn of the screen (a configuration change) is not the user leaving the review.
		if (isChangingConfigurations()) {
			super.onDestroy();
			return;
		}
		// Delete images in which no face was found
		new AsyncTask<ContentResolver, Void, Void>() {
			
			@Override
			protected Void doInBackground(ContentResolver... params) {
				ContentResolver cr = params[0];
				if (cr == null) return null;
				// Images searched with no matching face row are the ones removed; one not yet
				// searched is kept.
				Cursor images = cr.query(FotobounceContract.Images.getUri(), new String[] {"images.bitmap_checksum", "images.image_uri"}, 
						"faces.face_id IS NULL AND images.date_processed IS NOT NULL", null, null);
				if (images.moveToFirst()) {
					while (!images.isAfterLast()) {
						int bitmapChecksumIndex = images.getColumnIndex("bitmap_checksum");
						int imageUriIndex = images.getColumnIndex("image_uri");
						// A row missing either column is skipped, and the per-row try blocks keep
						// one failing delete from stopping the loop.
						if (bitmapChecksumIndex > -1 && imageUriIndex > -1) {
							Uri imageUri = Uri.parse(images.getString(imageUriIndex));
							String bitmapChecksum = images.getString(bitmapChecksumIndex);
							try {
								// The image file is removed only when its URI is a content URI
								// under the app's own file provider authority. For other URIs only
								// the database row is deleted.
								if (imageUri.getScheme().equals("content") && imageUri.getAuthority().equals(FotobounceApplication.getApplication().getFileProviderAuthority())) {
									cr.delete(imageUri, null, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							try {
								// The row is deleted through the checksum appended as the last
								// path segment, whether or not the file delete succeeded.
								cr.delete(FotobounceContract.Images.getUri().buildUpon().appendPath(bitmapChecksum).build(), null, null);
							} catch (Exception e) {}
						}
						images.moveToNext();
					}
				}
				images.close();
				return null;
			}
		}.execute(getContentResolver());
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops the hint toast so that a later setFullScreen(false) has nothing stale to cancel.
		mFullScreenExitInstruction = null;
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putBoolean("fullScreen", mIsFullScreen);
	}
		
	public static class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
		
		private ViewPager mViewPager;
		private static final int LOADER_IMAGE_LIST = 0;
		/**
		 * Page index restored from saved state; -1 means none is pending.
		 */
		private int mSelectedIndex = -1;
		ImagePagerAdapter mImageAdapter;
		/**
		 * Checksum of the image being shown, or a preselected one from the arguments that waits
		 * for the first load.
		 */
		String mBitmapChecksum;
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.share) {
				if (mViewPager != null) {
					// The pager's current page maps to the same cursor row, so the adapter reads
					// its checksum directly.
					String bitmapChecksum = mImageAdapter.getBitmapChecksum(mViewPager.getCurrentItem());
					if (bitmapChecksum != null && getActivity() != null) {
						((BaseReview)getActivity()).dispatchShareIntent(bitmapChecksum);
						return true;
					}
				}
			}
			// Unhandled items are passed back to the menu system by returning false.
			return false;
		}
		
		@SuppressLint("InlinedApi")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Bundle arguments = getArguments();	
			
			Bundle loaderArguments = new Bundle();
			
			// The restored index is held until onLoadFinished, since the pager has no pages before
			// the cursor arrives.
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_INDEX)) {
				mSelectedIndex = savedInstanceState.getInt(EXTRA_INDEX);
			}
			
			mViewPager = (ViewPager)inflater.inflate(R.layout.fragment_review, container, false);
			if (arguments != null) {
				// The adapter uses the child fragment manager so the page fragments belong to this
				// fragment.
				mImageAdapter = new ImagePagerAdapter(getChildFragmentManager(), ((BaseReview)getActivity()).getImagePageFragmentClass());
				mViewPager.setAdapter(mImageAdapter);
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						if (mImageAdapter != null) {
							// getItem builds a new page fragment here just to read the checksum
							// and reviewed flag from its arguments.
							mBitmapChecksum = mImageAdapter.getItem(position).getArguments().getString("bitmap_checksum");
							BaseReview a = (BaseReview)getActivity();
							if (a != null) {
								a.onImageChanged(mBitmapChecksum);
							}
							// Because the reviewed flag defaults to true, a page without that
							// argument is never marked.
							if (mBitmapChecksum != null && !mImageAdapter.getItem(position).getArguments().getBoolean("reviewed", true)) {
								// Mark the image as reviewed
								new AsyncTask<String, Void, Void>() {
									
									@Override
									protected Void doInBackground(String... params) {
										ContentValues cv = new ContentValues();
										// A non-null reviewed column is what getItem later reads
										// as reviewed.
										cv.put("reviewed", System.currentTimeMillis());
										FotobounceApplication.getAppContext().getContentResolver().update(
												FotobounceContract.Images.getUri().buildUpon().appendPath(params[0]).build(), cv, null, null);
										return null;
									}
								}.execute(mBitmapChecksum);
							}
						}
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
				// The contact ID and the checksum array are passed to the loader as filters.
				if (arguments.containsKey(BaseReview.EXTRA_CONTACT_ID)) {
					loaderArguments.putLong(BaseReview.EXTRA_CONTACT_ID, arguments.getLong(BaseReview.EXTRA_CONTACT_ID));
				}
				if (arguments.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
					if (arguments.get(FotobounceApplication.EXTRA_BITMAP_CHECKSUM) instanceof String[]) {
						String[] checksums = arguments.getStringArray(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
						loaderArguments.putStringArray(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, checksums);
					} else {
						// A single checksum does not filter the list; it only names the image to
						// open on, and its page is found once the cursor loads.
						mBitmapChecksum = arguments.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
					}
				}
			}
			
			if (mBitmapChecksum != null) {
				((BaseReview)getActivity()).onImageChanged(mBitmapChecksum);
			}
			// The loader may get empty arguments, and in that case it lists every image.
			getLoaderManager().initLoader(LOADER_IMAGE_LIST, loaderArguments, this);
			return mViewPager;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Cleared so that loader and page callbacks arriving after the view is gone find null
			// and do nothing.
			mViewPager = null;
			mImageAdapter = null;
			mBitmapChecksum = null;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			if (mViewPager != null) {
				// Read back into mSelectedIndex by onCreateView.
				outState.putInt(EXTRA_INDEX, mViewPager.getCurrentItem());
			}
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {			
			CursorLoader cl = null;
			switch (id) {
			case LOADER_IMAGE_LIST:
				String[] projection = new String[] {
						"images.bitmap_checksum",
						"image_uri",
						"images.reviewed"
				};
				String selection = null;
				String[] selectionArgs = null;
				String sortOrder = "date_taken DESC, date_processing_started DESC";
				// A contact ID wins over a checksum array when both are present.
				if (args.containsKey(EXTRA_CONTACT_ID)) {
					long contactId = args.getLong(EXTRA_CONTACT_ID);
					selection = "contact_id=?";
					selectionArgs = new String[] {String.valueOf(contactId)};
				} else if (args.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM) && args.get(FotobounceApplication.EXTRA_BITMAP_CHECKSUM) instanceof String[]) {
					selectionArgs = args.getStringArray(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
					String array[] = new String[selectionArgs.length];
					Arrays.fill(array, "?");
					// One placeholder is made per checksum: three checksums give
					// images.bitmap_checksum IN (?,?,?) with the three values as arguments.
					selection = "images.bitmap_checksum IN ("+TextUtils.join(",", array)+')';
				}
				// Rows come newest first by date taken, with ties broken by when processing
				// started.
				cl = new CursorLoader(getActivity(), FotobounceContract.ImageList.getUri(), 
						projection, selection, selectionArgs, sortOrder);
				break;
			}
			return cl;
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			switch(loader.getId()) {
			case LOADER_IMAGE_LIST:
				if (mViewPager != null && mImageAdapter != null) {
					// The cursor is swapped first so that getCount and the position map reflect
					// the new rows before a page is chosen.
					mImageAdapter.swapCursor(data);
					// A restored page index wins, on the first load after recreation. Otherwise,
					// with no preselected checksum, the first row becomes current. With a
					// preselected checksum, the pager jumps to its page if it is in the list.
					if (mSelectedIndex > -1 && mSelectedIndex < mImageAdapter.getCount()) {
						mViewPager.setCurrentItem(mSelectedIndex, false);
						// Restored once: later loads keep the page the user is on.
						mBitmapChecksum = mImageAdapter.getItem(mSelectedIndex).getArguments().getString("bitmap_checksum");
						mSelectedIndex = -1;
					} else if (mBitmapChecksum == null && data.moveToFirst()) {
						mBitmapChecksum = data.getString(data.getColumnIndex("bitmap_checksum"));
						if (getActivity() != null) {
							((BaseReview)getActivity()).onImageChanged(mBitmapChecksum);
						}
					} else if (mBitmapChecksum != null) {
						// A checksum not found, for example after the image left the list, leaves
						// the pager where it is.
						int position = mImageAdapter.getImagePosition(mBitmapChecksum);
						if (position > -1) {
							mViewPager.setCurrentItem(position, false);
						}
					}
				}
				break;
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			switch(loader.getId()) {
			case LOADER_IMAGE_LIST:
				if (mImageAdapter != null) {
					// Detaches the adapter from the cursor the loader is releasing, after which
					// getCount returns 0.
					mImageAdapter.swapCursor(null);
				}
				break;
			}	
		}
	}
	
	public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
		
		private Cursor mCursor;
		/**
		 * Instantiated by reflection in getItem, so the class needs a public no-argument
		 * constructor.
		 */
		private Class<? extends BaseImagePageFragment> mImagePageFragmentClass;
		/**
		 * Maps each checksum to its row position and is rebuilt on each swapCursor. It is null
		 * when there is no cursor, no rows or no checksum column.
		 */
		private HashMap<String, Integer> mChecksumPositionMap;
		
		public ImagePagerAdapter(FragmentManager fm, Class<? extends BaseImagePageFragment> imagePageFragmentClass) {
			super(fm);
			mImagePageFragmentClass = imagePageFragmentClass;
		}

		@Override
		public Fragment getItem(int position) {
			BaseImagePageFragment fragment = null;
			try {
				fragment = mImagePageFragmentClass.newInstance();
				// Without a cursor row at that position, the fragment is returned with no
				// arguments.
				if (mCursor != null && mCursor.moveToPosition(position)) {					
					Bundle arguments = new Bundle();
					int bitmapChecksumIndex = mCursor.getColumnIndex("bitmap_checksum");
					int imageUriIndex = mCursor.getColumnIndex("image_uri");
					int reviewedIndex = mCursor.getColumnIndex("reviewed");
					// With the three-column projection the indexes are 0, 1 and 2, which sum to 3.
					// A missing column is -1, which drops the sum to 0 or less, so no arguments
					// are set.
					if (bitmapChecksumIndex + imageUriIndex + reviewedIndex > 2) {
						arguments.putString("bitmap_checksum", mCursor.getString(bitmapChecksumIndex));
						arguments.putString("image_uri", mCursor.getString(imageUriIndex));
						// The URI is also stored as EXTRA_STREAM, so the page fragment has the
						// image as a Uri as well as a string.
						arguments.putParcelable(Intent.EXTRA_STREAM, Uri.parse(mCursor.getString(imageUriIndex)));
						// True once the reviewed timestamp is set.
						arguments.putBoolean("reviewed", !mCursor.isNull(reviewedIndex));
						fragment.setArguments(arguments);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fragment;
		}
		
		public String getBitmapChecksum(int position) {
			String bitmapChecksum = null;
			if (mCursor != null && position < mCursor.getCount()) {
				// The cursor position is put back afterwards, so this lookup does not move the row
				// that other readers see.
				int currentPosition = mCursor.getPosition();
				mCursor.moveToPosition(position);
				int bitmapChecksumIndex = mCursor.getColumnIndex("bitmap_checksum");
				if (bitmapChecksumIndex != -1) {
					bitmapChecksum = mCursor.getString(bitmapChecksumIndex);
				}
				mCursor.moveToPosition(currentPosition);
			}
			return bitmapChecksum;
		}
		
		@Override
		public int getItemPosition(Object object) {
			try {
				Fragment f = (Fragment)object;
				Bundle args = f.getArguments();
				if (args != null && args.containsKey("bitmap_checksum") && mChecksumPositionMap != null && mChecksumPositionMap.containsKey(args.getString("bitmap_checksum"))) {
					// A page whose image is still present keeps its fragment at the new position:
					// an image moved from row 2 to row 0 reports 0.
					return mChecksumPositionMap.get(args.getString("bitmap_checksum"));
				} 
			} catch (Exception e) {
				
			}
			// Pages whose checksum is gone, or that have no arguments, are destroyed and rebuilt
			// by the pager.
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			// A closed cursor counts as empty, so the pager never reads from it.
			return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
		}
		
		public void swapCursor(Cursor cursor) {
			mCursor = cursor;
			mChecksumPositionMap = null;
			if (cursor != null && cursor.moveToFirst()) {
				int checksumIndex = cursor.getColumnIndex("bitmap_checksum");
				if (checksumIndex > -1) {
					mChecksumPositionMap = new HashMap<String, Integer>();
					while (!cursor.isAfterLast()) {
						// If a checksum appears twice, the later row's position wins.
						mChecksumPositionMap.put(cursor.getString(checksumIndex), cursor.getPosition());
						cursor.moveToNext();
					}
				}
			}
			// The loop leaves the cursor after the last row, which is why readers move it to a
			// position first. This call makes the pager recheck each kept page through
			// getItemPosition.
			notifyDataSetChanged();
		}
		
		public int getImagePosition(String bitmapChecksum) {
			if (mChecksumPositionMap != null && mChecksumPositionMap.containsKey(bitmapChecksum)) {
				return mChecksumPositionMap.get(bitmapChecksum);
			}
			return -1;
		}
		
	}
	
	/**
	 * Hook called with the checksum when a page is selected, when a preselected image is known in
	 * onCreateView, and when the first loaded row becomes current. The base class does nothing
	 * here.
	 */
	protected void onImageChanged(String bitmapChecksum) {
		
	}
	
	@SuppressLint("InlinedApi")
	public void setFullScreen(boolean fullScreen) {
		// Repeated calls with the same value do nothing, so the same state is never broadcast
		// twice in a row.
		if (fullScreen == mIsFullScreen) return;
		mIsFullScreen = fullScreen;
		// Receivers learn the new state from EXTRA_FULL_SCREEN.
		Intent i = new Intent(ACTION_TOGGLE_FULL_SCREEN);
		i.putExtra(EXTRA_FULL_SCREEN, fullScreen);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		ActionBar actionBar = getSupportActionBar();
		if (!fullScreen) {
			if (mFullScreenExitInstruction != null) {
				mFullScreenExitInstruction.cancel();
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				View decorView = getWindow().getDecorView();
				// Returns to the base layout flags, which shows the bars again.
				decorView.setSystemUiVisibility(mBaseSystemUiVisibility);
			}
			actionBar.show();
		} else {
			mFullScreenExitInstruction = Toast.makeText(this, 
					getResources().getString(R.string.tap_image_to_exit_full_screen_mode), 
					Toast.LENGTH_SHORT);
			mFullScreenExitInstruction.show();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				View decorView = getWindow().getDecorView();
				// Adds hiding of the navigation and status bars on top of the layout flags. On
				// KitKat and later, immersive sticky lets a swipe show the bars briefly without
				// leaving this mode.
				int uiOptions = mBaseSystemUiVisibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				decorView.setSystemUiVisibility(uiOptions);
			}
			actionBar.hide();
		}
	}
	
	/**
	 * Its View parameter fits the signature used by a layout's android:onClick, and it only ever
	 * leaves full screen.
	 */
	public void switchFullScreen(View v) {
		setFullScreen(false);
	}
	
	public boolean getIsFullScreen() {
		return mIsFullScreen;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The activity adds no menu items of its own.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemWasGiven = true;
		if (item.getItemId() == R.id.full_screen) {
			setFullScreen(true);
		} else if (item.getItemId() == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// Copies this intent's extras onto the parent intent, so the parent reopens with the
			// same extras.
			upIntent.putExtras(getIntent());
			// When a fresh task is needed, the parent is started with a rebuilt back stack;
			// otherwise the activity navigates up within the current task.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent)
						.startActivities();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
		} else {
			itemWasGiven = false;
		}
		return itemWasGiven;
	}
	
	protected void dispatchShareIntent(String bitmapChecksum) {
		// The share action is sent as a local upload request carrying the checksum; this class
		// does not handle that broadcast itself.
		Intent i = new Intent(ACTION_UPLOAD_IMAGE);
		i.putExtra("bitmap_checksum", bitmapChecksum);
		LocalBroadcastManager.getInstance(BaseReview.this).sendBroadcast(i);
	}
	
	/**
	 * Decides which page fragment class the adapter instantiates for each image.
	 */
	protected abstract Class<? extends BaseImagePageFragment> getImagePageFragmentClass();
	
}
