/*
 * Shows the tagged people in a list backed by TaggedPeopleLoader, reading each row's name from
 * "contact_name" and its face image from "face_uri". onLoadFinished switches between the list with
 * its heading and the intro view according to the row count. Tapping a person opens the person
 * screen, passing the name under DATA1 and the id under "contact_id", the extras that PersonImages
 * reads.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.model.cursorloaders.TaggedPeopleLoader;

/**
 * Lists the tagged people, or shows an intro when there are none.
 */
public class StartFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * These view fields are set in onCreateView and cleared in onDestroyView; the loader callbacks
	 * check the adapter before touching any of them.
	 */
	private CursorAdapter mPeopleListAdapter;
	private ListView mPeopleListView;
	private View mIntroView;
	private TextView mPeopleListHeading;
	
	public StartFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_start, container, false);
		mPeopleListAdapter = new CursorImageListAdapter(getActivity()) {
			
			@Override
			protected String getTextFromCursor(Cursor cursor) {
				// getColumnIndex returns -1 for a missing column; a missing or null name becomes
				// an empty string.
				int columnIndex = cursor.getColumnIndex("contact_name");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					return cursor.getString(columnIndex);
				return "";
			}
			
			@Override
			protected Bitmap getPlaceholderBitmap() {
				// Decodes the placeholder resource anew on every call.
				return BitmapFactory.decodeResource(FotobounceApplication.getAppContext().getResources(), R.drawable.placeholder_face);
			}

			@Override
			protected String getImageUriFromCursor(Cursor cursor) {
				// Returns null when the row has no face URI.
				int columnIndex = cursor.getColumnIndex("face_uri");
				if (columnIndex > -1 && !cursor.isNull(columnIndex))
					return cursor.getString(columnIndex);
				return null;
			}

		};
		mPeopleListView = (ListView)rootView.findViewById(R.id.listView1);	
		mPeopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition returns the adapter's cursor moved to the tapped row.
				Cursor c = (Cursor)parent.getItemAtPosition(position);
				
				Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_PERSON));
				// PersonImages shows this name as the action bar title, and it copies "contact_id"
				// into the fragment's arguments for its loader.
				intent.putExtra(ContactsContract.Data.DATA1, c.getString(c.getColumnIndex("contact_name")));
				intent.putExtra("contact_id", c.getLong(c.getColumnIndex("contact_id")));
				startActivity(intent);
			}
			
		});
		mPeopleListView.setAdapter(mPeopleListAdapter);
		mIntroView = rootView.findViewById(R.id.intro);
		mPeopleListHeading = (TextView)rootView.findViewById(R.id.title);
		// Loader id 0 with no arguments; onCreateLoader ignores both and always builds a
		// TaggedPeopleLoader.
		getLoaderManager().initLoader(0, null, this);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPeopleListAdapter = null;
		mPeopleListView = null;
		mIntroView = null;
		mPeopleListHeading = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TaggedPeopleLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Skips callbacks that arrive after onDestroyView has cleared the views.
		if (mPeopleListAdapter != null) {
			if (cursor.getCount() > 0) {
				mPeopleListAdapter.swapCursor(cursor);
				mPeopleListHeading.setVisibility(View.VISIBLE);
				mPeopleListView.setVisibility(View.VISIBLE);
				mIntroView.setVisibility(View.GONE);
			} else {
				// With zero rows the adapter gets null, so the list is empty and only the intro is
				// visible.
				mPeopleListAdapter.swapCursor(null);
				mPeopleListHeading.setVisibility(View.GONE);
				mPeopleListView.setVisibility(View.GONE);
				mIntroView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference to the cursor before the loader releases it.
		if (mPeopleListAdapter != null)
			mPeopleListAdapter.swapCursor(null);
	}
}
