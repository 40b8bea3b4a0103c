/*
 * Stand-in for the face detection and recognition engine behind libdetrec.so (stubs/native):
 * the C library hands each native call of com.dalvinex.detreclib.DetRecLib to this class.
 * Detection hands on to OpenCV (org.openpnp:opencv) with the LBP frontal face cascade that
 * DetRecLib copies into its models folder; each face's eyes are placed where that model puts
 * them in its box. Each face gets an id of 1 or more that is never reused and a template (its
 * upright crop, 48x48, equalised) for recognition: a suggestion is the subject of the closest
 * tagged other face whose distance (1 - normalised correlation) is within the
 * subject_recognition_threshold setting. The state persists as JSON at the db path DetRecLib
 * passes; one lock guards every call, and callbacks run on the calling thread outside it.
 * At the INFO level or below, each call writes a line of what was asked and what came out to a
 * log file in the logs folder DetRecLib passes: a new file per initialisation, the oldest
 * removed beyond the given file count.
 */
package com.dalvinex.host;

import com.dalvinex.detreclib.DetRecMessenger;
import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.detreclib.detection.FaceDetection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FaceEngine {
    private static final String CASCADE = "lbpcascade_frontalface.xml";
    private static final int TEMPLATE_SIDE = 48;
    private static final Object LOCK = new Object();

    private static CascadeClassifier sDetector;
    private static File sDbFile;
    private static float sThreshold;
    private static float sMinFaceFraction;
    private static JSONObject sDb;
    private static File sLogFile;

    static void initialize(String filesDir, String modelsPath, String dbPath, float subjectRecognitionThreshold, float detectionSizeRange,
            String logsPath, String logsLevel, int logsFileMax) throws IOException, JSONException {
        synchronized (LOCK) {
            sLogFile = null;
            if (Arrays.asList("VERBOSE", "DEBUG", "INFO").contains(logsLevel)) {
                File logs = resolve(filesDir, logsPath);
                logs.mkdirs();
                File[] old = logs.listFiles((dir, name) -> name.startsWith("detrec-") && name.endsWith(".log"));
                Arrays.sort(old);
                for (int i = 0; i <= old.length - Math.max(1, logsFileMax); i++) {
                    old[i].delete();
                }
                sLogFile = new File(logs, "detrec-" + System.currentTimeMillis() + ".log");
            }
            nu.pattern.OpenCV.loadLocally();
            File cascade = new File(resolve(filesDir, modelsPath), CASCADE);
            CascadeClassifier detector = new CascadeClassifier(cascade.getPath());
            if (detector.empty()) {
                throw new FileNotFoundException("No face model at " + cascade);
            }
            sDetector = detector;
            sThreshold = subjectRecognitionThreshold;
            sMinFaceFraction = detectionSizeRange;
            sDbFile = resolve(filesDir, dbPath);
            sDb = sDbFile.isFile() ? new JSONObject(new String(Files.readAllBytes(sDbFile.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject().put("last_id", 0).put("faces", new JSONObject());
            log("initialize models " + cascade + ", db " + sDbFile + ": " + faces().length() + " faces known");
        }
    }

    static void destroy() {
        synchronized (LOCK) {
            log("destroy");
            sDetector = null;
            sDb = null;
        }
    }

    private static void log(String line) {
        if (sLogFile != null) {
            try {
                Files.write(sLogFile.toPath(), (LocalDateTime.now() + " INFO " + line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignore) {
            }
        }
    }

    private static File resolve(String filesDir, String path) {
        return path.startsWith("/") ? new File(path) : new File(filesDir, path);
    }

    private static JSONObject faces() {
        if (sDb == null) {
            throw new IllegalStateException("The face engine is not initialized");
        }
        return sDb.optJSONObject("faces");
    }

    private static void save() throws IOException {
        sDbFile.getParentFile().mkdirs();
        Files.write(sDbFile.toPath(), sDb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Detects the faces of an image; an image seen before (same hash) gives its stored faces. */
    static FBFace[] detect(String path, String hash, int rotate) throws IOException, JSONException {
        synchronized (LOCK) {
            JSONObject faces = faces();
            List<FBFace> found = new ArrayList<>();
            if (hash != null) {
                for (Iterator<String> ids = faces.keys(); ids.hasNext(); ) {
                    JSONObject face = faces.getJSONObject(ids.next());
                    if (hash.equals(face.optString("hash", null))) {
                        found.add(toFBFace(face));
                    }
                }
                if (!found.isEmpty()) {
                    log("detect " + path + " (" + hash + ", rotate " + rotate + "): " + found.size() + " faces known for the image");
                    return found.toArray(new FBFace[0]);
                }
            }
            // The file's own pixels: the rotation is the caller's code, not the decoder's.
            Mat raw = Imgcodecs.imread(path, Imgcodecs.IMREAD_GRAYSCALE | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
            if (raw.empty()) {
                throw new FileNotFoundException("No image at " + path);
            }
            // The rotate code is the number of quarter turns, counter-clockwise, that make the
            // image upright; faces are found upright and reported in the file's pixels.
            Mat upright = raw;
            for (int i = 0; i < rotate; i++) {
                Mat turned = new Mat();
                Core.rotate(upright, turned, Core.ROTATE_90_COUNTERCLOCKWISE);
                upright = turned;
            }
            Imgproc.equalizeHist(upright, upright);
            int minSide = Math.max(24, (int) (Math.min(upright.cols(), upright.rows()) * sMinFaceFraction));
            MatOfRect rects = new MatOfRect();
            sDetector.detectMultiScale(upright, rects, 1.1, 5, 0, new Size(minSide, minSide), new Size());
            for (Rect r : rects.toArray()) {
                // The face's centre, then its left and right eye where the frontal face model
                // puts them in its box
                double[][] points = {{r.x + r.width / 2.0, r.y + r.height / 2.0},
                        {r.x + 0.3 * r.width, r.y + 0.38 * r.height}, {r.x + 0.7 * r.width, r.y + 0.38 * r.height}};
                int width = upright.cols(), height = upright.rows();
                for (int i = 0; i < rotate; i++) {
                    // Undo one counter-clockwise quarter turn of an image that was height x width.
                    for (int p = 0; p < points.length; p++) {
                        points[p] = new double[]{height - points[p][1], points[p][0]};
                    }
                    int side = width;
                    width = height;
                    height = side;
                }
                long id = sDb.getLong("last_id") + 1;
                sDb.put("last_id", id);
                JSONObject face = new JSONObject().put("id", id).put("hash", hash)
                        .put("x", points[0][0]).put("y", points[0][1]).put("w", r.width).put("h", r.height)
                        .put("eyes", new JSONArray().put(points[1][0]).put(points[1][1]).put(points[2][0]).put(points[2][1]))
                        .put("roll", rotate * 90).put("template", template(upright, r));
                faces.put(Long.toString(id), face);
                found.add(toFBFace(face));
            }
            save();
            log("detect " + path + " (" + hash + ", rotate " + rotate + "): " + found.size() + " faces found");
            return found.toArray(new FBFace[0]);
        }
    }

    private static String template(Mat upright, Rect r) {
        Mat crop = new Mat();
        Imgproc.resize(upright.submat(r), crop, new Size(TEMPLATE_SIDE, TEMPLATE_SIDE), 0, 0, Imgproc.INTER_AREA);
        Imgproc.equalizeHist(crop, crop);
        byte[] pixels = new byte[TEMPLATE_SIDE * TEMPLATE_SIDE];
        crop.get(0, 0, pixels);
        return Base64.getEncoder().encodeToString(pixels);
    }

    private static double distance(String a, String b) {
        byte[] x = Base64.getDecoder().decode(a), y = Base64.getDecoder().decode(b);
        double mx = 0, my = 0;
        for (int i = 0; i < x.length; i++) {
            mx += (x[i] & 0xff);
            my += (y[i] & 0xff);
        }
        mx /= x.length;
        my /= y.length;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < x.length; i++) {
            double dx = (x[i] & 0xff) - mx, dy = (y[i] & 0xff) - my;
            sxy += dx * dy;
            sxx += dx * dx;
            syy += dy * dy;
        }
        return sxx == 0 || syy == 0 ? 2 : 1 - sxy / Math.sqrt(sxx * syy);
    }

    private static String suggest(JSONObject face) throws JSONException {
        String best = "";
        double bestDistance = sThreshold;
        JSONObject faces = faces();
        for (Iterator<String> ids = faces.keys(); ids.hasNext(); ) {
            JSONObject other = faces.getJSONObject(ids.next());
            String subject = other.optString("subject", "");
            if (other.getLong("id") != face.getLong("id") && !subject.isEmpty()) {
                double d = distance(face.getString("template"), other.getString("template"));
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = subject;
                }
            }
        }
        return best;
    }

    private static FBFace toFBFace(JSONObject face) throws JSONException {
        String suggestion = face.optString("subject", "");
        if (suggestion.isEmpty()) {
            suggestion = suggest(face);
        }
        JSONArray eyes = face.getJSONArray("eyes");
        return new FBFace(suggestion.isEmpty() ? null : suggestion, face.getLong("id"), -1, -1,
                (float) face.getDouble("x"), (float) face.getDouble("y"), (float) face.getDouble("w"), (float) face.getDouble("h"),
                0f, 0f, (float) face.getDouble("roll"), 1f, true,
                (float) eyes.getDouble(0), (float) eyes.getDouble(1), (float) eyes.getDouble(2), (float) eyes.getDouble(3));
    }

    static int detectInto(String path, String hash, Object[] out, int rotate) throws IOException, JSONException {
        FBFace[] faces = detect(path, hash, rotate);
        int n = Math.min(faces.length, out.length);
        System.arraycopy(faces, 0, out, 0, n);
        return n;
    }

    static int detectWithCallback(String path, String hash, int rotate, Object callback) throws IOException, JSONException {
        FBFace[] faces = detect(path, hash, rotate);
        ((FaceDetection.OnFindFacesCallback) callback).onFindFaces(faces);
        return faces.length;
    }

    static int detectWithListener(String path, String hash, int rotate, Object listener) throws IOException, JSONException {
        FBFace[] faces = detect(path, hash, rotate);
        ((DetRecMessenger) listener).sendFaceUpdateMessage(faces);
        return faces.length;
    }

    static String suggestSubject(long faceId) throws JSONException {
        synchronized (LOCK) {
            JSONObject face = faces().optJSONObject(Long.toString(faceId));
            String subject = face == null ? "" : suggest(face);
            log("suggest subject for face " + faceId + ": " + (face == null ? "no such face" : subject.isEmpty() ? "none" : subject));
            return subject;
        }
    }

    static void tagFace(long faceId, String subject) throws IOException, JSONException {
        synchronized (LOCK) {
            JSONObject face = faces().optJSONObject(Long.toString(faceId));
            if (face != null) {
                face.put("subject", subject == null ? "" : subject);
                save();
            }
            log("tag face " + faceId + " as " + subject + ": " + (face == null ? "no such face" : "tagged"));
        }
    }

    static void loadFace(long faceId, Object[] out) throws JSONException {
        synchronized (LOCK) {
            JSONObject face = faces().optJSONObject(Long.toString(faceId));
            out[0] = face == null ? null : toFBFace(face);
            log("load face " + faceId + ": " + (face == null ? "no such face" : "loaded"));
        }
    }

    static void deleteFace(long faceId) throws IOException {
        synchronized (LOCK) {
            boolean deleted = faces().remove(Long.toString(faceId)) != null;
            if (deleted) {
                save();
            }
            log("delete face " + faceId + ": " + (deleted ? "deleted" : "no such face"));
        }
    }

    static void deleteSubject(String subject) throws IOException, JSONException {
        synchronized (LOCK) {
            if (subject == null) {
                return;
            }
            int untagged = 0;
            for (Iterator<String> ids = faces().keys(); ids.hasNext(); ) {
                JSONObject face = faces().getJSONObject(ids.next());
                if (subject.equals(face.optString("subject", ""))) {
                    face.put("subject", "");
                    untagged++;
                }
            }
            save();
            log("delete subject " + subject + ": " + untagged + " faces untagged");
        }
    }

    static int getAllSubjectNames(Object[] out) throws JSONException {
        synchronized (LOCK) {
            Set<String> subjects = new LinkedHashSet<>();
            for (Iterator<String> ids = faces().keys(); ids.hasNext(); ) {
                String subject = faces().getJSONObject(ids.next()).optString("subject", "");
                if (!subject.isEmpty()) {
                    subjects.add(subject);
                }
            }
            int n = 0;
            for (Iterator<String> s = subjects.iterator(); s.hasNext() && n < out.length; n++) {
                out[n] = s.next();
            }
            log("all subjects: " + n);
            return n;
        }
    }
}
