/*
 * Static entry points for face detection that first turn the image's EXIF orientation into a
 * rotation code, then pass the file name, hash and optional seed faces to native routines
 * inherited from DetRecLib. Results come back either as FBFace arrays or, in the trickle variants,
 * through a DetRecMessenger or OnFindFacesCallback, with only the count logged here. Stored faces
 * can also be deleted or loaded by id.
 */
package com.dalvinex.detreclib.detection;

import android.database.sqlite.SQLiteException;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.util.Log;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.detreclib.DetRecMessenger;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FaceDetection extends DetRecLib {
	
	public interface OnFindFacesCallback {
		public void onFindFaces(FBFace[] faces);
	}
	
	protected FaceDetection() { }
	
	/**
	 * Maps EXIF orientation to a quarter-turn code: 90 gives 3, 180 gives 2, 270 gives 1; normal,
	 * flipped or missing tags give 0. ExifInterface throws IOException if the file cannot be read.
	 */
	private static int getImageOrientation(String fileName) throws IOException {
		int orientation = (new ExifInterface(fileName)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    	int rotate = 0;
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
        	rotate = 3;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
        	rotate = 2;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
        	rotate = 1;
            break;
        }
        return rotate;
	}

	public static FBFace[] findFaces(String fileName, String fileHash) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		// The native call fills the first num_faces slots of this 1000-slot buffer, and the loop
		// below copies just those into a result of exact length.
		FBFace[] out_faces = new FBFace[1000];
		int rotate = getImageOrientation(fileName);
		int num_faces = detectFacesJNI(fileName, fileHash, null, out_faces, rotate);
		Log.i("DetRecLib", "Found " + num_faces + " faces.");
		FBFace[] result = new FBFace[num_faces];
		for (int i=0; i<num_faces; i++) {
			result[i] = out_faces[i];
		}
		return result;
	}
	
	/**
	 * Detect faces in an image using a list of faces found by android.media.FaceDetector
	 * @param fileName Path and file name of the image
	 * @param fileHash Hash of the image file
	 * @param in_faces List of faces detected by android.media.FaceDetector
	 * @param sampleSize Scale factor from the android.media.FaceDetector sample image to the full image
	 * @return Array of detected faces
	 */
	public static FBFace[] findFaces(String fileName, String fileHash, FaceDetector.Face[] in_faces, int sampleSize)
			throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		// Each FaceDetector face is scaled to full-image coordinates: with sampleSize 4, a
		// midpoint of (50, 30) becomes (200, 120) and an eye distance of 20 becomes 80. face_id -1
		// marks a face with no stored id.
		InFace[] in_faces_java = new InFace[in_faces.length];
		FBFace[] out_faces = new FBFace[in_faces.length];
		for (int i=0; i<in_faces.length; i++) {
			PointF point = new PointF();
			in_faces[i].getMidPoint(point);
			in_faces_java[i] = new InFace(
					-1,
					in_faces[i].eyesDistance() * sampleSize,
					point.x * sampleSize,
					point.y * sampleSize
			);
		}
		int rotate = getImageOrientation(fileName);
		int num_faces = detectFacesJNI(fileName, fileHash, in_faces_java, out_faces, rotate);
		Log.i("DetRecLib", "Found " + num_faces + " faces.");
		// The array is returned at its full in_faces length; num_faces is only logged.
		return out_faces;
	}

	public static void findFaces(String fileName, String fileHash, DetRecMessenger msg) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		int rotate = getImageOrientation(fileName);
		// Faces are delivered through msg as they are found, so nothing is returned.
		int num_faces = detectFacesWithTrickleJNI(fileName, fileHash, null, rotate, msg);
		Log.i("DetRecLib", "Found " + num_faces + " faces.");
	}
	
	public static void findFaces(String fileName, String fileHash, OnFindFacesCallback callback) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		int rotate = getImageOrientation(fileName);
		// Same trickle detection, but results arrive through callback.onFindFaces.
		int num_faces = detectFacesWithTrickleUsingCallbackJNI(fileName, fileHash, null, rotate, callback);
		Log.i("DetRecLib", "Found " + num_faces + " faces.");
	}
	
	public static void findFaces(String fileName, String fileHash, InFace[] fd_eyecenters, DetRecMessenger msg) throws FileNotFoundException, SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		int rotate = getImageOrientation(fileName);
		int num_faces = detectFacesWithTrickleJNI(fileName, fileHash, fd_eyecenters, rotate, msg);
		Log.i("DetRecLib", "Found " + num_faces + " faces.");
	}

	public static void deleteFace(long id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		deleteFaceJNI(id);
	}
	
	public static FBFace loadFace(long id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		// A one-slot array serves as the native out parameter; the slot stays null if the native
		// call leaves it unset.
		FBFace out_face[] = new FBFace[1];
		loadFaceJNI(id, out_face);
		return out_face[0];
	}

}
