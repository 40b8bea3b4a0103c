package com.dalvinex.fototiger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Photos made for the tests, in the device's Download folder, from target/photos (see pom.xml). */
public final class Photos {

	/** A JPEG of the astronaut's portrait (one face), taken at the given EXIF date. */
	public static Uri face(String name, String exifDate) throws IOException {
		return write(BitmapFactory.decodeFile("target/photos/astronaut.png"), name, exifDate);
	}

	/** The portrait stored sideways (turned a quarter clockwise), with the EXIF tag that turns it upright. */
	public static Uri faceSideways(String name) throws IOException {
		Bitmap source = BitmapFactory.decodeFile("target/photos/astronaut.png");
		android.graphics.Matrix quarter = new android.graphics.Matrix();
		quarter.postRotate(90);
		Uri photo = write(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), quarter, true), name, null);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
		exif.saveAttributes();
		return photo;
	}

	/** Another photo of the astronaut: a closer, smaller and brighter shot of her face. */
	public static Uri sameFace(String name) throws IOException {
		Bitmap source = BitmapFactory.decodeFile("target/photos/astronaut.png");
		Bitmap crop = Bitmap.createScaledBitmap(Bitmap.createBitmap(source, 60, 0, 360, 300), 300, 250, true);
		Canvas canvas = new Canvas(crop);
		Paint light = new Paint();
		light.setColor(Color.argb(30, 255, 255, 255));
		canvas.drawRect(0, 0, 300, 250, light);
		return write(crop, name, null);
	}

	/** A photo of someone else. */
	public static Uri otherFace(String name) throws IOException {
		return write(BitmapFactory.decodeFile("target/photos/messi5.jpg"), name, null);
	}

	/** A group photo: the astronaut beside someone else. */
	public static Uri twoFaces(String name) throws IOException {
		Bitmap group = Bitmap.createBitmap(1224, 512, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(group);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(BitmapFactory.decodeFile("target/photos/astronaut.png"), 0, 0, null);
		Bitmap other = BitmapFactory.decodeFile("target/photos/messi5.jpg");
		canvas.drawBitmap(Bitmap.createScaledBitmap(other, 712, 444, true), 512, 34, null);
		return write(group, name, null);
	}

	/** A photo of shapes, with no face. */
	public static Uri noFace(String name, String exifDate) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(120, 170, 220));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(250, 200, 40));
		canvas.drawCircle(300, 80, 50, paint);
		paint.setColor(Color.rgb(40, 120, 40));
		canvas.drawRect(0, 220, 400, 300, paint);
		return write(bitmap, name, exifDate);
	}

	public static File file(Uri uri) {
		return new File(uri.getPath());
	}

	private static Uri write(Bitmap bitmap, String name, String exifDate) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		if (exifDate != null) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
			exif.saveAttributes();
		}
		return Uri.fromFile(file);
	}
}
