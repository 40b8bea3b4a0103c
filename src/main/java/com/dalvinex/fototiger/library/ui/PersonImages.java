/*
 * Shows a grid of photo thumbnails for one person. The activity builds the fragment's arguments
 * from the launching intent: either a People item URI taken from the intent data, or a copy of the
 * intent extras. PersonFragment turns those arguments into a contact id, asking the contacts
 * provider when it has a URI, and starts a PersonImagesLoader whose cursor feeds
 * PersonPhotoAdapter. The adapter decodes 128-pixel square thumbnails off the main thread with
 * BitmapWorkerTask and keeps them in the application image cache. AsyncDrawable links each
 * ImageView to its pending task, so a recycled grid cell cancels the stale load before starting
 * its own. Tapping a tile opens the person-photo screen with the contact id and the image
 * checksum.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.cursorloaders.PersonImagesLoader;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class PersonImages extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// Runs only on first creation; after recreation the fragment manager restores the fragment
		// with its saved arguments, so adding it again would stack a second copy in the container.
		if (savedInstanceState == null) {
			Fragment fragment = new PersonFragment();
			Bundle args = new Bundle();
			// When the intent's MIME type is the People item type, the data URI is stored under
			// that type string as the key; otherwise every extra is copied, such as "contact_id"
			// and DATA1 as StartFragment sends them.
			if (getIntent().getType() != null && getIntent().getType().equals(FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE))
				args.putParcelable(FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE, getIntent().getData());
			else
				args = new Bundle(getIntent().getExtras());
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "person").commit();
		}
		
		// The DATA1 extra carries the display name; when it is absent, the title is set later by
		// the fragment after it queries the contacts provider.
		if (getIntent().hasExtra(ContactsContract.Data.DATA1)) {
			String contactName = getIntent().getStringExtra(ContactsContract.Data.DATA1);
			FotobounceApplication.getApplication().setCustomActionBar(this, contactName);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Sets the home, up and title display options in one call, so the title shows next to the up
	 * affordance.
	 */
	public void setActionBarLabel(String label) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(label);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Only the home item is handled; every other item returns false, so other handlers can
		// still take it.
		if (item.getItemId() == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
		        // This activity is NOT part of this app's task, so create a new task
		        // when navigating up, with a synthesized back stack.
		        TaskStackBuilder.create(this)
		                // Add all of this activity's parents to the back stack
		                .addNextIntentWithParentStack(upIntent)
		                // Navigate up to the closest parent
		                .startActivities();
		    } else {
		        // This activity is part of this app's task, so simply
		        // navigate up to the logical parent activity.
		        NavUtils.navigateUpTo(this, upIntent);
		    }
			handled = true;
		}
		return handled;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Paired with reportActivityStart in onStart, so analytics sees the visible span of the
		// activity.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	public static class PersonFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * Loader id, checked in onCreateLoader before it builds a loader.
		 */
		private static final int LOADER_PHOTOS = 1;
		public PersonFragment() {}
		private GridView mGridView;
		PersonPhotoAdapter mAdapter;
		/**
		 * Raw contact id, taken from the contacts query or from the "contact_id" argument; it
		 * stays 0 when neither supplies one and is forwarded with each tile click.
		 */
		long mContactId;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_photo_grid, container, false);
			mGridView = (GridView)rootView.findViewById(R.id.gridView1);
			mAdapter = new PersonPhotoAdapter(getActivity(), null);
			mGridView.setAdapter(mAdapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getItem returns the adapter's cursor moved to this position, so Image reads
					// the tapped row.
					Cursor cursor = (Cursor)mAdapter.getItem(position);
					Image image = Image.createFromCursor(cursor);
					Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_PERSON_PHOTO));
					// Copies the launching intent's extras first, so the contact id and checksum
					// put afterwards override any keys of the same name.
					intent.putExtras(getActivity().getIntent());
					intent.putExtra(BaseReview.EXTRA_CONTACT_ID, mContactId);
					intent.putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, image.getBitmapChecksum());
					startActivity(intent);
				}
				
			});
			Bundle args = getArguments();
			Bundle loaderArgs = new Bundle();
			if (args != null && args.containsKey(FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE)) {
				Uri uri = args.getParcelable(FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE);
				// Reads the raw contact id and the lookup key from the first row of the People
				// URI.
				Cursor c = getActivity().getContentResolver().query(uri, new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
				Uri uri2 = null;
				if (c.moveToFirst()) {
					mContactId = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
					loaderArgs.putLong("contact_id", mContactId);
					// The lookup key is appended to the contacts lookup URI for the second query,
					// which fetches the display name.
					uri2 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
				}
				c.close();
				// uri2 stays null when the first query returned no rows; then no title is set and
				// loaderArgs has no "contact_id".
				if (uri2 != null) {
					c = getActivity().getContentResolver().query(uri2, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
					if (c.moveToFirst())
						FotobounceApplication.getApplication().setCustomActionBar((PersonImages)getActivity(), c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
					c.close();
				}
			} else if (args != null) {
				if (args.containsKey("contact_id"))
					mContactId = args.getLong("contact_id");
				// Copies all arguments, so a "contact_id" extra reaches onCreateLoader unchanged.
				loaderArgs = new Bundle(args);
			}
			// initLoader reuses an existing loader with this id when the view is rebuilt; in that
			// case the new loaderArgs are ignored and the old cursor is delivered again.
			getLoaderManager().initLoader(LOADER_PHOTOS, loaderArgs, this);
			return rootView;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Clearing these makes the loader callbacks, which check mAdapter, do nothing between
			// onDestroyView and the next onCreateView.
			mGridView = null;
			mAdapter = null;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Builds a loader only when the id matches, the adapter exists and the args hold
			// "contact_id"; in every other case it returns null.
			if (id == LOADER_PHOTOS && mAdapter != null && args != null && args.containsKey("contact_id"))
				return new PersonImagesLoader(args.getLong("contact_id"));
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (mAdapter != null) {
				// swapCursor does not close the old cursor; the loader owns and closes the cursors
				// it delivers.
				mAdapter.swapCursor(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (mAdapter != null)
				mAdapter.swapCursor(null);
		}
		
	}
	
	public static class PersonPhotoAdapter extends CursorAdapter {
		
		/**
		 * Shared by every adapter; the static block fills a 64×64 bitmap with opaque light grey
		 * (each channel 0xEE).
		 */
		private static Bitmap sPlaceHolderBitmap;
		
		static {
            sPlaceHolderBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sPlaceHolderBitmap);
            canvas.drawARGB(0xFF, 0xEE, 0xEE, 0xEE);
		}
		
		public PersonPhotoAdapter(Context context, Cursor c) {
			// false turns off auto-requery; new data arrives only through the loader callbacks.
			super(context, c, false);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView imageView = (ImageView)view.findViewById(R.id.image);
			// Each row must have an "image_uri" column; its string is parsed into the URI to load.
			Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("image_uri")));
			loadBitmap(uri, imageView);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.gallery_gridview_item, parent, false);
		}
		
		/**
		 * The cache key is the image URI with the path segment "128" appended, the same key
		 * doInBackground stores under, so a hit skips decoding. Nothing happens when
		 * cancelPotentialWork reports the same URI is already loading into this view.
		 */
		private void loadBitmap(Uri uri, ImageView imageView) {
			if (PersonPhotoAdapter.cancelPotentialWork(uri, imageView)) {
	            Bitmap bitmap = FotobounceApplication.getApplication().getImageCache().get(Uri.withAppendedPath(uri, "128").toString());
	            if (bitmap != null) {
	                imageView.setImageBitmap(bitmap);
	            } else {
	                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	                // The drawable shows the placeholder and keeps a weak reference to the task,
	                // which is how getBitmapWorkerTask later finds the pending load through the
	                // ImageView.
	                final AsyncDrawable asyncDrawable = new AsyncDrawable(FotobounceApplication.getAppContext().getResources(), Bitmap.createBitmap(sPlaceHolderBitmap), task);
	                imageView.setImageDrawable(asyncDrawable);
	                task.execute(uri);
	            }
	        }
		}
		
		/**
		 * Returns a task only when the view's current drawable is an AsyncDrawable whose task has
		 * not been collected; otherwise null.
		 */
		private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		   if (imageView != null) {
		       final Drawable drawable = imageView.getDrawable();
		       if (drawable instanceof AsyncDrawable) {
		           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
		           return asyncDrawable.getBitmapWorkerTask();
		       }
		    }
		    return null;
		}
		
		/**
		 * Returns false only when the view's task already targets this URI. A task for another URI
		 * is cancelled, as happens when a grid cell is recycled for a new row. mImageUri is first
		 * set in doInBackground, so a task that has not started yet has no URI and is cancelled
		 * even if the URI matches.
		 */
		public static boolean cancelPotentialWork(Uri uri, ImageView imageView) {
		    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		    if (bitmapWorkerTask != null) {
		        Uri bitmapData = null;
		        if (bitmapWorkerTask.mImageUri != null)
		        	bitmapData = bitmapWorkerTask.mImageUri.get();
		        if (bitmapData == null || !bitmapData.equals(uri)) {
		            bitmapWorkerTask.cancel(true);
		        } else {
		            // The same work is already in progress
		            return false;
		        }
		    }
		    // No task associated with the ImageView, or an existing task was
		    // cancelled
		    return true;
		}
		
		private class BitmapWorkerTask extends AsyncTask<Uri, Void, Bitmap> {
		    /**
		     * Weak references keep a running task from holding on to a view that has been recycled
		     * or destroyed.
		     */
		    private final WeakReference<ImageView> mImageViewReference;
		    private WeakReference<Uri> mImageUri = null;
		    public BitmapWorkerTask(ImageView imageView) {
		        mImageViewReference = new WeakReference<ImageView>(imageView);
		    }

		    // Decode image in background.
		    @Override
		    protected Bitmap doInBackground(Uri... params) {
		    	// Recording the URI here lets cancelPotentialWork compare it against the next
		    	// request for the same view.
		    	mImageUri = new WeakReference<Uri>(params[0]);
		    	if (mImageUri == null)
		    		return null;
		    	Uri uri = mImageUri.get();
		    	if (uri == null)
		    		return null;
		        try {
			    	// Decodes a 128-pixel square bitmap; a non-null result is cached under the
			    	// "128" key before it is returned.
			    	Bitmap bmp = BitmapUtility.getSquareBitmap(FotobounceApplication.getAppContext(), uri, 128);
			    	if (bmp != null) {
			    		FotobounceApplication.getApplication().getImageCache().put(Uri.withAppendedPath(uri, "128").toString(), bmp);
			    		return bmp;
			    	}
		        } catch (FileNotFoundException e) {
		        	// Image has been deleted
		        	FotobounceApplication.getAppContext().getContentResolver().delete(FotobounceContract.Images.getUri(), "image_uri=?", new String[] {uri.toString()});
		        }
		    	return null;
		    }

		    // Once complete, see if ImageView is still around and set bitmap.
		    @Override
		    protected void onPostExecute(Bitmap bitmap) {
		        // A cancelled task's result is dropped, so a view rebound to another URI never
		        // gets this bitmap.
		        if (isCancelled()) {
		            bitmap = null;
		        }

		        if (mImageViewReference != null && bitmap != null) {
		            final ImageView imageView = mImageViewReference.get();
		            final BitmapWorkerTask bitmapWorkerTask =
		                    getBitmapWorkerTask(imageView);
		            // Sets the bitmap only if the view's drawable still points to this task; a
		            // recycled view now tied to another task is left alone.
		            if (this == bitmapWorkerTask && imageView != null) {
		                imageView.setImageBitmap(bitmap);
		            }
		        }
		    }
		}
		
		/**
		 * Placeholder drawable that also records which task will fill the ImageView it is set on.
		 */
		static class AsyncDrawable extends BitmapDrawable {
		    private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

		    public AsyncDrawable(Resources res, Bitmap bitmap,
		            BitmapWorkerTask bitmapWorkerTask) {
		        super(res, bitmap);
		        mBitmapWorkerTaskReference =
		            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		    }
		    
		    public BitmapWorkerTask getBitmapWorkerTask() {
		        return mBitmapWorkerTaskReference.get();
		    }
		}
	}
	

}
