/*
 * Activity that lists upload records, each row showing a thumbnail and a line with when the upload
 * ran and who was tagged. The activity adds UploadHistoryFragment, reports start and stop to
 * Google Analytics, and handles the Up button. The fragment starts a FinishedUploadsLoader, hands
 * its cursor to UploadHistoryAdapter, and shows either the list or an empty-state message
 * depending on the row count. Tapping a row reads its bitmap checksum from the adapter and opens
 * Review with it as an extra.
 */
package com.dalvinex.fototiger.facebook.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.fototiger.facebook.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.model.cursorloaders.FinishedUploadsLoader;
import com.dalvinex.fototiger.library.ui.CursorImageListAdapter;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadHistory extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_history);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new UploadHistoryFragment()).commit();
		}
		FotobounceApplication.getApplication().setCustomActionBar(this, R.string.activity_upload_history);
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
	public boolean onOptionsItemSelected (MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// Rebuilds the parent's back stack when Up would leave this app's task; otherwise it
			// returns to the existing parent.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				TaskStackBuilder.create(this)
						.addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
		}
		// Returns true for every item, including items not handled here.
		return true;
	}

	public static class UploadHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Each loader callback checks this ID, so callbacks for any other loader are ignored.
		 */
		private static final int LOADER_ID_UPLOADS = 0;
		UploadHistoryAdapter mAdapter;
		private View mProgressIndicator;
		private TextView mTextView;
		private ListView mListView;

		public UploadHistoryFragment() {
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_list, container, false);
			// Plain grey square shown until an image is loaded
			Bitmap placeholderBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(placeholderBitmap);
			canvas.drawColor(this.getResources().getColor(R.color.mediumgrey));
			mProgressIndicator = rootView.findViewById(R.id.progressBar1);
			mTextView = (TextView)rootView.findViewById(R.id.textView1);
			mTextView.setText(getActivity().getResources().getString(R.string.you_have_not_yet_uploaded_any_photos));
			mAdapter = new UploadHistoryAdapter(getActivity(), placeholderBitmap);
			mListView = (ListView) rootView.findViewById(R.id.listView1);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The view may have been destroyed, which nulls mAdapter in onDestroyView, or
					// the fragment may be detached.
					if (mAdapter == null || getActivity() == null) {
						return;
					}
					String bitmapChecksum = mAdapter.getBitmapChecksumAtPosition(position);
					// Rows without a checksum do nothing when tapped.
					if (bitmapChecksum != null) {
						Intent intent = new Intent(getActivity(), Review.class);
						intent.putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, bitmapChecksum);
						startActivity(intent);
					}
				}
			});
			// Results arrive in onLoadFinished, which fills the adapter created above.
			getLoaderManager().initLoader(LOADER_ID_UPLOADS, null, this);
			return rootView;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Dropping these references makes the null checks in the loader and click callbacks
			// skip a destroyed view.
			mAdapter = null;
			mListView = null;
			mProgressIndicator = null;
			mTextView = null;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if (id == LOADER_ID_UPLOADS) {
				return new FinishedUploadsLoader();
			} else {
				return null;
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (mAdapter == null || loader.getId() != LOADER_ID_UPLOADS) {
				return;
			}
			if (mProgressIndicator != null) {
				// The spinner is hidden once the first result arrives.
				mProgressIndicator.setVisibility(View.GONE);
			}
			mAdapter.swapCursor(data);
			if (mListView != null && mTextView != null) {
				// With zero rows, the list is hidden and the not-yet-uploaded message is shown
				// instead.
				if (data.getCount() > 0) {
					mListView.setVisibility(View.VISIBLE);
					mTextView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.GONE);
					mTextView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			if (mAdapter == null || loader.getId() != LOADER_ID_UPLOADS) {
				return;
			}
			// Removes the adapter's cursor so it holds no reference to a cursor the loader is
			// releasing.
			mAdapter.swapCursor(null);
		}
	}

	public static class UploadHistoryAdapter extends CursorImageListAdapter {
		
		Bitmap mPlaceholder;

		public UploadHistoryAdapter(Context context, Bitmap placeholder) {
			super(context);
			mPlaceholder = placeholder;
		}

		@Override
		protected Bitmap getPlaceholderBitmap() {
			return mPlaceholder;
		}

		@Override
		protected String getTextFromCursor(Cursor cursor) {
			
			
			Upload upload = Upload.fromCursor(cursor);
			DateFormat df = DateFormat.getDateTimeInstance();
			long t;
			// Successful uploads show their finish time; all other results show their start time.
			if (upload.getResult() == FotobounceContract.Uploads.Result.SUCCESS) {
				t = upload.getDateFinished();
			} else {
				t = upload.getDateStarted();
			}
			String text;
			// Today's uploads show only the time inside the today_at_time string; older ones show
			// the full date and time.
			if (DateUtils.isToday(t)) {
				df = DateFormat.getTimeInstance();
				String time = df.format(new Date(t));
				text = String.format(mContext.getResources().getString(R.string.today_at_time), time);
			} else {
				text = df.format(new Date(t));
			}
			// For example, names ["A","B"] append ", " followed by tagged_names formatted with "A,
			// B"; a missing or empty array appends nothing.
			if (upload.getExtra() != null && upload.getExtra().has("names")) {
				try {
					JSONArray jsonNames = upload.getExtra().getJSONArray("names");
					if (jsonNames != null && jsonNames.length() > 0) {
						String[] names = new String[jsonNames.length()];
						for (int i=0; i<jsonNames.length(); i++) {
							names[i] = jsonNames.getString(i);
						}
						text += ", "+String.format(mContext.getResources().getString(R.string.tagged_names), TextUtils.join(", ", names));
					}
				} catch (JSONException e) {
					// The names are appended only after the loop completes, so malformed JSON
					// leaves the date text unchanged.
					e.printStackTrace();
				}
			}
			return text;
		}

		@Override
		protected String getImageUriFromCursor(Cursor cursor) {
			String bitmapChecksum = null;
			Upload upload = Upload.fromCursor(cursor);
			bitmapChecksum = upload.getBitmapChecksum();
			Uri uri = null;
			if (bitmapChecksum != null) {
				// Looks up the image row by appending the checksum to the Images URI; the method
				// yields null when there is no checksum, no cursor or no row.
				uri = Uri.withAppendedPath(FotobounceContract.Images.getUri(), bitmapChecksum);
				Cursor cur = mContext.getContentResolver().query(uri, FotobounceContract.Images.getAllColumns(), null, null, null);
				if (cur != null) {
					try {
						if (cur.moveToFirst()) {
							Image image = Image.createFromCursor(cur);
							return image.getImageUri().toString();
						}
					} finally {
						// The cursor is closed in finally, even when building the Image throws.
						cur.close();
					}
				}
			}
			return null;
		}
		
		/**
		 * Each call runs a content query through getImageUriFromCursor and returns null when the
		 * row or its image is missing.
		 */
		public Uri getImageUriAtPosition(int position) {
			Cursor cursor = (Cursor) getItem(position);
			Uri uri = null;
			if (cursor != null) {
				String uriString = this.getImageUriFromCursor(cursor);
				if (uriString != null) {
					uri = Uri.parse(uriString);
				}
			}
			return uri;
		}
		
		/**
		 * Returns null when getItem yields no cursor or the upload has no checksum.
		 */
		public String getBitmapChecksumAtPosition(int position) {
			Cursor cursor = (Cursor) getItem(position);
			String bitmapChecksum = null;
			if (cursor != null) {
				Upload upload = Upload.fromCursor(cursor);
				bitmapChecksum = upload.getBitmapChecksum();
			}
			return bitmapChecksum;
		}
	}
}
