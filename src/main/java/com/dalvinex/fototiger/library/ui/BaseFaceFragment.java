/*
 * Shows one face of a stored image and lets the user tag it with a contact, untag it, delete it or
 * redraw its rectangle. The image row is looked up by bitmap checksum through a cursor loader, and
 * a background task then decodes a square preview from the image cache, the face's own image or
 * the full image. A second loader, supplied by the subclass, fills the contacts list that the
 * search box filters. The manual-rectangle dialog reports back through a callback that cuts out
 * and saves the face bitmap. mFace, mImage, mFaceRect and mCacheKey are shared by the loaders,
 * tasks and listeners, and onDestroyView clears them so late callbacks find nulls.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.detreclib.DetRecIntentService;
import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.cursorloaders.ImageLoader;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.dalvinex.fototiger.library.util.DisplayUtility;
import com.dalvinex.fototiger.library.util.FaceUtility;

import java.io.FileNotFoundException;

public abstract class BaseFaceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids, used both to start the loaders and to route results in onCreateLoader and
	 * onLoadFinished.
	 */
	private static final int LOADER_FRIENDS = 0;
	private static final int LOADER_IMAGE = 1;
	private Face mFace;
	private Image mImage;
	private View mTagView;
	private View mFriendsView;
	private ImageView mImageView;
	private View mUntagButton;
	private EditText mSearchBox;
	private ListView mFriendsListView;
	private View mProgressBarView;
	private AsyncTask<Void,Bitmap,Boolean> mBitmapLoadTask;
	private String mBitmapChecksum;
	/**
	 * Side length in pixels of the decoded square previews, shared by every instance and computed
	 * once from the smallest display side.
	 */
	private static int sDisplaySize = 0;
	/**
	 * Null whenever the search box is empty after trimming; protected so a subclass's contacts
	 * loader can read it each time the friends loader is restarted.
	 */
	protected String mFilterString;
	private View mDeleteButton;
	private View mCropButton;
	private View mFaceMenuDismissButton;
	private View mFaceMenu;
	private View mFaceMenuButton;
	private LinearLayout mRootView;
	/**
	 * Image cache key for this face's preview, set only when the face has its own image uri.
	 */
	private String mCacheKey;
	/**
	 * Working face rectangle, filled by the bitmap load task or by the manual dialog, and stored
	 * on a new face when it is first inserted.
	 */
	private Rect mFaceRect;
	private AsyncTask<Void,Bitmap,Bitmap> mSaveFaceImageTask;
	/**
	 * Last positive root height seen by the layout listener, used to tell growing from shrinking.
	 */
	private int mLatestViewHeight = 0;
	
	/**
	 * Receives the rectangle drawn in the manual face dialog, keeps a copy and cuts out the face
	 * in the background.
	 */
	private final ManualFaceDialogFragment.FaceRectCallback mFaceRectCallback = new ManualFaceDialogFragment.FaceRectCallback() {
		@Override
		public void onRect(Rect rect) {
			mFaceRect = new Rect(rect);
			mSaveFaceImageTask = new AsyncTask<Void,Bitmap,Bitmap>(){
				
				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap result = null;
					FaceUtility.FaceImageExtractor extractor;
					try {
						extractor = new FaceUtility.FaceImageExtractor(FotobounceApplication.getAppContext(), mImage.getImageUri());
					} catch (FileNotFoundException e) {
						return result;
					}
					try {
						Bitmap faceBitmap = extractor.extractFaceBitmap(mFaceRect);
						if (faceBitmap != null) {
							// With no face, or with the same rectangle as before, the cut-out is
							// only previewed: full size in the large view and a 64x64 copy
							// returned for the small one. Otherwise the face is updated and null
							// is returned, so the small image is left alone.
							if (mFace == null || mFace.getRect() != null && mFace.getRect().equals(mFaceRect)) {
								extractor.recycle();
								publishProgress(Bitmap.createScaledBitmap(faceBitmap, sDisplaySize, sDisplaySize, true));
								return Bitmap.createScaledBitmap(faceBitmap, 64, 64, true);
							}
							// update the face
							mFace.setRect(mFaceRect);
							// Only a face that already has a database id gets its bitmap written,
							// because saveBitmap names it by that id.
							if (mFace.getId() > 0) {
								Uri faceUri = extractor.saveBitmap(faceBitmap, mFace.getId());
								mFace.setFaceUri(faceUri);
							}
							FotobounceApplication.updateContent(mFace);
						}
					} catch (Exception e) {
					}
					// Reached on the update path and after any swallowed exception, which leaves
					// result null.
					extractor.recycle();
					return result;
				}
				
				@Override
				protected void onProgressUpdate(Bitmap... values) {
					// mImageView is null once the view has been destroyed.
					if (values[0] != null && mImageView != null) {
						mImageView.setImageBitmap(values[0]);
					}
				};
				
				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null && mRootView != null) {
						((ImageView)mRootView.findViewById(R.id.smallFaceImage)).setImageBitmap(Bitmap.createScaledBitmap(result, 64, 64, true));
					}
				}
			};
			mSaveFaceImageTask.execute();
			
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle b = this.getArguments();
		// Computed on the first view creation only, since the field is static.
		if (sDisplaySize == 0) {
			sDisplaySize = DisplayUtility.getSmallestDisplaySide(FotobounceApplication.getAppContext());
		}
		if (b != null && b.containsKey(BaseFaceTagging.EXTRA_FACE)) {
			mFace = b.getParcelable(BaseFaceTagging.EXTRA_FACE);
			mBitmapChecksum = mFace.getBitmapChecksum();
		}
		// An explicit checksum argument takes precedence over the one taken from the face.
		if (b != null && b.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
			mBitmapChecksum = b.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
		}
		if (mFace != null && mFace.getFaceUri() != null) {
			// The display size is appended as an extra path segment, so a size of 720 gives the
			// face uri followed by a segment 720.
			mCacheKey = Uri.withAppendedPath(mFace.getFaceUri(), String.valueOf(sDisplaySize)).toString();
		}
		mRootView = (LinearLayout)inflater.inflate(R.layout.fragment_face, container, false);
		mTagView = mRootView.findViewById(R.id.tag);
		mFriendsView = mRootView.findViewById(R.id.friends);
		mImageView = (ImageView) mRootView.findViewById(R.id.imageView1);
		mUntagButton = mRootView.findViewById(R.id.untagButton);
		mSearchBox = (EditText) mRootView.findViewById(R.id.searchView1);
		mFriendsListView = (ListView) mRootView.findViewById(R.id.listView1);
		mProgressBarView = mRootView.findViewById(R.id.progressBar1);
		
		// The subclass supplies the adapter; onLoadFinished and onLoaderReset cast it back to
		// CursorAdapter.
		CursorAdapter friendCursorAdapter = createContactsAdapter();
		mFriendsListView.setAdapter(friendCursorAdapter);
		
		mDeleteButton = mRootView.findViewById(R.id.delete_button);
		mCropButton = mRootView.findViewById(R.id.crop_button);
		mFaceMenuDismissButton = mRootView.findViewById(R.id.cancel_button);
		mFaceMenu = mRootView.findViewById(R.id.face_menu);
		mFaceMenuButton = mRootView.findViewById(R.id.edit_button);
		mFaceMenuDismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFaceMenu != null) {
					mFaceMenu.setVisibility(View.GONE);
					mFaceMenuButton.setVisibility(View.VISIBLE);
				}
			}
		});
		// Detected faces cannot be redrawn, so the crop button is offered only for manual or new
		// faces.
		if (mFace != null && mFace.isDetectedFace()) {
			mCropButton.setVisibility(View.GONE);
		} else {
			mCropButton.setVisibility(View.VISIBLE);
			mCropButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mFaceMenu != null) {
						mFaceMenu.setVisibility(View.GONE);
						mFaceMenuButton.setVisibility(View.VISIBLE);
					}
					String tag = "ManualFaceDialog";
					// Dismisses any earlier dialog under the same tag so that only one is shown.
					DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
				    if (prev != null) {
				        prev.dismissAllowingStateLoss();
				    }
					ManualFaceDialogFragment newFragment = new ManualFaceDialogFragment();
					Bundle args = new Bundle();
					args.putParcelable("image", mImage);
					if (mFace != null) {
						args.putParcelable("face", mFace);
					}
					// The rectangle is passed only when the face has no stored location; then it
					// is the centred square found by the load task or an earlier manual rectangle.
					if (mFaceRect != null && (mFace == null || !mFace.hasLocation())) {
						args.putParcelable("rect", mFaceRect);
					}
					// Evicting the cached preview makes the next load decode the edited face image
					// again.
					if (mCacheKey != null) {
						// remove the current image from the image cache
						FotobounceApplication.getApplication().getImageCache().remove(mCacheKey);
					}
					newFragment.setArguments(args);
					newFragment.setFaceRectCallback(mFaceRectCallback);
					newFragment.show(getFragmentManager(), tag);
				}
			});
		}
		if (mFace != null) {
			if (!mFace.hasLocation()) {
				mUntagButton.setVisibility(View.GONE);
			}
			// A tagged face opens on the tag view and skips the progress bar.
			if (mFace.hasContact()) {
				mProgressBarView.setVisibility(View.GONE);
				mTagView.setVisibility(View.VISIBLE);
				mFriendsView.setVisibility(View.GONE);
			}
			mDeleteButton.setVisibility(View.VISIBLE);
			mDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mFaceMenu != null) {
						mFaceMenu.setVisibility(View.GONE);
						mFaceMenuButton.setVisibility(View.VISIBLE);
					}
					if (mFace != null) {
						deleteFace(mFace);
					}
				}
			});
		} else {
			mDeleteButton.setVisibility(View.GONE);
		}
		
		mUntagButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTagView.setVisibility(View.GONE);
				mFriendsView.setVisibility(View.VISIBLE);
				mFriendsListView.clearTextFilter();
				mSearchBox.setText("");
				if (mFace != null) {
					// An empty subject id asks the recognition service to clear the tag on its
					// side.
					if (mFace.getDetRecId() != null) {
						// clear the subject of the face at the recognition service
						Intent untagIntent = new Intent(FotobounceApplication.getAppContext(), DetRecIntentService.class);
						untagIntent.setAction(DetRecIntentService.INTENT_ACTION_TAG);
						untagIntent.putExtra(DetRecIntentService.INTENT_EXTRA_FACE_ID, mFace.getDetRecId());
						untagIntent.putExtra(DetRecIntentService.INTENT_EXTRA_SUBJECT_ID, "");
						FotobounceApplication.getAppContext().startService(untagIntent);
					}
					untagFace();
					FotobounceApplication.updateContent(mFace);
				}
			}
		});
		mSearchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reloads contacts only on a real change: null to text, text to null, or a
				// case-insensitive difference. For example, going from "Ann" to "ann " trims to
				// "ann", which equals "Ann" ignoring case, so no restart.
				String filterString = mSearchBox.getText().toString().trim();
				if (TextUtils.isEmpty(filterString)){
					filterString = null;
				}
				boolean oldIsNull = mFilterString == null;
				boolean newIsNull = filterString == null;
				if (oldIsNull != newIsNull || 
						(!oldIsNull && !newIsNull && !mFilterString.equalsIgnoreCase(filterString)) ) {
		
					mFilterString = filterString;
					getLoaderManager().restartLoader(LOADER_FRIENDS, null, BaseFaceFragment.this);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the soft keyboard and consumes the editor action.
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return true;
			}
		});
		mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The subclass maps the tapped row to a contact id.
				Cursor friendCursor = (Cursor) parent.getItemAtPosition(position);
				Long contactId = getContactIdFromCursor(friendCursor, id);
				// Any exception while hiding the keyboard or resetting the views is swallowed so
				// that tagging still goes ahead.
				try {
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
					mTagView.setVisibility(View.VISIBLE);
					mFriendsView.setVisibility(View.GONE);
					if (mSearchBox != null) {
						mSearchBox.setText("");
					}
					mFilterString = null;
				} catch (Exception e) {
					
				}
				// Tapping a contact on an image with no face creates a face from the checksum
				// alone.
				if (mFace == null && mBitmapChecksum != null) {
					mFace = new Face(mBitmapChecksum, null, null, null);
				}
				if (mFace != null) {
					mFace.setContactId(contactId);
					// A face without a database id (below 1) is inserted first, and its id is
					// parsed from the returned uri before the update.
					if (mFace.getId() < 1) {
						if (mFaceRect != null) {
							mFace.setRect(mFaceRect);
						}
						Uri faceUri = FotobounceApplication.insertContent(mFace);
						mFace.setId(ContentUris.parseId(faceUri));
					}
					FotobounceApplication.updateContent(mFace);
				}
			}
		});
		
		// Keeps any text the search box already holds when the view is built as the initial
		// filter.
		String filterString = mSearchBox.getText().toString();
		if (!TextUtils.isEmpty(filterString)) {
			// show contacts that contain the filter string
			mFilterString = filterString;
		}
		
		// show the large face image when the view grows and the small one when it shrinks (e.g. soft keyboard shown)
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				if (mRootView != null) {
					int height = mRootView.getHeight();
					// The first positive height exceeds the initial 0 and shows the large image.
					// If height later drops from 1200 to 700 the small image shows instead, and
					// going back to 1200 restores the large one.
					if (height > 0 && height > mLatestViewHeight) {
						mRootView.findViewById(R.id.faceImageContainer).setVisibility(View.VISIBLE);
						mRootView.findViewById(R.id.smallFaceImage).setVisibility(View.GONE);
						mLatestViewHeight = height;
					} else if (height > 0 && height < mLatestViewHeight) {
						mRootView.findViewById(R.id.faceImageContainer).setVisibility(View.GONE);
						mRootView.findViewById(R.id.smallFaceImage).setVisibility(View.VISIBLE);
						mLatestViewHeight = height;
					}
				}
			}
		});
		
		// Both loaders are started only after the views exist, since their results write into
		// them.
		getLoaderManager().initLoader(LOADER_IMAGE, null, BaseFaceFragment.this);
		getLoaderManager().initLoader(LOADER_FRIENDS, null, BaseFaceFragment.this);
		return mRootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing these lets the tasks, listeners and posted runnables, which check for null,
		// stop touching a dead view hierarchy.
		mFace = null;
		mBitmapChecksum = null;
		mImageView = null;
		mTagView = null;
		mFriendsView = null;
		mUntagButton = null;
		mFriendsListView = null;
		mSearchBox = null;
		mProgressBarView = null;
		mFilterString = null;
		mDeleteButton = null;
		mCropButton = null;
		mFaceMenuDismissButton = null;
		mFaceMenu = null;
		mFaceMenuButton = null;
		mRootView = null;
		mFaceRect = null;
		// Only a running load task is cancelled; the save task keeps running but loses its
		// reference.
		if (mBitmapLoadTask != null && mBitmapLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			mBitmapLoadTask.cancel(true);
		}
		mBitmapLoadTask = null;
		mSaveFaceImageTask = null;
		
	}
	
	/**
	 * Errors from deleting are swallowed.
	 */
	private void deleteFace(Face face) {
		try {
			FotobounceApplication.deleteContent(face);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_FRIENDS:
			loader = createContactsLoader();
			break;
		case LOADER_IMAGE:
			// Without a checksum there is no image loader to create, and null is returned.
			if (mBitmapChecksum != null) {
				loader = new ImageLoader(mBitmapChecksum);
			}
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		switch (loader.getId()) {
		case LOADER_FRIENDS:
			// The progress bar stays up while the subclass reports that the contact list is still
			// updating.
			boolean friendsBeingDownloaded = isContactListBeingUpdated();
			if (mProgressBarView != null && !friendsBeingDownloaded) {
				mProgressBarView.post(new Runnable(){

					@Override
					public void run() {
						if (mProgressBarView != null) {
							mProgressBarView.setVisibility(View.GONE);
						}
					}
					
				});
			}
			if (mFriendsListView != null && mTagView != null) {
				CursorAdapter friendCursorAdapter = (CursorAdapter)mFriendsListView.getAdapter();
				friendCursorAdapter.swapCursor(result);
				if (!friendsBeingDownloaded) {
					// Posted, so the switch happens after the current pass; a tagged face shows
					// the tag view, any other face or none shows the friends list.
					mFriendsListView.post(new Runnable(){

						@Override
						public void run() {
							if (mFriendsView != null && mTagView != null) {
								if (mFace != null && mFace.hasContact()) {
										mFriendsView.setVisibility(View.GONE);
										mTagView.setVisibility(View.VISIBLE);
								} else {
										mFriendsView.setVisibility(View.VISIBLE);
										mTagView.setVisibility(View.GONE);
								}
							}
						}
						
					});
				}
			}
			break;
		case LOADER_IMAGE:
			// An empty cursor starts no task, and the loader is still destroyed below.
			if (result.moveToFirst()) {
				mImage = Image.createFromCursor(result);
				mBitmapLoadTask = new AsyncTask<Void,Bitmap,Boolean>(){

					@Override
					protected Boolean doInBackground(Void... params) {
						Bitmap bitmap = null;
						try {
							// Lookup order is the image cache, then decoding the face's own image,
							// then the full image below.
							if (mFace != null && mFace.getFaceUri() != null) {
								// take the face image from the image cache or decode it if it isn't cached
								if (mCacheKey != null) {
									bitmap = FotobounceApplication.getApplication().getImageCache().get(mCacheKey);
								}
								if (bitmap == null) {
									try {
										bitmap = BitmapUtility.getSquareBitmap(FotobounceApplication.getAppContext(), mFace.getFaceUri(), sDisplaySize);
									} catch (FileNotFoundException e) {
										
									}
									if (bitmap != null) {
										publishProgress(bitmap);
										if (mCacheKey != null) {
											// cache the bitmap
											FotobounceApplication.getApplication().getImageCache().put(mCacheKey, bitmap);
										}
									}
								} else {
									publishProgress(bitmap);
								}
							}
							// Falls back to a square from the full image when there is no face
							// image or it could not be decoded.
							if (bitmap == null && mImage != null) {
								bitmap = BitmapUtility.getSquareBitmap(FotobounceApplication.getAppContext(), mImage.getImageUri(), sDisplaySize);
								publishProgress(bitmap);
								if (mCacheKey != null) {
									// cache the bitmap
									FotobounceApplication.getApplication().getImageCache().put(mCacheKey, bitmap);
								}
							}
						} catch (Exception e) {
							
						}
						// The working rect is the face's stored rect, or else the centred square
						// of the full image.
						// Read once, as onDestroyView may clear the field meanwhile.
						Face face = mFace;
						if (face != null && face.hasLocation()) {
							mFaceRect = face.getRect();
						} else {
							try {
								Point size = BitmapUtility.getBitmapSize(FotobounceApplication.getAppContext(), mImage.getImageUri());
								mFaceRect = new Rect(0, 0, size.x, size.y);
								// A 4000x3000 image gives left = 2000 - 1500 = 500 and right =
								// 3500, so the rect is (500, 0, 3500, 3000); a square image keeps
								// the whole frame.
								if (size.x > size.y) {
									mFaceRect.left = size.x/2-size.y/2;
									mFaceRect.right = mFaceRect.left + size.y;
								} else if (size.y > size.x) {
									mFaceRect.top = size.y/2-size.x/2;
									mFaceRect.bottom = mFaceRect.top + size.x;
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						// True only when a preview bitmap was obtained, which enables the face
						// menu afterwards.
						return bitmap != null;
					}
					
					@Override
					protected void onProgressUpdate(Bitmap... values) {
						if (mImageView != null) {
							Bitmap bmp = values[0];
							// A null or recycled bitmap shows the placeholder; otherwise a 64x64
							// copy also fills the small face image.
							if (bmp != null && !bmp.isRecycled()) {
								mImageView.setImageBitmap(bmp);
								((ImageView)mRootView.findViewById(R.id.smallFaceImage)).setImageBitmap(Bitmap.createScaledBitmap(bmp, 64, 64, false));
							} else {
								mImageView.setImageResource(R.drawable.placeholder_face);
							}
						}
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						// The face menu and its button are offered only after a preview was shown.
						if (mImageView != null && result) {
							mImageView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (mFaceMenu != null) {
										mFaceMenu.setVisibility(View.VISIBLE);
										mFaceMenuButton.setVisibility(View.GONE);
									}
								}
							});
							mFaceMenuButton.setVisibility(View.VISIBLE);
						}
					}
					
				};
				mBitmapLoadTask.execute();
			}
			// The image loader is destroyed after its first result, so the row is read once per
			// view and not delivered again.
			getLoaderManager().destroyLoader(LOADER_IMAGE);
			break;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the friends loader is reset; the image loader's cursor
		// is never held.
		if (mFriendsListView != null) {
			CursorAdapter friendCursorAdapter = (CursorAdapter) mFriendsListView.getAdapter();
			friendCursorAdapter.swapCursor(null);
		}
	}

	
	/**
	 * Clears the contact only while the fragment is attached to an activity, and saves the change.
	 */
	private void untagFace() {
		if (mFace != null && getActivity() != null) {
			mFace.setContactId(null);
			FotobounceApplication.updateContent(mFace);
		}
	}
	
	/**
	 * Adapter for the contacts list; its cursor is swapped in by onLoadFinished.
	 */
	protected abstract CursorAdapter createContactsAdapter();
	
	/**
	 * Loader for contacts, recreated on each filter change and able to read mFilterString.
	 */
	protected abstract Loader<Cursor> createContactsLoader();
	
	/**
	 * Returns the contact id for a tapped row, given its cursor and list item id.
	 */
	protected abstract Long getContactIdFromCursor(Cursor friendCursor, long id);

	/**
	 * While this returns true the progress bar stays visible and the friends/tag view choice is
	 * not made.
	 */
	protected abstract boolean isContactListBeingUpdated();
	
}
