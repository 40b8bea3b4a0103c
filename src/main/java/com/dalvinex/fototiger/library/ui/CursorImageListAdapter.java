/*
 * Abstract CursorAdapter that shows each row as a TextView with a square thumbnail as its left
 * compound drawable; subclasses supply the text, an image URI string and a placeholder bitmap.
 * bindView sets the text and calls loadBitmap, which checks the application image cache. On a miss
 * it shows the placeholder in an AsyncDrawable and starts a BitmapWorkerTask, which decodes off
 * the main thread, fills the same cache and sets the result on the label if the label still
 * exists. Because rows are recycled, cancelPotentialWork uses the AsyncDrawable's link to its task
 * to cancel loads for a different URI.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.util.BitmapUtility;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class CursorImageListAdapter extends CursorAdapter {

	/**
	 * Thumbnail edge in pixels, used for decoding, for drawable bounds and as the last segment of
	 * the cache key.
	 */
	private static final int bitmapSize = 64;

	public CursorImageListAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	public CursorImageListAdapter(Context context) {
		super(context, null, false);
	}

	/**
	 * Get image URI string from the cursor
	 * @param cursor Cursor containing rows of items
	 * @return String containing a URI pointing to an image
	 */
	protected abstract String getImageUriFromCursor(Cursor cursor);
	/**
	 * Get the text to display from the cursor
	 * @param cursor Cursor containing rows of items
	 * @return String containing the text to display
	 */
	protected abstract String getTextFromCursor(Cursor cursor);

	/**
	 * Bind the view (a TextView) with the text and an image
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView label = (TextView) view.findViewById(android.R.id.text1);
		label.setText(getTextFromCursor(cursor));
		loadBitmap(getImageUriFromCursor(cursor), label);
	}

	/**
	 * Inflate a new TextView
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// simple_list_item_1 provides the text1 TextView that bindView relies on, and the padding
		// of 8 pixels separates the thumbnail from the text.
		View v = LayoutInflater.from(FotobounceApplication.getAppContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		TextView label = (TextView) v.findViewById(android.R.id.text1);
		label.setTextColor(context.getResources().getColor(R.color.black));
		label.setCompoundDrawablePadding(8);
		return v;
	}

	private void loadBitmap(String imageUri, TextView tv) {
		// Gives false when this row already has a task loading the same URI, so nothing is
		// restarted.
		if (CursorImageListAdapter.cancelPotentialWork(imageUri, tv)) {
			Bitmap bitmap = null;
			if (imageUri != null) {
				bitmap = FotobounceApplication.getApplication().getImageCache().get(Uri.withAppendedPath(Uri.parse(imageUri), String.valueOf(bitmapSize)).toString());
			}
			if (bitmap != null) {
				// Cache hit
				Drawable d = new BitmapDrawable(FotobounceApplication.getAppContext().getResources(), bitmap);
				d.setBounds(0, 0, bitmapSize, bitmapSize);
				tv.setCompoundDrawables(d, null, null, null);
			} else {
				// Cache miss
				final BitmapWorkerTask task = new BitmapWorkerTask(tv);
				// The placeholder holds a weak link to the task, which is how cancelPotentialWork
				// later finds the load bound to this TextView.
				AsyncDrawable asyncDrawable = new AsyncDrawable(FotobounceApplication.getAppContext().getResources(), getPlaceholderBitmap(), task);
				asyncDrawable.setBounds(0, 0, bitmapSize, bitmapSize);
				tv.setCompoundDrawables(asyncDrawable, null, null, null);
				task.execute(imageUri);
			}
		}
	}
	
	protected abstract Bitmap getPlaceholderBitmap();

	/**
	 * Asynchronous task for loading a bitmap for a TextView compound drawable
	 */
	public static class BitmapWorkerTask extends AsyncTask<String, Void, Drawable> {

		/**
		 * Weak, so a pending load does not keep a recycled or discarded TextView alive.
		 */
		private WeakReference<TextView> mLabel;
		/**
		 * Set only when doInBackground begins, so until then cancelPotentialWork reads null and
		 * cancels the task even for the same URI.
		 */
		public WeakReference<String> imageUri;

		public BitmapWorkerTask(TextView tv) {
			mLabel = new WeakReference<TextView>(tv);
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = null;
			imageUri = new WeakReference<String>(params[0]);
			if (params[0] != null) {
				Bitmap bmp = null;
				Uri imageUri = Uri.parse(params[0]);
				try {
					// Try to read the file as a local resource
					bmp = BitmapUtility.getSquareBitmap(FotobounceApplication.getAppContext(), imageUri, bitmapSize);
				} catch (Exception e1) {
					// Try to read the file as a remote URL
					try {
						URL url = new URL(params[0]);
						InputStream stream = url.openConnection().getInputStream();
						try {
							bmp = BitmapFactory.decodeStream(stream);
						} finally {
							stream.close();
						}
					} catch (MalformedURLException e) {
						e1.printStackTrace();
					} catch (IOException e) {
						e1.printStackTrace();
					}
					// Reached when the URL path produced no bitmap. Exceptions from the content
					// resolver are swallowed and leave bmp null, and finally closes the
					// descriptor.
					if (bmp == null) {
						// Try to read the file as a content resource
						AssetFileDescriptor descriptor = null;
						try {
							descriptor = FotobounceApplication.getAppContext().getContentResolver().openAssetFileDescriptor(imageUri, "r");
							if (descriptor != null) {
								FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
								if (fileDescriptor != null) {
									bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
								}
							}
						} catch (Exception e) {
						} finally {
							if (descriptor != null) {
								try {
									descriptor.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				if (bmp != null) {
					// Image loaded successfully - create drawable and cache it
					FotobounceApplication.getApplication().getImageCache().put(Uri.withAppendedPath(imageUri, String.valueOf(bitmapSize)).toString(), bmp);
					drawable = new BitmapDrawable(FotobounceApplication.getAppContext().getResources(), bmp);
				}
			}
			if (drawable == null) {
				drawable = null;
			} else {
				drawable.setBounds(0, 0, bitmapSize, bitmapSize);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A task cancelled through cancelPotentialWork never gets here, because AsyncTask
			// calls onCancelled instead; a null result leaves the placeholder.
			if (result != null) {
				if (mLabel != null && mLabel.get() != null) {
					mLabel.get().setCompoundDrawables(result, null, null, null);
				}
			}
		}
	}

	private static BitmapWorkerTask getBitmapWorkerTask(TextView imageView) {
		if (imageView != null) {
			// Index 0 is the left compound drawable, where loadBitmap places the thumbnail or
			// placeholder.
			Drawable drawable = imageView.getCompoundDrawables()[0];
			if (drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public static boolean cancelPotentialWork(String data, TextView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			String bitmapData = null;
			if (bitmapWorkerTask.imageUri != null) {
				bitmapData = bitmapWorkerTask.imageUri.get();
			}
			// A different URI, or a reference that is unset or cleared, means the row was rebound,
			// so the old load is interrupted.
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the TextView, or an existing task was
		// cancelled.
		return true;
	}

	/**
	 * Placeholder that lets a TextView be traced back to the task loading its image, without
	 * keeping that task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return mBitmapWorkerTaskReference.get();
		}
	}
}
