/*
 * Stand-in for libdetrec.so, the native face detection and recognition engine that
 * com.dalvinex.detreclib.DetRecLib loads. Each native method hands its call to the Java engine
 * com.dalvinex.host.FaceEngine (stubs/host), on the calling thread; a Java exception it throws
 * stays pending and reaches DetRecLib's caller.
 */
#include <jni.h>

#define ENGINE "com/dalvinex/host/FaceEngine"

static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, ENGINE);
    *method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return *method ? cls : NULL;
}

JNIEXPORT void JNICALL Java_com_dalvinex_detreclib_DetRecLib_initializeContextJNI(JNIEnv *env, jclass cls,
        jstring filesDir, jstring modelsPath, jstring dbPath, jstring dbVersion, jint matrixTemplateVersion,
        jfloat subjectRecognitionThreshold, jint detectorVersion, jfloat detectionSizeRange,
        jint rollRangeLarge, jint rollRangeSmall, jint yawRangeLarge, jint yawRangeSmall,
        jfloat detectionConfidenceThreshold, jboolean reduceThresholdCalculation, jboolean attemptMultiThreading,
        jstring logsPath, jstring logsLevel, jint logsFileMax, jboolean normalizeFaceCoordinates)
{
    jmethodID m;
    jclass e = engine(env, "initialize", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;FFLjava/lang/String;Ljava/lang/String;I)V", &m);
    jvalue args[8];
    args[0].l = filesDir;
    args[1].l = modelsPath;
    args[2].l = dbPath;
    args[3].f = subjectRecognitionThreshold;
    args[4].f = detectionSizeRange;
    args[5].l = logsPath;
    args[6].l = logsLevel;
    args[7].i = logsFileMax;
    if (e) (*env)->CallStaticVoidMethodA(env, e, m, args);
}

JNIEXPORT void JNICALL Java_com_dalvinex_detreclib_DetRecLib_destroyContextJNI(JNIEnv *env, jclass cls)
{
    jmethodID m;
    jclass e = engine(env, "destroy", "()V", &m);
    if (e) (*env)->CallStaticVoidMethodA(env, e, m, NULL);
}

JNIEXPORT jint JNICALL Java_com_dalvinex_detreclib_DetRecLib_detectFacesJNI(JNIEnv *env, jclass cls,
        jstring filePath, jstring fileHash, jobjectArray orientations, jobjectArray detectionFaceIds, jint rotate)
{
    jmethodID m;
    jclass e = engine(env, "detectInto", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;I)I", &m);
    jvalue args[4];
    args[0].l = filePath;
    args[1].l = fileHash;
    args[2].l = detectionFaceIds;
    args[3].i = rotate;
    return e ? (*env)->CallStaticIntMethodA(env, e, m, args) : 0;
}

static jint detect_and_report(JNIEnv *env, const char *name, jstring filePath, jstring fileHash, jint rotate, jobject target)
{
    jmethodID m;
    jclass e = engine(env, name, "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)I", &m);
    jvalue args[4];
    args[0].l = filePath;
    args[1].l = fileHash;
    args[2].i = rotate;
    args[3].l = target;
    return e ? (*env)->CallStaticIntMethodA(env, e, m, args) : 0;
}

JNIEXPORT jint JNICALL Java_com_dalvinex_detreclib_DetRecLib_detectFacesWithTrickleUsingCallbackJNI(JNIEnv *env, jclass cls,
        jstring filePath, jstring fileHash, jobjectArray orientations, jint rotate, jobject callback)
{
    return detect_and_report(env, "detectWithCallback", filePath, fileHash, rotate, callback);
}

JNIEXPORT jint JNICALL Java_com_dalvinex_detreclib_DetRecLib_detectFacesWithTrickleJNI(JNIEnv *env, jclass cls,
        jstring filePath, jstring fileHash, jobjectArray orientations, jint rotate, jobject listener)
{
    return detect_and_report(env, "detectWithListener", filePath, fileHash, rotate, listener);
}

JNIEXPORT jstring JNICALL Java_com_dalvinex_detreclib_DetRecLib_suggestSubjectJNI(JNIEnv *env, jclass cls, jlong faceId)
{
    jmethodID m;
    jclass e = engine(env, "suggestSubject", "(J)Ljava/lang/String;", &m);
    jvalue args[1];
    args[0].j = faceId;
    return e ? (jstring) (*env)->CallStaticObjectMethodA(env, e, m, args) : NULL;
}

JNIEXPORT void JNICALL Java_com_dalvinex_detreclib_DetRecLib_tagFaceJNI(JNIEnv *env, jclass cls, jlong faceId, jstring subjectName)
{
    jmethodID m;
    jclass e = engine(env, "tagFace", "(JLjava/lang/String;)V", &m);
    jvalue args[2];
    args[0].j = faceId;
    args[1].l = subjectName;
    if (e) (*env)->CallStaticVoidMethodA(env, e, m, args);
}

JNIEXPORT void JNICALL Java_com_dalvinex_detreclib_DetRecLib_loadFaceJNI(JNIEnv *env, jclass cls, jlong faceId, jobjectArray face)
{
    jmethodID m;
    jclass e = engine(env, "loadFace", "(J[Ljava/lang/Object;)V", &m);
    jvalue args[2];
    args[0].j = faceId;
    args[1].l = face;
    if (e) (*env)->CallStaticVoidMethodA(env, e, m, args);
}

JNIEXPORT void JNICALL Java_com_dalvinex_detreclib_DetRecLib_deleteFaceJNI(JNIEnv *env, jclass cls, jlong faceId)
{
    jmethodID m;
    jclass e = engine(env, "deleteFace", "(J)V", &m);
    jvalue args[1];
    args[0].j = faceId;
    if (e) (*env)->CallStaticVoidMethodA(env, e, m, args);
}

JNIEXPORT void JNICALL Java_com_dalvinex_detreclib_DetRecLib_deleteSubjectJNI(JNIEnv *env, jclass cls, jstring subjectId)
{
    jmethodID m;
    jclass e = engine(env, "deleteSubject", "(Ljava/lang/String;)V", &m);
    jvalue args[1];
    args[0].l = subjectId;
    if (e) (*env)->CallStaticVoidMethodA(env, e, m, args);
}

JNIEXPORT jint JNICALL Java_com_dalvinex_detreclib_DetRecLib_getAllSubjectNamesJNI(JNIEnv *env, jclass cls, jobjectArray subjectNameArray)
{
    jmethodID m;
    jclass e = engine(env, "getAllSubjectNames", "([Ljava/lang/Object;)I", &m);
    jvalue args[1];
    args[0].l = subjectNameArray;
    return e ? (*env)->CallStaticIntMethodA(env, e, m, args) : 0;
}
