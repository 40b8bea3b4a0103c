/*
 * Lets the user adjust a face rectangle on a downsampled copy of an image and hands the result
 * back in full-resolution pixels. The image, the face and a fallback rectangle come from the
 * arguments. A background task decodes the bitmap with an inSampleSize, shrinks the starting
 * rectangle by that factor for the zoomable view and records the factor; Save scales the view's
 * rectangle back up and passes it to the callback set with setFaceRectCallback. A help overlay
 * shows until it is tapped once, which is remembered in the activity's preferences, and the
 * neutral button toggles it without closing the dialog.
 */
package com.dalvinex.fototiger.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.dalvinex.fototiger.library.util.DisplayUtility;

import java.io.FileNotFoundException;

/**
 * Dialog fragment that shows a zoomable image view and a tag rectangle that the user can 
 * resize or reposition
 */
public class ManualFaceDialogFragment extends DialogFragment {

	public interface FaceRectCallback {
		public void onRect(Rect faceRect);
	}

	private AsyncTask<Void, Void, Bitmap> mLoadBitmapTask;
	private Image mImage;
	private Rect mFaceRect;
	private Face mFace;
	/**
	 * Sample size of the shown bitmap; it is -1 until the load finishes, and Save does nothing
	 * while it is below 1.
	 */
	private int mInSampleSize = -1;
	private FaceRectCallback mCallback;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel(true) on a running task keeps onPostExecute from touching the destroyed view.
		if (mLoadBitmapTask != null && mLoadBitmapTask.getStatus() == Status.RUNNING) {
			mLoadBitmapTask.cancel(true);
		}
		mLoadBitmapTask = null;
		mImage = null;
		mFace = null;
		mFaceRect = null;
		mCallback = null;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_manual_face, null);

        Bundle args = getArguments();
        if (args != null) {
        	if (args.containsKey("image")) {
        		mImage = args.getParcelable("image");
        	}
            if (args.containsKey("face")) {
                mFace = args.getParcelable("face");
                // A located face takes priority over the rect argument, which is only a fallback.
                if (mFace.hasLocation()) {
                    mFaceRect = mFace.getRect();
                }
            }
        	if (mFaceRect == null && args.containsKey("rect")) {
        		mFaceRect = args.getParcelable("rect");
        	}
        }
        
        
        final View helpView = view.findViewById(R.id.help);
        
        // The flag lives in the host activity's own preferences, so it is kept per activity.
        boolean helpShown = getActivity().getPreferences(Activity.MODE_PRIVATE).getBoolean("cropFaceHelpShown", false);
        if (!helpShown) {
        	helpView.setVisibility(View.VISIBLE);
        }
        else {
        	helpView.setVisibility(View.GONE);
        }
        
        helpView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				helpView.setVisibility(View.GONE);
            	// Set a key-value for whether the help should be shown when the user opens the dialog
				if (getActivity() != null) {
					SharedPreferences.Editor editor = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();
            		editor.putBoolean("cropFaceHelpShown", true);
            		editor.apply();
				}
			}
		});
        
        
        final ZoomableImageView imageView = (ZoomableImageView) view.findViewById(R.id.image);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.title_adjust_face));
        // The empty listener still lets the button dismiss the dialog without saving.
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
			}
		});
        // No listener here, because onStart replaces this button's click handling.
        builder.setNeutralButton(R.string.help, null);
        builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Get the face rectangle from the image view
                Rect faceRect = imageView.getContentRect();
                // The view's rectangle is in sampled-bitmap pixels; e.g. with inSampleSize 4,
                // (100, 50, 300, 250) becomes (400, 200, 1200, 1000).
                if (mInSampleSize >= 1 && faceRect != null) {
                	// Scale the rectangle back to the full image size
                	if (mInSampleSize > 1) {
                		RectF rectF = new RectF(faceRect);
                		Matrix m = new Matrix();
                		m.setScale(mInSampleSize, mInSampleSize);
                		m.mapRect(rectF);
                		rectF.round(faceRect);
                	}
                	((FotobounceApplication)getActivity().getApplication()).trackEvent(FotobounceApplication.AnalyticsCategories.TAGGING, "Adjust manual face tag", mImage.getBitmapChecksum());
                    if (mCallback != null && mImage != null) {
                    	mCallback.onRect(faceRect);
                    }
                }
            }
        });

        
        // Any earlier load still running is cancelled before a new one starts.
        if (mLoadBitmapTask != null && mLoadBitmapTask.getStatus() == Status.RUNNING) {
        	mLoadBitmapTask.cancel(true);
        }
        
        mLoadBitmapTask = new AsyncTask<Void, Void, Bitmap>() {

        	private BitmapFactory.Options options;
        	
            @SuppressWarnings("deprecation")
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                if (mImage != null) {
                    Uri imageUri = mImage.getImageUri();
                    options = new BitmapFactory.Options();
                    // Sampling targets a square with the display's smaller side.
                    int smallestScreenSide = DisplayUtility.getSmallestDisplaySide(getActivity());
                    try {
						int minSampleSize = BitmapUtility.getInSampleSize(FotobounceApplication.getAppContext(), imageUri, smallestScreenSide, smallestScreenSide);

						// Decoding starts at the minimum sample size, and each out-of-memory
						// failure doubles it while it stays below 2^(sqrt(min) + 3); e.g. a
						// minimum of 4 gives a cap of 32, so 4, 8 and 16 are tried before null is
						// returned.
						options.inSampleSize = minSampleSize;
	
						// Try several times to acquire enough memory.
	                    while (options.inSampleSize < Math.pow(2, Math.sqrt(minSampleSize) + 3)) {
	                        try {
	                            bitmap = BitmapUtility.getBitmapFromUri (FotobounceApplication.getAppContext(), imageUri, options);
	                            return bitmap;
	                        }
	                        catch(OutOfMemoryError e) {
	                            // Continue trying with a larger inSampleSize
	                            options.inSampleSize *= 2;
	                        } catch (FileNotFoundException e) {
	                        	// A missing file ends the load with a null bitmap.
	                        	return bitmap;
							}
	                    }
					} catch (FileNotFoundException e1) {
						return bitmap;
					}

                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                imageView.setImageBitmap(result);
            	// Set the crop rectangle if we have one
            	if (result != null && mFaceRect != null) {            		
            		RectF rectF = new RectF(mFaceRect);
            		// The stored rectangle is in full-resolution pixels, so it is divided by the
            		// sample size to match the decoded bitmap.
            		if (options.inSampleSize != 1) {
            			float scale = 1f / options.inSampleSize; 
                		android.graphics.Matrix matrix = new android.graphics.Matrix();
                		matrix.setScale(scale, scale);
                		matrix.mapRect(rectF);
            		}
                	Rect rect = new Rect();
                	rectF.round(rect);
            		imageView.setContentRect(rect);
            	}
            	// options is null when there was no image, so mInSampleSize then stays -1.
            	if (options != null) {
            		mInSampleSize = options.inSampleSize;
            	}
            	options = null;
            }
        };

        mLoadBitmapTask.execute();


        // Create the AlertDialog object and return it
        return builder.create();
    }
	
	@Override
	public void onStart() {
	    super.onStart();

	    // The buttons exist only once the dialog is shown, so the neutral button is rewired here;
	    // setting a plain View listener replaces the dialog's own handler, which would dismiss it.
	    final AlertDialog dialog = (AlertDialog)getDialog();
	    if(dialog != null) {
	        View helpView = dialog.findViewById(R.id.help);

	        // The neutral (help) button toggles the help view instead of closing the dialog
	        Button helpButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
	        helpButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (helpView != null) {
	                	if (helpView.getVisibility() == View.VISIBLE) {
	                		helpView.setVisibility(View.GONE);
	                	} else {
	                		helpView.setVisibility(View.VISIBLE);
	                	}
	                }
	            }
	        });
	    }
	}
	
	/**
	 * mCallback is cleared in onDestroyView, so a recreated dialog needs the callback set again.
	 */
	public void setFaceRectCallback(FaceRectCallback callback) {
		mCallback = callback;
	}
}
