package com.dalvinex.fototiger.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Decoding, sizes, checksums and EXIF data of the images the app handles. Images are opened
 * through the ContentResolver, so file, MediaStore, document and FileProvider URIs all work.
 * Every size and rectangle is in the raw pixels of the image file, before any EXIF rotation.
 */
public class BitmapUtility {

	private static InputStream open(Context context, Uri uri) throws FileNotFoundException {
		InputStream stream = context.getContentResolver().openInputStream(uri);
		if (stream == null) {
			throw new FileNotFoundException("Can't open " + uri);
		}
		return stream;
	}

	private static void close(InputStream stream) {
		try {
			stream.close();
		} catch (IOException ignore) {
		}
	}

	/**
	 * Checksum of the decoded pixels: the same pixels give the same lower-case hex string
	 * whatever the file format, other pixels another.
	 * @throws FileNotFoundException if the URI can't be opened or holds no image
	 */
	public static String getBitmapChecksumFromUri(Context context, Uri uri) throws FileNotFoundException {
		Bitmap bitmap = getBitmapFromUri(context, uri);
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int width = bitmap.getWidth();
			int[] row = new int[width];
			byte[] bytes = new byte[width * 4];
			digest.update((width + "x" + bitmap.getHeight()).getBytes());
			for (int y = 0; y < bitmap.getHeight(); y++) {
				bitmap.getPixels(row, 0, width, 0, y, width, 1);
				for (int x = 0; x < width; x++) {
					bytes[x * 4] = (byte) (row[x] >>> 24);
					bytes[x * 4 + 1] = (byte) (row[x] >>> 16);
					bytes[x * 4 + 2] = (byte) (row[x] >>> 8);
					bytes[x * 4 + 3] = (byte) row[x];
				}
				digest.update(bytes);
			}
			StringBuilder checksum = new StringBuilder();
			for (byte b : digest.digest()) {
				checksum.append(String.format("%02x", b & 0xff));
			}
			return checksum.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} finally {
			bitmap.recycle();
		}
	}

	/** The whole image at full size. */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) throws FileNotFoundException {
		return getBitmapFromUri(context, uri, new BitmapFactory.Options());
	}

	/** The image sampled down to about the given size, never below it. */
	public static Bitmap getBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = getInSampleSize(context, uri, reqWidth, reqHeight);
		return getBitmapFromUri(context, uri, options);
	}

	/**
	 * The image decoded with the caller's options. An OutOfMemoryError reaches the caller, which
	 * may retry with a larger sample size.
	 * @throws FileNotFoundException if the URI can't be opened or holds no image
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
		InputStream stream = open(context, uri);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			if (bitmap == null) {
				throw new FileNotFoundException("No image in " + uri);
			}
			return bitmap;
		} finally {
			close(stream);
		}
	}

	/** The largest power of two that still leaves the image at least reqWidth x reqHeight. */
	public static int getInSampleSize(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
		Point size = getBitmapSize(context, uri);
		int inSampleSize = 1;
		while (size.x / (inSampleSize * 2) >= reqWidth && size.y / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** A size x size thumbnail of the image's centre square, or null if it can't be decoded. */
	public static Bitmap getSquareBitmap(Context context, Uri uri, int size) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = getInSampleSize(context, uri, size, size);
		Bitmap bitmap;
		try {
			bitmap = getBitmapFromUri(context, uri, options);
		} catch (FileNotFoundException e) {
			// A file that opens but holds no image gives no thumbnail; a missing file throws.
			close(open(context, uri));
			return null;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		if (square != scaled) {
			square.recycle();
		}
		if (bitmap != square) {
			bitmap.recycle();
		}
		return scaled;
	}

	/** Width and height of the image in pixels, read from its header. */
	public static Point getBitmapSize(Context context, Uri uri) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream stream = open(context, uri);
		try {
			BitmapFactory.decodeStream(stream, null, options);
		} finally {
			close(stream);
		}
		return new Point(options.outWidth, options.outHeight);
	}

	private static ExifInterface getExif(Context context, Uri uri) {
		InputStream stream = null;
		try {
			stream = open(context, uri);
			return new ExifInterface(stream);
		} catch (Exception e) {
			return null;
		} finally {
			if (stream != null) {
				close(stream);
			}
		}
	}

	/** Where the photo was taken, from its EXIF GPS data, or null. */
	public static Location getImageLocation(Context context, Uri uri) {
		ExifInterface exif = getExif(context, uri);
		float[] latLong = new float[2];
		if (exif == null || !exif.getLatLong(latLong)) {
			return null;
		}
		Location location = new Location("exif");
		location.setLatitude(latLong[0]);
		location.setLongitude(latLong[1]);
		return location;
	}

	/** When the photo was taken, in ms, from its EXIF date (local time), or null. */
	public static Long getImageDate(Context context, Uri uri) {
		ExifInterface exif = getExif(context, uri);
		if (exif == null) {
			return null;
		}
		String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
		if (date == null) {
			date = exif.getAttribute(ExifInterface.TAG_DATETIME);
		}
		try {
			return date == null ? null : new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Decodes rectangles of an image without decoding the whole of it.
	 */
	public static class RegionDecoder {
		private final BitmapRegionDecoder mDecoder;

		public RegionDecoder(Context context, Uri uri) throws IOException {
			InputStream stream = open(context, uri);
			try {
				mDecoder = BitmapRegionDecoder.newInstance(stream, false);
			} finally {
				close(stream);
			}
		}

		/** The rectangle, in image pixels, sampled by options.inSampleSize. */
		public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) throws FileNotFoundException {
			if (mDecoder == null || mDecoder.isRecycled()) {
				throw new FileNotFoundException("The image is no longer open");
			}
			return mDecoder.decodeRegion(rect, options);
		}

		public void recycle() {
			if (mDecoder != null) {
				mDecoder.recycle();
			}
		}
	}
}
