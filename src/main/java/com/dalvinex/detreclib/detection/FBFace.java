/*
 * Immutable-from-outside description of one detected face: identifiers, an optional suggested
 * subject, the face centre, bounding-box size, head rotation, a confidence score, whether it
 * carries a recognition template and, optionally, the two eye points. The public constructors
 * chain down to the twelve-argument one, which builds the centre, dimension and rotation objects,
 * while the longer overloads add the suggestion or eye points afterwards. Faces cross Android
 * process or component boundaries as Parcels, so writeToParcel and the private Parcel constructor
 * must keep the exact same field order and presence flags.
 */
package com.dalvinex.detreclib.detection;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class FBFace implements Parcelable {

	/**
	 * Android rebuilds faces through this creator, which hands the Parcel to the private
	 * constructor below.
	 */
	public static final Parcelable.Creator<FBFace> CREATOR = new Parcelable.Creator<FBFace>() {
        public FBFace createFromParcel(Parcel in) {
            return new FBFace(in);
        }

        public FBFace[] newArray(int size) {
            return new FBFace[size];
        }
    };
    
	public String 					getSuggestion() { return this.suggestion; }
	public long						getId() { return this.id; }
	public long						getExternalId() { return this.external_id; }
	/**
	 * The field is an int and is widened to long here, so ids beyond the int range cannot be
	 * stored.
	 */
	public long						getCandidateId() { return this.candidate_id; }
	/**
	 * True only for faces built with an eye-taking constructor, or unparcelled from one that had
	 * eyes.
	 */
	public boolean					hasEyes() { return this.eye_coordinates!=null; }
	public PointF[] 				getEyeCoordinates() { return this.eye_coordinates; }
	public PointF getCenterOfFace() { return this.center; }
	public DimensionF 				getBoundingBox() { return this.dimension; }
	public Rotation 				getRotation() { return this.rotation; }
	public boolean					isSuitableForRecognition() { return this.has_template; }
	public float					getConfidence() { return this.confidence; }
	
	/**
	 * These -1 values survive only through the Parcel path or when a caller passes -1, since every
	 * public constructor assigns id, external_id and candidate_id.
	 */
	private long id = -1;
	private long external_id = -1;
	private int candidate_id = -1;
	private PointF center;
	private DimensionF dimension;
	private Rotation rotation;
	private float confidence;
	private boolean has_template;
	/**
	 * Index 0 holds the left eye and index 1 the right eye, as set by the eye-taking constructor.
	 */
	private PointF eye_coordinates[] = null;
	private String suggestion = null;
	
	public FBFace(String suggestion, long id, long external_id, int candidate_id, float x, float y, float w, float h, float yaw, float pitch, float roll, float confidence, boolean has_template,
					float left_eye_x, float left_eye_y, float right_eye_x, float right_eye_y) {
		this(id, external_id, candidate_id, x, y, w, h, yaw, pitch, roll, confidence, has_template, left_eye_x, left_eye_y, right_eye_x, right_eye_y);
		this.suggestion = suggestion;
	}
	
	public FBFace(long id, long external_id, int candidate_id, float x, float y, float w, float h, float yaw, float pitch, float roll, float confidence, boolean has_template,
					float left_eye_x, float left_eye_y, float right_eye_x, float right_eye_y) {
		// The base constructor runs first so centre, box and rotation exist before the eye array
		// is added.
		this(id, external_id, candidate_id, x, y, w, h, yaw, pitch, roll, confidence, has_template);
		this.eye_coordinates = new PointF[2];
		this.eye_coordinates[0] = new PointF(left_eye_x, left_eye_y);
		this.eye_coordinates[1] = new PointF(right_eye_x, right_eye_y);
	}
	
	public FBFace(String suggestion, long id, long external_id, int candidate_id, float x, float y, float w, float h, float yaw, float pitch, float roll, float confidence, boolean has_template) {
		this(id, external_id, candidate_id, x, y, w, h, yaw, pitch, roll, confidence, has_template);
		this.suggestion = suggestion;
	}
	
	/**
	 * Base constructor; suggestion and eye_coordinates stay null here.
	 */
	public FBFace(long id, long external_id, int candidate_id, float x, float y, float w, float h, float yaw, float pitch, float roll, float confidence, boolean has_template) {
		this.center = new PointF(x, y);
		this.dimension = new DimensionF(w, h);
		this.rotation = new Rotation(yaw, pitch, roll);
		this.confidence = confidence;
		this.has_template = has_template;
		this.candidate_id = candidate_id;
		this.id = id;
		this.external_id = external_id;
	}
	
	/**
	 * Reads exactly the sequence writeToParcel writes; a flag byte of 1 means the following value
	 * is present, anything else leaves the field at its default.
	 */
	private FBFace(Parcel in) {
		this.id = in.readLong();
		this.external_id = in.readLong();
		this.candidate_id = in.readInt();
		if (in.readByte() == 1) {
			this.suggestion = in.readString();
		}
		if (in.readByte() == 1) {
			this.center = in.readParcelable(PointF.class.getClassLoader());
		}
		if (in.readByte() == 1) {
			// Java evaluates arguments left to right, so the first float read becomes width and
			// the second height, matching the write order.
			this.dimension = new DimensionF(in.readFloat(), in.readFloat());
		}
		if (in.readByte() == 1) {
			// Same left-to-right rule gives yaw, pitch, roll in the order they were written.
			this.rotation = new Rotation(in.readFloat(), in.readFloat(), in.readFloat());
		}
		this.confidence = in.readFloat();
		this.has_template = in.readByte() == 1;
		if (in.readByte() == 1) {
			Parcelable[] eyes = in.readParcelableArray(PointF.class.getClassLoader());
			// readParcelableArray yields a Parcelable[]; copying into a new PointF[] gives the
			// field its declared array type, and a non-PointF element would raise
			// ArrayStoreException.
			this.eye_coordinates = Arrays.copyOf(eyes, eyes.length, PointF[].class);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(external_id);
		dest.writeInt(candidate_id);
		dest.writeByte(suggestion==null ? (byte)0 : (byte)1);
		if (suggestion!=null)
			dest.writeString(suggestion);
		dest.writeByte(center==null ? (byte)0 : (byte)1);
		if (center!=null)
			dest.writeParcelable(center, 0);
		dest.writeByte(dimension==null ? (byte)0 : (byte)1);
		if (dimension!=null) {
			dest.writeFloat(dimension.width);
			dest.writeFloat(dimension.height);
		}
		dest.writeByte(rotation==null ? (byte)0 : (byte)1);
		if (rotation!=null) {
			dest.writeFloat(rotation.yaw);
			dest.writeFloat(rotation.pitch);
			dest.writeFloat(rotation.roll);
		}
		dest.writeFloat(confidence);
		// Booleans are encoded as a byte, 1 for true and 0 for false.
		dest.writeByte(has_template ? (byte)1 : (byte)0);
		dest.writeByte(eye_coordinates==null ? (byte)0 : (byte)1);
		if (eye_coordinates!=null)
			dest.writeParcelableArray(eye_coordinates, 0);
	}

	/**
	 * Face rotation through x, y and z axes
	 */
	public class Rotation {
		/**
		 * Yaw - rotation around the vertical y axis
		 */
		public float yaw;
		/**
		 * Pitch - rotation around the horizontal x axis
		 */
		public float pitch;
		/**
		 * Roll - rotation around the z axis
		 */
		public float roll;
		
		/**
		 * @param yaw Rotation around the vertical y axis
		 * @param pitch Rotation around the horizontal x axis
		 * @param roll Rotation around the z axis
		 */
		public Rotation(float yaw, float pitch, float roll) {
			this.yaw = yaw;
			this.pitch = pitch;
			this.roll = roll;
		}
	}
	
	/**
	 * Face bounding box
	 */
	public class DimensionF {
		/**
		 * Face bounding box width
		 */
		public float width;
		/**
		 * Face bounding box height
		 */
		public float height;
		
		/**
		 * @param width Bounding box width
		 * @param height Bounding box height
		 */
		public DimensionF(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}
	
}
