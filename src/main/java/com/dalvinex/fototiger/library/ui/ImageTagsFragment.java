/*
 * Shows the face tags of one image, found by the bitmap checksum in the fragment arguments, and
 * turns taps on the image into face actions. Two loaders run: one for the image row, from which
 * the full-resolution size is read once, and one for the face tags. Each result calls updateView,
 * which fits the original size into the view, draws the tag outlines into a transparent bitmap of
 * that fitted size and records each outline's on-screen rectangle. The touch listener stores the
 * tap position relative to that fitted area, and the click listener then either opens an existing
 * face or inserts a new one and opens the face viewer.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.cursorloaders.ImageFacesLoader;
import com.dalvinex.fototiger.library.model.cursorloaders.ImageLoader;
import com.dalvinex.fototiger.library.util.BitmapUtility;

import java.io.FileNotFoundException;

/**
 * Fragment that uses CursorLoaders to load an image and its tags from the database
 * and draws the tags at the size the image is displayed in the view
 */
public class ImageTagsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String FACE_TAGGING_CLASS_KEY = "com.dalvinex.fototiger.library.FACE_TAGGING_CLASS_KEY";
    /**
     * Loader ids, also used in onLoadFinished and onLoaderReset to tell the two cursors apart.
     */
    private static final int LOADER_TAGS = 0;
    private static final int LOADER_IMAGE = 1;
    private ImageView mImageView;
    /**
     * Tag outlines in fitted-image pixels, keyed by the face's row position in the tags cursor;
     * every updateView call rebuilds it.
     */
    private SparseArray<RectF> mFaceRectangles;
    /**
     * Size of the image after fitting it into the view; the click handler divides the original
     * width by this width to map taps back to full resolution.
     */
    private Point mImageSize;
    /**
     * Full-resolution image size read from the image file; while it is null, both drawing and new
     * tagging stay off.
     */
    private Point mOriginalImageSize;
    private Cursor mTagsCursor;
    /**
     * Last touch point, relative to the top-left corner of the fitted image, which is taken to be
     * centered in the fragment's view.
     */
    private PointF mTouchPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_image_tags, container, false);

        mImageView = (ImageView)rootView.findViewById(R.id.image);

        // Touch listener to keep track of where the user touched the image
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (getView() != null && mImageSize != null && mImageSize.x > 0 && mImageSize.y > 0) {
                    // These offsets center the fitted image in the root view; e.g. a 1080x1920
                    // view with a 1080x810 image gives x = 0 and y = 960 - 405 = 555, so a touch
                    // at (300, 600) is stored as (300, 45).
                    int y = getView().getHeight() / 2 - mImageSize.y / 2;
                    int x = getView().getWidth() / 2 - mImageSize.x / 2;
                    mTouchPosition = new PointF(motionEvent.getX() - x, motionEvent.getY() - y);
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // and reads the position stored here.
                return false;
            }
        });

        mImageView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
			@Override
            public void onClick(View view) {

                String bitmapChecksum = getBitmapChecksum();

                // Check if we clicked on a tag
                if (mFaceRectangles != null && mTouchPosition != null && bitmapChecksum != null) { // Make sure we have an image and a position to process
                	// The hit test runs in the same fitted-image coordinates as the stored touch
                	// point; when tags overlap, the first containing rectangle in key order wins.
                	for (int i=0; i<mFaceRectangles.size(); i++) {
                		RectF rect = mFaceRectangles.valueAt(i);
                		if (rect.contains(mTouchPosition.x, mTouchPosition.y)) { // We clicked on a face
                			// The key is the face's position in the tags cursor, passed on as the
                			// face index.
                			int faceIndex = mFaceRectangles.keyAt(i);
                			Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_FACES));
                            intent.putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, bitmapChecksum);
                            intent.putExtra(BaseFaceTagging.EXTRA_FACE_INDEX, faceIndex);
                            startActivity(intent);
                            return;
                		}
                	}
                }
                
                // Reached only when no tag was hit; both sizes are needed to map the tap into
                // full-resolution pixels.
                if (mTouchPosition != null && bitmapChecksum != null && mOriginalImageSize != null && mImageSize != null) { // We didn't click on a tag. Tag this person.
                	
                	// Create a rectangle around the clicked position
                	// First find the scale from mImageSize to the original image size
                   	float scale = (float)mOriginalImageSize.x / (float)mImageSize.x;
                
                	// Scale the touch point
                	float [] pts = new float[2];
                	// The scale is based on width only, which matches the uniform scale updateView
                	// uses; e.g. a 4000 px original shown at 1000 px gives 4, so a tap at (250,
                	// 100) maps to (1000, 400).
                	pts[0] = mTouchPosition.x;
                	pts[1] = mTouchPosition.y;
                	Matrix transform = new Matrix();
                	transform.setScale(scale, scale);
                	transform.mapPoints(pts);
                	PointF scaledTouchPosition = new PointF(pts[0], pts[1]);
                    
                    // Get a suitable default tag size that fits inside the image
                    int tagSize;
                    // Half the shorter side keeps the square tag inside the image; a 4000x3000
                    // image gives 1500.
                    if (mOriginalImageSize.x > mOriginalImageSize.y) {
                    	tagSize = mOriginalImageSize.y / 2;
                    }
                    else {
                    	tagSize = mOriginalImageSize.x / 2;
                    }
                    
                    RectF rectF = new RectF();
                    // tagSize / 2 is integer division, so an odd tag size loses a pixel; with 1500
                    // the rectangle around (1000, 400) is (250, -350, 1750, 1150).
                    rectF.left = (float)scaledTouchPosition.x - tagSize / 2;
                    rectF.top = (float)scaledTouchPosition.y - tagSize / 2;
                    rectF.right = (float)scaledTouchPosition.x + tagSize / 2;
                    rectF.bottom = (float)scaledTouchPosition.y + tagSize / 2;

                	// Adjust the rectangle if we're outside the bounds of the image
                	Rect rect = new Rect();
                	rectF.round(rect);
                	
                	// offsetTo moves the rectangle without resizing it, so each clamp keeps the
                	// tag size; the example above becomes (250, 0, 1750, 1500). Because the tag is
                	// at most half the shorter side, clamping one edge cannot push the opposite
                	// edge out.
                	if (rect.left < 0) {
                		rect.offsetTo(0, rect.top);
                	}
                	
                	if (rect.top < 0) {
                		rect.offsetTo(rect.left, 0);
                	}
                	
                	if (rect.right > mOriginalImageSize.x) {
                		rect.offsetTo(mOriginalImageSize.x - rect.width(), rect.top);
                	}
                	
                	if (rect.bottom > mOriginalImageSize.y) {
                		rect.offsetTo(rect.left, mOriginalImageSize.y - rect.height());
                	}
                	
                	// Create a new face
                	Face newFace = new Face(bitmapChecksum, rect, null, null);
                    // The face is stored in full-resolution coordinates with no name yet, then the
                    // face viewer opens for this bitmap.
                    FotobounceApplication.insertContent(newFace);
                    int faceIndex = 0;
                    Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_FACES));
                    intent.putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, bitmapChecksum);
                    intent.putExtra(BaseFaceTagging.EXTRA_FACE_INDEX, faceIndex);
                    startActivity(intent);
                }
            }
        });

        // Set up the image view
        mFaceRectangles = new SparseArray<>();

        // Every layout change, such as the first measure or a new view size, recomputes the fitted
        // size and redraws the tags, since both depend on the view's size.
        mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateView();
            }
        });

        // Both loaders take the checksum from the arguments; no tag is drawn until the image
        // loader has delivered, whichever loader finishes first.
        getLoaderManager().initLoader(LOADER_IMAGE, getArguments(), this);
        getLoaderManager().initLoader(LOADER_TAGS, getArguments(), this);        

        return rootView;
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// Clears view-bound state; later loader or layout callbacks then hit the null checks in
    	// updateView and draw nothing.
    	mTagsCursor = null;
    	mTouchPosition = null;
    	mOriginalImageSize = null;
    	mFaceRectangles = null;
    	mImageView = null;
    	mImageSize = null;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		Loader<Cursor> loader = null;

		// Check if we can get an image checksum
		String bitmapChecksum = null;
        
        // Without a checksum no loader is created, and null is returned for either id.
        if (bundle.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
            bitmapChecksum = bundle.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
        }
        
        if (bitmapChecksum != null) {
        	switch (loaderId) {
        		case LOADER_TAGS:
        			loader = new ImageFacesLoader(bitmapChecksum);
        			break;
        		case LOADER_IMAGE:
        			loader = new ImageLoader(bitmapChecksum);
        			break;
        	}
        }
        
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case LOADER_TAGS:
				// The cursor stays owned by the loader; it is only read here and in updateView,
				// and the reference is dropped on reset.
				mTagsCursor = cursor;
				updateView();
				break;
			case LOADER_IMAGE:
				// Only the first image row is used.
				if (cursor.moveToFirst() && getActivity() != null) {
					Image image = Image.createFromCursor(cursor);
		        	try {
		        		// The size comes from the image file itself. After one success the image
		        		// loader is destroyed, so the size is read once; a missing file leaves the
		        		// loader in place and mOriginalImageSize null.
		        		mOriginalImageSize = BitmapUtility.getBitmapSize(getActivity(), image.getImageUri());
						updateView();
						getLoaderManager().destroyLoader(LOADER_IMAGE);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case LOADER_TAGS:
				// Dropping the reference keeps updateView from reading a cursor the loader is
				// releasing; the image cursor is never kept, so it needs no handling.
				mTagsCursor = null;
				break;
		}
	}
	
	/**
	 * Reads the checksum from the arguments on each call; returns null when there are no arguments
	 * or no such key.
	 */
	private String getBitmapChecksum() {
		Bundle params = getArguments();
		String bitmapChecksum = null; 
        if (params != null && params.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
            bitmapChecksum = params.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
        }
        return bitmapChecksum;
	}
    
    /**
     * Redraw the image view
     */
    private void updateView() {
        
    	// Cleared before the checks, so an early return leaves no stale hit areas for the click
    	// handler.
    	mFaceRectangles = new SparseArray<RectF>();
    	if (getActivity() == null || mImageView == null 
    			|| mTagsCursor == null || mOriginalImageSize == null || getView() == null) {
    		return;
    	}
    	
    	
    	// Get view size
    	PointF viewSize = new PointF(getView().getWidth(), getView().getHeight());

    	// Get original image size
    	PointF imageSize = new PointF(mOriginalImageSize);
    	
    	// Uniform fit-inside scale; e.g. a 4000x3000 image in a 1080x1920 view has aspect 1.33,
    	// above 0.56, so width limits and the scale is 0.27, giving 1080x810.
    	float scale;
    	// Check if the image's aspect is wider than the view's aspect
    	if (imageSize.x / imageSize.y > viewSize.x / viewSize.y) {
    		// The limit is the view's width
    		scale = viewSize.x / imageSize.x;
    	}
    	else {
    		// The limit is the view's height
    		scale = viewSize.y / imageSize.y;
    	}
    	
    	// Set image size and resize transform
    	mImageSize = new Point((int)(imageSize.x * scale), (int)(imageSize.y * scale));
    	// Truncation can yield zero for a tiny view, and Bitmap.createBitmap rejects zero
    	// dimensions.
    	if (mImageSize.x == 0 || mImageSize.y == 0) {
    		return;
    	}
        
        // Create an empty bitmap with the desired size
        Bitmap bitmap = Bitmap.createBitmap(mImageSize.x, mImageSize.y, Bitmap.Config.ARGB_8888);

        // The new bitmap starts fully transparent, so with no tags the view gets an empty overlay.
        if (mTagsCursor.moveToFirst()) {
            
            // Set up the canvas for drawing
        	Matrix imageToCanvasTransform = new Matrix();
        	imageToCanvasTransform.setScale(scale, scale);
            // A 3 dp stroke width converted to pixels for this screen's density.
            float rectWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources().getDisplayMetrics());
            
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(rectWidth);
            paint.setColor(0x44000000);

            // Walks every face row; rows without a location are skipped, so the cursor positions
            // used as keys can have gaps.
            while (!mTagsCursor.isAfterLast()) {
                // Scale the rectangle and draw it on the bitmap
                Face face = Face.fromCursor(mTagsCursor);
                if (face.hasLocation()) {
                    RectF rectF = new RectF(face.getRect());
                    // Maps from full-resolution pixels to fitted pixels, the same space as
                    // mTouchPosition.
                    imageToCanvasTransform.mapRect(rectF);
                    mFaceRectangles.put(mTagsCursor.getPosition(), rectF);
                    // Draw a rounded rectangle on the canvas
                    canvas.drawRoundRect(rectF, 16, 16, paint);
                }
                mTagsCursor.moveToNext();
            }

        }

        // Set the bitmap in the image view
        mImageView.setImageBitmap(bitmap);
    }
}
