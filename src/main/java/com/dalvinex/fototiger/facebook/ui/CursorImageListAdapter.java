/*
 * A cursor-backed list adapter that shows each row as one text label with a 64-pixel square image
 * as its left compound drawable. bindView sets the label text from a subclass hook and then calls
 * loadBitmap, which first looks in the app's image cache under the image URI with "/64" appended.
 * On a miss it installs an AsyncDrawable placeholder that weakly points at a new BitmapWorkerTask
 * and starts that task. A reused TextView finds its pending task through that placeholder, and
 * cancelPotentialWork either keeps the task (same URI) or cancels it. The worker tries three
 * decoders in turn, caches the result and sets it on the label if the label still exists.
 */
package com.dalvinex.fototiger.facebook.ui;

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

import com.dalvinex.fototiger.facebook.R;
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
     * Side length in pixels for decoding, for the drawable bounds and for the last path segment of
     * the cache key. The lookup in loadBitmap and the put in doInBackground both use it, so their
     * keys match.
     */
    private static final int bitmapSize = 64;

    public CursorImageListAdapter(Context context) {
        // Starts with no cursor and with auto-requery off, so rows only appear once a cursor is
        // supplied later.
        super(context, null, false);
    }
    
    public CursorImageListAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView label = (TextView)view.findViewById(android.R.id.text1); //Since we didn't inflate the view using our own viewId, we have to assume that android.R.id.text1 is in that view
        label.setText(getTextFromCursor(cursor));
        // A null URI is allowed; loadBitmap then skips the cache and the task returns null,
        // leaving the placeholder in place.
        String imageUri = getImageUriFromCursor(cursor);
        loadBitmap(imageUri, label); 
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(FotobounceApplication.getAppContext());
        // The platform's single-line item layout is inflated here, which is why bindView can rely
        // on android.R.id.text1.
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        TextView label = (TextView)view.findViewById(android.R.id.text1);
        label.setTextColor(context.getResources().getColor(R.color.black));
        // Gap in pixels between the left image and the text.
        label.setCompoundDrawablePadding(8);
        return view;
    }
    
    private void loadBitmap(String imageUri, TextView textView) {
        // False only when this label's task is already loading the same URI; in that case the
        // current placeholder and task are left untouched.
        if (CursorImageListAdapter.cancelPotentialWork(imageUri, textView)) {
            Bitmap bitmap = null;
            if (imageUri != null) {
                bitmap = FotobounceApplication.getApplication().getImageCache().get(Uri.withAppendedPath(Uri.parse(imageUri), String.valueOf(bitmapSize)).toString());
            }
            if (bitmap != null) {
                Drawable drawable = new BitmapDrawable(FotobounceApplication.getAppContext().getResources(), bitmap);
                // Compound drawables set with setCompoundDrawables draw nothing without bounds, so
                // every drawable here gets 0..64 before it is attached.
                drawable.setBounds(0,0,bitmapSize,bitmapSize);
                textView.setCompoundDrawables(drawable, null, null, null);
            } else {
                final BitmapWorkerTask task = new BitmapWorkerTask(textView);
                // The placeholder carries the task so that a later bind can find and cancel it
                // starting from the TextView alone.
                AsyncDrawable asyncDrawable = new AsyncDrawable(FotobounceApplication.getAppContext().getResources(), getPlaceholderBitmap(), task);
                asyncDrawable.setBounds(0,0,bitmapSize,bitmapSize);
                textView.setCompoundDrawables(asyncDrawable, null, null, null);
                // Started only after the placeholder is attached, so a quick rebind of the same
                // view already sees this task.
                task.execute(imageUri);
            }
        }
    }
    
    //A new AsyncDrawable and BitmapWorkerTask class added to allow the placeholder image to have a reference to the BitmapWorkerTask
    //referencing the textView
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable does not keep a finished or cancelled task reachable.
         */
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            mBitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            // Returns null once the task has been collected; getBitmapWorkerTask then reports no
            // pending work.
            return mBitmapWorkerTaskReference.get();
        }
    }
    
    public static class BitmapWorkerTask extends AsyncTask<String, Void, Drawable> {
        private WeakReference<TextView> mLabel;
        /**
         * Filled in only when doInBackground starts. A task that is queued but not yet running has
         * no URI here, so cancelPotentialWork cancels it even when the new URI is the same.
         */
        public WeakReference<String> imageUri;
        
        public BitmapWorkerTask(TextView label) {
            // Use a WeakReference to ensure the TextView storing the bitmap can be garbage collected even if the task is still running
            mLabel = new WeakReference<TextView>(label);
        }

        // Decode image in background
        @Override
        protected Drawable doInBackground(String... params) {
            Drawable drawable = null;
            imageUri = new WeakReference<String>(params[0]);
            
            if (params[0] != null) {
                Bitmap bitmap = null;
                Uri uri = Uri.parse(params[0]);
                
                try {
                    // First attempt. Only a thrown exception moves on to the fallbacks; a null
                    // result returned without an exception ends the chain.
                    bitmap = BitmapUtility.getSquareBitmap(FotobounceApplication.getAppContext(), uri, bitmapSize);
                }
                catch (Exception e) {
                    try {
                        // Second attempt treats the string as a URL and decodes the full stream
                        // without squaring it. A scheme that java.net.URL does not know, such as
                        // content, throws MalformedURLException here.
                        URL imageUrl = new URL(params[0]);
                        InputStream inputStream = imageUrl.openConnection().getInputStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    } catch (MalformedURLException e1) {
                        e.printStackTrace();
                    } catch (IOException e1) {
                        e.printStackTrace();
                    }
                    // Third attempt opens the URI through the content resolver; any failure is
                    // swallowed and leaves the bitmap null.
                    if (bitmap == null) {
                        AssetFileDescriptor afd = null;
                        try {
                            afd = FotobounceApplication.getAppContext().getContentResolver().openAssetFileDescriptor(uri, "r");
                            FileDescriptor fileDescriptor = afd.getFileDescriptor();
                            if (fileDescriptor != null) {
                                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
                            }
                        } catch (Exception e1) {
                            // do nothing
                        } finally {
                            if (afd != null) {
                                try {
                                    afd.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        
                    }
                    
                }
                if (bitmap != null) {
                    // Stored under the same "<uri>/64" key that loadBitmap reads, so the next bind
                    // of this URI is served from the cache.
                    FotobounceApplication.getApplication().getImageCache().put(Uri.withAppendedPath(uri, String.valueOf(bitmapSize)).toString(), bitmap);
                    drawable = new BitmapDrawable(FotobounceApplication.getAppContext().getResources(), bitmap);
                }
            }
            
            if (drawable != null) {
                drawable.setBounds(0, 0, bitmapSize, bitmapSize); //Set the bounds before we return to the onPostExecute method
            }
            return drawable;
        }

        // Once complete, see if the TextView is still around and set bitmap.
        @Override
        protected void onPostExecute(Drawable result) {
            // A null result or a collected label leaves the placeholder showing. A cancelled
            // AsyncTask gets onCancelled instead of this method, so a superseded task never
            // overwrites a newer image.
            if (result != null && mLabel != null && mLabel.get() != null) {
                mLabel.get().setCompoundDrawables(result, null, null, null);
            }
        }
    }
    
    /**
     * Called before every load. It returns true when there is no pending task or the pending task
     * was cancelled, so the caller should start fresh work.
     */
    public static boolean cancelPotentialWork(String imageUri, TextView textView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(textView);

        if (bitmapWorkerTask != null) {
            String bitmapUri = null;
            if (bitmapWorkerTask.imageUri != null) {
                bitmapUri = bitmapWorkerTask.imageUri.get();
            }
            if (bitmapUri != null && bitmapUri.equals(imageUri)) {
                // The same work is already in progress
                return false;
            }
            // Cancel previous task
            bitmapWorkerTask.cancel(true);
        }
        // No task associated with the TextView, or an existing task was cancelled
        return true;
    }
    
    private static BitmapWorkerTask getBitmapWorkerTask(TextView textView) {
        if (textView != null) {
        // Index 0 of getCompoundDrawables is the left drawable, where loadBitmap puts both
        // placeholders and finished images.
        final Drawable drawable = textView.getCompoundDrawables()[0];
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    
    /**
     * Row label text.
     */
    protected abstract String getTextFromCursor(Cursor cursor);
    
    /**
     * May return null, in which case only the placeholder is shown.
     */
    protected abstract String getImageUriFromCursor(Cursor cursor);
    
    /**
     * Called on every cache miss, so any decoding cost here is paid for each miss.
     */
    protected abstract Bitmap getPlaceholderBitmap();

}
