/*
 * Seed face handed to native detection, given by an id plus the eye distance and the centre point
 * between the eyes. It is Parcelable, writing the id and three floats in a fixed order that the
 * private constructor reads back in the same order.
 */
package com.dalvinex.detreclib.detection;

import android.os.Parcel;
import android.os.Parcelable;

public class InFace implements Parcelable {

	public static final Parcelable.Creator<InFace> CREATOR = new Parcelable.Creator<InFace>() {
        public InFace createFromParcel(Parcel in) {
            return new InFace(in);
        }

        public InFace[] newArray(int size) {
            return new InFace[size];
        }
    };

	public InFace(long face_id, float eye_distance, float center_eye_x, float center_eye_y) {
		this.face_id = face_id;
		this.eye_distance = eye_distance;
		this.center_eye_x = center_eye_x;
		this.center_eye_y = center_eye_y;
	}
	
	private InFace(Parcel in) {
		this.face_id = in.readLong();
		this.eye_distance = in.readFloat();
		this.center_eye_x = in.readFloat();
		this.center_eye_y = in.readFloat();		
	}
	
	/**
	 * FaceDetection passes -1 here for faces found by android.media.FaceDetector.
	 */
	public long face_id;
	public float eye_distance;
	public float center_eye_x;
	public float center_eye_y;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(face_id);
		dest.writeFloat(eye_distance);
		dest.writeFloat(center_eye_x);
		dest.writeFloat(center_eye_y);
	}
}
