/*
 * Turns detected faces into square crop rectangles in image pixels, then cuts and stores those
 * crops. Platform detector faces are sized from their eye distance; FBFace results are sized from
 * their bounding box after rotation by roll. Both kinds of rectangle are kept inside the given
 * width and height. A FaceImageExtractor holds a context and an image URI until recycle. It
 * decodes a rectangle from that image at a coarse enough sample size, and saveBitmap writes the
 * result as a JPEG into the app's private "faces" folder, returning a FileProvider URI.
 */
package com.dalvinex.fototiger.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.fototiger.library.app.FotobounceApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility for platform specific face operations
 */

public class FaceUtility {

    /**
     * Delegates with both limits set to zero and a scale of 1.
     */
    public static Rect faceToRect(FaceDetector.Face face) {
        return faceToRect(face, 0, 0);
    }

    public static Rect faceToRect(FaceDetector.Face face, int maxWidth, int maxHeight) {
        return faceToRect(face, maxWidth, maxHeight, 1);
    }

    /**
     * Builds a square whose half-side is twice the eye distance, cut down so no side crosses an
     * image edge. The midpoint, eye distance and limits are all multiplied by faceSize. Example:
     * eye distance 20, midpoint (50,100), limits 400x400, scale 1 gives size 40 and the rectangle
     * 10,60 to 90,140.
     */
    public static Rect faceToRect(FaceDetector.Face face, int maxWidth, int maxHeight, int faceSize) {
        maxWidth *= faceSize;
        maxHeight *= faceSize;
        PointF midPoint = new PointF();
        face.getMidPoint(midPoint);
        float eyeDistance = face.eyesDistance();
        float size = 2 * eyeDistance * faceSize;
        if (size > midPoint.y * faceSize) {
            size = midPoint.y * faceSize;
        }
        if (size > midPoint.x * faceSize) {
            size = midPoint.x * faceSize;
        }
        if (size > maxWidth - midPoint.x * faceSize) {
            size = maxWidth - midPoint.x * faceSize;
        }
        if (size > maxHeight - midPoint.y * faceSize) {
            size = maxHeight - midPoint.y * faceSize;
        }
        // Flooring keeps the half-side whole, so the left/right and top/bottom offsets from the
        // centre match.
        size = (float)Math.floor(size);
        Rect rect = new Rect();
        // The centre is scaled before it is truncated, as in the clamps above.
        rect.left = (int)(midPoint.x * faceSize) - (int)size;
        rect.right = (int)(midPoint.x * faceSize) + (int)size;
        rect.top = (int)(midPoint.y * faceSize) - (int)size;
        rect.bottom = (int)(midPoint.y * faceSize) + (int)size;
        return rect;
    }
    
    /**
     * Turns the box into a square covering it after rotation by roll, centred on the face and kept
     * inside maxWidth x maxHeight. The right and bottom values are left + 2*half_span - 1 and top
     * + 2*half_span - 1.
     */
    public static Rect faceToRect(FBFace face, int maxWidth, int maxHeight) {
        PointF center = face.getCenterOfFace();
        FBFace.DimensionF box = face.getBoundingBox();
        FBFace.Rotation rot = face.getRotation();
        float half_width = box.width/2;
        float half_height = box.height/2;
        float hypotenuse = (float)Math.pow(half_width*half_width+half_height*half_height, 0.5);
        // Angles from the centre to the four box corners; adding PI gives the corners opposite the
        // first two.
        double[] angle = {Math.atan(half_height/half_width),
                Math.atan(-half_height/half_width),
                Math.atan(half_height/half_width)+Math.PI,
                Math.atan(-half_height/half_width)+Math.PI};
        PointF []point = new PointF[4];
        // roll is used as degrees; each corner is rotated by it around the centre at distance
        // hypotenuse.
        double rads = Math.toRadians(rot.roll);
        int i;
        for (i=0; i<4; i++) {
            point[i] = new PointF((float)Math.cos(angle[i]+rads)*hypotenuse,
                    (float)Math.sin(angle[i]+rads)*hypotenuse);
        }
        PointF top_left = new PointF(point[0].x,point[0].y);
        PointF bottom_right = new PointF(top_left.x, top_left.y);
        for (i=0; i<4; i++) {
            if (point[i].x<top_left.x) top_left.x=point[i].x;
            if (point[i].y<top_left.y) top_left.y=point[i].y;
            if (point[i].x>bottom_right.x) bottom_right.x = point[i].x;
            if (point[i].y>bottom_right.y) bottom_right.y = point[i].y;
        }
        float hor_span = bottom_right.x-top_left.x;
        float ver_span = bottom_right.y-top_left.y;
        // Half of the larger span of the rotated corners. Example: a 100x100 box gives 50 at roll
        // 0, and round(70.71) = 71 at roll 45.
        int half_span = Math.round(Math.max(hor_span,ver_span)/2);
        Rect rect = new Rect();
        // Places the square on each axis, shifting it off an edge when it overhangs. Example for
        // width 400 and half_span 50: centre x 30 gives 0 to 99, and centre x 380 gives 300 to
        // 399. If a side still overhangs, half_span becomes half the smaller limit and both axes
        // are placed again. For non-negative limits that size fits, so the next pass breaks.
        for (;;) {
            rect.left=(int) center.x - half_span;
            if (rect.left < 0) {
                rect.left = 0;
                rect.right = half_span * 2 - 1;
                if (rect.right >= maxWidth) {
                    half_span = Math.min(maxWidth, maxHeight) / 2;
                    continue;
                }
            } else {
                rect.right = (int) center.x + half_span - 1;
                if (rect.right >= maxWidth) {
                    rect.right = maxWidth - 1;
                    rect.left = rect.right - half_span * 2 + 1;
                    if (rect.left < 0) {
                        half_span = Math.min(maxWidth, maxHeight) / 2;
                        continue;
                    }
                }
            }
            rect.top = (int)center.y - half_span;
            if (rect.top < 0) {
                rect.top = 0;
                rect.bottom = half_span*2-1;
                if (rect.bottom >= maxHeight) {
                    half_span = Math.min(maxWidth, maxHeight) / 2;
                    continue;
                }
            } else {
                rect.bottom = (int) center.y + half_span - 1;
                if (rect.bottom >= maxHeight) {
                    rect.bottom = maxHeight - 1;
                    rect.top = rect.bottom - half_span * 2 + 1;
                    if (rect.top < 0) {
                        half_span = Math.min(maxWidth, maxHeight) / 2;
                        continue;
                    }
                }
            }
            break;
        }
        return rect;
    }

    /**
     * Class to assist with extracting faces from images
     */
    public static class FaceImageExtractor {

        /**
         * Caps the decoded pixel count at 320*320 rather than each side.
         */
        public final static int BITMAP_SIZE = 320;

        /**
         * Set by the constructor and nulled by recycle; both extractor methods rely on them.
         */
        private Context mContext;
        private Uri mImageUri;

        /**
         * Create a new face extractor
         * @param context Application context
         * @param imageUri URI of the image to extract faces from
         */
        public FaceImageExtractor(Context context, Uri imageUri) throws FileNotFoundException {
            mContext = context;
            mImageUri = imageUri;
        }

        /**
         * Extract a bitmap containing only the face from the image provided when the class was created
         * @param faceRect Rectangle describing the location of the face in the image, in pixels
         *                 within the bounds of the image
         * @return Bitmap containing only the face
         * @throws Exception
         */
        public Bitmap extractFaceBitmap(Rect faceRect) throws Exception {
            // A decoder is opened on each call and released in the finally block below.
            BitmapUtility.RegionDecoder regionDecoder = new BitmapUtility.RegionDecoder(mContext, mImageUri);
            int faceSampleSize = 1;
            Rect rect = new Rect(faceRect);
            // Sample size doubles: 1, 2, 4, 8 and so on. Example: a 1000x1000 face needs 4, giving
            // 250x250, within 320x320.
            while ((rect.width()/faceSampleSize)*(rect.height()/faceSampleSize) > BITMAP_SIZE*BITMAP_SIZE) {
                faceSampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = faceSampleSize;
            Bitmap faceBitmap = null;
            try {
                // Retries with a doubled sample size after each OutOfMemoryError, up to
                // 2^(sqrt(faceSampleSize)+4). Example: a start of 4 tries 4, 8, 16 and 32, then
                // stops at 64.
                while (faceBitmap == null && options.inSampleSize < Math.pow(2, Math.sqrt(faceSampleSize)+4)) {
                    try {
                        faceBitmap = regionDecoder.decodeRegion(rect, options);
                    } catch (OutOfMemoryError e) {
                        options.inSampleSize *= 2;
                    } catch (FileNotFoundException e) {
                        // Sets the sample size to the retry bound, truncated to an int. With a
                        // start of 4 that is 64, which ends the loop and leaves the bitmap null.
                        options.inSampleSize = (int)Math.pow(2, Math.sqrt(faceSampleSize) + 4);
                    }
                }
            } finally {
                regionDecoder.recycle();
            }
            // Null when every attempt ran out of memory.
            return faceBitmap;
        }

        /**
         * Save an extracted face bitmap
         * @param bitmap Bitmap containing the extracted face
         * @param faceId ID of the face
         * @return URI of the face image
         */
        public Uri saveBitmap(Bitmap bitmap, long faceId) {
            File dir = new File(mContext.getFilesDir(), "faces");
            if (!dir.exists()) {
                dir.mkdir();
            }
            // One file per faceId; saving the same id again overwrites the earlier image.
            File faceFile = new File(dir, "face"+faceId+".jpg");
            try {
                FileOutputStream dst = new FileOutputStream(faceFile);
                // The bitmap is recycled right after compressing, so callers can't use it after
                // this call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, dst);
                bitmap.recycle();
                try {
                    dst.flush();
                } finally {
                    dst.close();
                }
                // Returns a content URI through the application's FileProvider authority instead
                // of a file URI.
                return FileProvider.getUriForFile(mContext, FotobounceApplication.getApplication().getFileProviderAuthority(), faceFile);
            } catch (FileNotFoundException e) {
                Log.d("FaceDetection", "FileNotFoundException: "+e.getMessage());
            } catch (IOException e) {
                Log.d("FaceDetection", "IOException 1: "+e.getMessage());
            }
            // Reached only after one of the two exceptions above has been logged.
            return null;
        }

        /**
         * Recycle the FaceImageExtractor object
         */
        public void recycle() {
            // Calls made after recycle have no context or image URI to work with.
            mImageUri = null;
            mContext = null;
        }
    }
}
