package com.dalvinex.detreclib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int models_files=0x7f0e0000;
    }
    public static final class bool {
        public static final int attempt_multi_threading=0x7f0d0001;
        public static final int normalize_face_coordinates=0x7f0d0002;
        public static final int reduce_threshold_calculation=0x7f0d0000;
    }
    public static final class integer {
        public static final int detection_roll_range_large=0x7f0c0005;
        public static final int detection_roll_range_small=0x7f0c0006;
        public static final int detection_yaw_range_large=0x7f0c0007;
        public static final int detection_yaw_range_small=0x7f0c0008;
        public static final int detector_version=0x7f0c0004;
        public static final int jni_logs_file_max=0x7f0c0001;
        public static final int matrix_template_version=0x7f0c0003;
        public static final int max_dim_size=0x7f0c0002;
    }
    public static final class raw {
        public static final int haarcascade_frontalface_alt2=0x7f060001;
        public static final int haarcascade_mcs_lefteye=0x7f060002;
        public static final int haarcascade_mcs_mouth=0x7f060003;
        public static final int haarcascade_mcs_nose=0x7f060004;
        public static final int haarcascade_mcs_righteye=0x7f060005;
        public static final int haarcascade_profileface=0x7f060006;
        public static final int lbpcascade_frontalface=0x7f060007;
        public static final int lbpcascade_profileface=0x7f060008;
        public static final int matrix06=0x7f060009;
    }
    public static final class string {
        public static final int app_name=0x7f090046;
        public static final int detection_confidence_threshold=0x7f090051;
        public static final int detection_size_range=0x7f090050;
        public static final int hash_suffix=0x7f09004d;
        public static final int jni_db_path_name=0x7f09004a;
        public static final int jni_db_version=0x7f09004b;
        public static final int jni_logs_level=0x7f090049;
        public static final int jni_logs_path_name=0x7f090048;
        public static final int jni_rec_db_name=0x7f09004c;
        public static final int models_path_name=0x7f090047;
        public static final int subject_recognition_threshold=0x7f09004f;
        public static final int temp_image_file_name=0x7f09004e;
    }
}
