/*
 * Static wrappers over the native recognition routines inherited from DetRecLib: suggest a subject
 * for a stored face, tag a face with a subject, delete a subject, and list every subject id. Only
 * suggestSubject and getAllSubjectIds adjust what the native side returns.
 */
package com.dalvinex.detreclib.recognition;

import android.database.sqlite.SQLiteException;

import com.dalvinex.detreclib.DetRecLib;

import java.io.IOException;

public class FaceRecognition extends DetRecLib {

	public static String suggestSubject(long face_id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		String subject_name = suggestSubjectJNI(face_id);
		// An empty string from the native call means no suggestion, and is turned into null for
		// callers.
		if (subject_name.equals("")) subject_name = null;
		return subject_name;
	}
	
	public static void tagFace(long face_id, String subject_id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		tagFaceJNI(face_id, subject_id);
	}

	public static void deleteSubject(String subject_id) throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		deleteSubjectJNI(subject_id);
	}
	
	public static String[] getAllSubjectIds() throws SQLiteException, IOException, OutOfMemoryError, Exception, Error {
		// The native call fills the first num_subjects slots of this 1000-slot buffer. The result is
		// trimmed to that count.
		String[] subject_ids = new String[1000];
		int num_subjects = getAllSubjectNamesJNI(subject_ids);
		String[] result = new String[num_subjects];
		for (int i=0; i<num_subjects; i++) {
			result[i] = subject_ids[i];
		}
		return result;
	}

	protected FaceRecognition() { }

}
