/*
 * Stand-in for Facebook's Graph server: a small working replacement that answers the Graph
 * paths the app uses from a local store folder. The folder is the system property
 * "facebook.graph.store", by default "facebook_graph" under the app's files dir. On first use it
 * gets store.json (the signed-in user and the taggable friends) from the data file beside this
 * class. Uploaded photos are copied to photos/<id>.jpg, with their record in photos/<id>.json.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class GraphStore {
    static final String STORE_PROPERTY = "facebook.graph.store";
    private static final String USER_FRIENDS = "user_friends";
    private static final String PUBLISH_ACTIONS = "publish_actions";

    private final File mDir;

    private GraphStore(File dir) {
        mDir = dir;
    }

    static synchronized GraphStore get(Context context) {
        String dir = System.getProperty(STORE_PROPERTY);
        GraphStore store = new GraphStore(dir != null ? new File(dir) : new File(context.getApplicationContext().getFilesDir(), "facebook_graph"));
        File data = new File(store.mDir, "store.json");
        if (!data.exists()) {
            store.mDir.mkdirs();
            try (InputStream in = GraphStore.class.getResourceAsStream("store.json")) {
                write(data, read(in));
            } catch (IOException e) {
                throw new FacebookException("Graph store " + store.mDir + " can't be set up: " + e);
            }
        }
        return store;
    }

    synchronized boolean isSignedIn() {
        return new File(mDir, "session.json").exists();
    }

    /** Signs the store's user in; the permissions granted are the saved ones and those asked for. */
    synchronized List<String> signIn(List<String> permissions) {
        Set<String> granted = new LinkedHashSet<String>();
        try {
            if (isSignedIn()) {
                JSONArray saved = readJson("session.json").getJSONArray("permissions");
                for (int i = 0; i < saved.length(); i++) {
                    granted.add(saved.getString(i));
                }
            }
            if (permissions != null) {
                granted.addAll(permissions);
            }
            writeJson("session.json", new JSONObject().put("permissions", new JSONArray(granted)));
        } catch (IOException | JSONException e) {
            throw new FacebookException("Sign-in failed: " + e);
        }
        return new ArrayList<String>(granted);
    }

    static Response execute(Request request) {
        Session session = request.getSession();
        if (session == null || !session.isOpened()) {
            return error("An open session is required for " + request.getGraphPath());
        }
        return session.getStore().answer(request, session.getPermissions());
    }

    private synchronized Response answer(Request request, List<String> permissions) {
        String[] path = request.getGraphPath().split("/");
        try {
            JSONObject store = readJson("store.json");
            // The stored "me" object is returned whole, whatever parameters the request carries;
            // the real Graph API returns only the fields asked for in its fields parameter.
            if (request.getMethod() == HttpMethod.GET && path.length == 1 && path[0].equals("me")) {
                return new Response(store.getJSONObject("me"), null);
            }
            if (request.getMethod() == HttpMethod.GET && request.getGraphPath().equals("me/taggable_friends")) {
                if (!permissions.contains(USER_FRIENDS)) {
                    return missingPermission(USER_FRIENDS);
                }
                // The answer holds only "data", with no paging block, so the whole friend list
                // comes back at once; the real Graph API pages this list.
                return new Response(new JSONObject().put("data", store.getJSONArray("taggable_friends")), null);
            }
            if (request.getMethod() == HttpMethod.POST && request.getGraphPath().equals("me/photos")) {
                if (!permissions.contains(PUBLISH_ACTIONS)) {
                    return missingPermission(PUBLISH_ACTIONS);
                }
                return uploadPhoto(store, request);
            }
            if (request.getMethod() == HttpMethod.POST && path.length == 2 && path[1].equals("tags")) {
                if (!permissions.contains(PUBLISH_ACTIONS)) {
                    return missingPermission(PUBLISH_ACTIONS);
                }
                return tagPhoto(path[0], request.getParameters());
            }
            return error("(#803) Unknown path: " + request.getMethod() + " " + request.getGraphPath());
        } catch (IOException | JSONException e) {
            return error(e.toString());
        }
    }

    private Response uploadPhoto(JSONObject store, Request request) throws IOException, JSONException {
        Object picture = request.getParameters().getSerializable(Request.PICTURE);
        if (!(picture instanceof File) || !((File) picture).isFile()) {
            return error("(#324) Requires upload file");
        }
        File file = (File) picture;
        // Photo ids count up from 10001 and are kept as last_photo_id in store.json, so the first
        // upload gets 10001 and a post_id of the user's id, "_" and 10001; real Graph ids are not
        // sequential like this.
        long photoId = store.optLong("last_photo_id", 10000) + 1;
        store.put("last_photo_id", photoId);
        writeJson("store.json", store);
        File photos = new File(mDir, "photos");
        photos.mkdirs();
        Request.Callback callback = request.getCallback();
        long max = file.length(), done = 0, reported = 0;
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(photos, photoId + ".jpg"))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (callback instanceof Request.OnProgressCallback && (done - reported >= Settings.getOnProgressThreshold() || done == max)) {
                    ((Request.OnProgressCallback) callback).onProgress(done, max);
                    reported = done;
                }
            }
        }
        String id = Long.toString(photoId);
        JSONObject answer = new JSONObject().put("id", id).put("post_id", store.getJSONObject("me").getString("id") + "_" + id);
        JSONObject record = new JSONObject(answer.toString())
                .put("message", request.getParameters().getString("message"))
                .put("created_time", System.currentTimeMillis() / 1000)
                .put("tags", new JSONArray());
        writeJson("photos/" + id + ".json", record);
        return new Response(answer, null);
    }

    private Response tagPhoto(String photoId, Bundle parameters) throws IOException, JSONException {
        File recordFile = new File(mDir, "photos/" + photoId + ".json");
        if (!photoId.matches("[0-9]+") || !recordFile.isFile()) {
            return error("(#100) Unknown photo " + photoId);
        }
        JSONArray tags = new JSONArray(parameters.getString("tags", "[]"));
        JSONObject record = readJson("photos/" + photoId + ".json");
        for (int i = 0; i < tags.length(); i++) {
            record.getJSONArray("tags").put(tags.getJSONObject(i));
        }
        writeJson("photos/" + photoId + ".json", record);
        return new Response(new JSONObject().put("success", true), null);
    }

    private static Response missingPermission(String permission) {
        return error("(#200) Requires extended permission: " + permission);
    }

    private static Response error(String message) {
        return new Response(null, new FacebookRequestError(message));
    }

    private JSONObject readJson(String name) throws IOException, JSONException {
        try (InputStream in = new FileInputStream(new File(mDir, name))) {
            return new JSONObject(new String(read(in), StandardCharsets.UTF_8));
        }
    }

    private void writeJson(String name, JSONObject json) throws IOException {
        write(new File(mDir, name), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
