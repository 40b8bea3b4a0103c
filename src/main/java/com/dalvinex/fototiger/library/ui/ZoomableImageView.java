/*
 * Shows a crop of a bitmap, scaled into a square viewport, and lets the user pan the crop or
 * pinch-zoom it. The crop, mContentRect, is in bitmap pixels and the viewport, mViewportRect, is
 * in view pixels; onDraw maps one onto the other with drawBitmap. onSizeChanged sets the viewport,
 * and onDraw creates a default centred crop when none exists. The scroll and scale listeners move
 * or resize the crop in place and then request a redraw. Callers read or replace the crop through
 * getContentRect and setContentRect, and setImageBitmap drops the crop so the next draw recomputes
 * it.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomableImageView extends View {
    /**
     * Crop of the bitmap in bitmap pixel coordinates. It is null until the first draw or after
     * setImageBitmap, and gestures mutate it in place, so a Rect passed to setContentRect or
     * returned by getContentRect is this same live object.
     */
    private Rect mContentRect = null;
    /**
     * Largest square centred inside the padded view area, in view pixels; it stays null until
     * onSizeChanged runs, and onDraw draws nothing before then.
     */
    private Rect mViewportRect = null;
    /**
     * Bitmap filtering smooths the image when drawBitmap scales the crop up or down to fit the
     * viewport.
     */
    private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private Bitmap mImageBitmap;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both detectors must exist before touch events arrive, since onTouchEvent feeds every
        // event to them.
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mContentRect == null) {
                return false;
            }
            PointF focalPoint = new PointF(detector.getFocusX(), detector.getFocusY());
            convertPointFromViewportToContent(focalPoint);
            // Inverts the pinch factor because spreading the fingers should show less of the
            // bitmap: a factor of 2 gives 0.5, which shrinks a 400-pixel-wide crop to 200 about
            // its own centre.
            float scale = 1f / detector.getScaleFactor();
            RectF contentRectF = new RectF(mContentRect);
            Matrix m = new Matrix();
            m.postScale(scale, scale, contentRectF.centerX(), contentRectF.centerY());
            m.mapRect(contentRectF);
            // Rounding back into the same Rect keeps it in whole bitmap pixels;
            // constrainContentRect then pulls it inside the bitmap, squares it and enforces the
            // minimum size.
            contentRectF.round(mContentRect);
            constrainContentRect();
            ViewCompat.postInvalidateOnAnimation(ZoomableImageView.this);
            return true;
        }
    };

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mContentRect != null && mImageBitmap != null) {
                PointF offset = new PointF(distanceX, distanceY);
                // Scroll distances arrive in view pixels and are scaled into bitmap pixels, so
                // with an 800-pixel crop in a 400-pixel viewport a 10-pixel drag moves the crop 20
                // bitmap pixels.
                convertPointFromViewportToContent(offset);
                int w = mContentRect.width();
                int h = mContentRect.height();
                // Clamps the new left edge to the range 0 to bitmapWidth - w so the crop slides
                // without changing size; the top edge is clamped the same way against the height.
                int x = (int) Math.min(Math.max(mContentRect.left + offset.x, 0f), mImageBitmap.getWidth() - w);
                int y = (int) Math.min(Math.max(mContentRect.top + offset.y, 0f), mImageBitmap.getHeight() - h);
                mContentRect.set(x, y, x + w, y + h);
            }
            ViewCompat.postInvalidateOnAnimation(ZoomableImageView.this);
            return true;
        }
    };

    public void setContentRect(Rect contentRect) {
        // Stores the caller's Rect itself rather than a copy, so later pans and zooms change that
        // object.
        mContentRect = contentRect;
        invalidate();
    }

    /**
     * Releases the bitmap, rects, paint and detectors. onTouchEvent dereferences both detectors,
     * so the view is expected to receive no further touch events after this.
     */
    public void destroy() {
        mContentRect = null;
        mViewportRect = null;
        mBitmapPaint = null;
        mImageBitmap = null;
        mGestureDetector = null;
        mScaleGestureDetector = null;
    }

    private void convertPointFromViewportToContent(PointF point) {
        float scale = getContentRectToViewportRectRatio();
        point.x *= scale;
        point.y *= scale;
    }

    /**
     * Bitmap pixels per view pixel, taken from the widths alone; it falls back to 1 when either
     * rect is missing, so conversions then pass values through unchanged.
     */
    private float getContentRectToViewportRectRatio() {
        return (mContentRect == null || mViewportRect == null) ? 1f : (float) mContentRect.width() / (float) mViewportRect.width();
    }

    private void constrainContentRect() {
        if (mContentRect == null || mImageBitmap == null) {
            return;
        }
        // First clips each edge to the bitmap bounds.
        if (mContentRect.left < 0) {
            mContentRect.left = 0;
        }
        if (mContentRect.right > mImageBitmap.getWidth()) {
            mContentRect.right = mImageBitmap.getWidth();
        }
        if (mContentRect.top < 0) {
            mContentRect.top = 0;
        }
        if (mContentRect.bottom > mImageBitmap.getHeight()) {
            mContentRect.bottom = mImageBitmap.getHeight();
        }
        int diff;
        // Squares the crop by trimming the longer side evenly from both ends, with the odd pixel
        // coming off the far end: width 105 and height 100 give diff 5, so left += 2 and right -=
        // 3.
        if (mContentRect.width() > mContentRect.height()) {
            diff = mContentRect.width() - mContentRect.height();
            mContentRect.left += diff / 2;
            mContentRect.right -= diff - diff / 2;
        } else if (mContentRect.height() > mContentRect.width()) {
            diff = mContentRect.height() - mContentRect.width();
            mContentRect.top += diff / 2;
            mContentRect.bottom -= diff - diff / 2;
        }
        // Check minimum size
        int minSize = Math.min(mImageBitmap.getWidth(), mImageBitmap.getHeight()) / 10;
        // The minimum crop side is a tenth of the bitmap's shorter side. A 1000x800 bitmap gives
        // 80, so a 40-pixel crop grows by 80/2 - 40/2 = 20 on every side, to 80.
        if (mContentRect.width() < minSize) {
            diff = minSize / 2 - mContentRect.width() / 2;
            mContentRect.left -= diff;
            mContentRect.right += diff;
            mContentRect.top -= diff;
            mContentRect.bottom += diff;
            int w = mContentRect.width();
            int h = mContentRect.height();
            // After growing about its centre the crop may stick out past an edge, so it is shifted
            // back inside the bitmap while keeping its size.
            int x = Math.min(Math.max(mContentRect.left, 0), mImageBitmap.getWidth() - w);
            int y = Math.min(Math.max(mContentRect.top, 0), mImageBitmap.getHeight() - h);
            mContentRect.set(x, y, x + w, y + w);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event: the gesture detector is called before the ||, so a
        // handled scale does not skip it.
        boolean retVal = mScaleGestureDetector.onTouchEvent(event);
        retVal = mGestureDetector.onTouchEvent(event) || retVal;
        // Falls back to the default View handling only when neither detector used the event.
        return retVal || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Needs a bitmap and a non-empty viewport; before the first onSizeChanged there is nothing
        // to draw into.
        if (mImageBitmap == null || mViewportRect == null || mViewportRect.isEmpty()) {
            return;
        }
        // The default crop is the centred square of the bitmap's shorter side: a 1200x800 bitmap
        // gives left 200, right 1000, top 0 and bottom 800.
        if (mContentRect == null) {
            mContentRect = new Rect();
            int w = mImageBitmap.getWidth();
            int h = mImageBitmap.getHeight();
            if (w > h) {
                mContentRect.left = w/2 - h/2;
                mContentRect.top = 0;
                mContentRect.right = mContentRect.left + h;
                mContentRect.bottom = h;
            } else {
                mContentRect.left = 0;
                mContentRect.top = h/2 - w/2;
                mContentRect.right = w;
                mContentRect.bottom = mContentRect.top + w;
            }
        }
        canvas.drawColor(Color.TRANSPARENT);
        // Scales the crop onto the viewport square, so zooming changes only which bitmap pixels
        // are drawn, not where they appear.
        canvas.drawBitmap(mImageBitmap, mContentRect, mViewportRect, mBitmapPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding is removed before the viewport is chosen, so the image never draws into it.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mViewportRect = new Rect();
        // Centres a square of the shorter side along the longer one: with no padding, a 600x400
        // view gives a viewport from x 100 to 500 and y 0 to 400.
        if (viewWidth > viewHeight) {
            mViewportRect.left = getPaddingLeft() + (viewWidth/2 - viewHeight/2);
            mViewportRect.top = getPaddingTop();
            mViewportRect.right = mViewportRect.left + viewHeight;
            mViewportRect.bottom = mViewportRect.top + viewHeight;
        } else {
            mViewportRect.left = getPaddingLeft();
            mViewportRect.top = getPaddingTop() + (viewHeight/2 - viewWidth/2);
            mViewportRect.right = mViewportRect.left + viewWidth;
            mViewportRect.bottom = mViewportRect.top + viewWidth;
        }
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImageBitmap = bitmap;
        // Clearing the crop makes the next onDraw compute a fresh centred square for the new
        // bitmap's size.
        mContentRect = null;
        invalidate();
    }

    public Rect getContentRect() {
        // Returns the live crop, not a copy; it is null before the first draw.
        return mContentRect;
    }
}
