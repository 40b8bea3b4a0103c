/*
 * Stand-in for the Facebook SDK 3.x Graph requests. A request is answered by the local Graph
 * store of its session (GraphStore); callbacks run on the calling thread.
 */
package com.facebook;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface OnProgressCallback extends Callback {
        void onProgress(long current, long max);
    }

    static final String PICTURE = "picture";

    private final Session mSession;
    private final String mGraphPath;
    private final HttpMethod mMethod;
    private Bundle mParameters;
    private Callback mCallback;

    public Request(Session session, String graphPath) {
        this(session, graphPath, null, HttpMethod.GET);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        mSession = session;
        mGraphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        Bundle parameters = new Bundle();
        // The SDK puts a read-only ParcelFileDescriptor opened on the file under this key, while
        // this stub puts the File object itself, so code that reads the parameter gets a File.
        parameters.putSerializable(PICTURE, file);
        Request request = new Request(session, "me/photos", parameters, HttpMethod.POST);
        request.setCallback(callback);
        return request;
    }

    public final Bundle getParameters() {
        return mParameters;
    }

    public final void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public final void setCallback(Callback callback) {
        mCallback = callback;
    }

    Session getSession() {
        return mSession;
    }

    String getGraphPath() {
        return mGraphPath;
    }

    HttpMethod getMethod() {
        return mMethod;
    }

    Callback getCallback() {
        return mCallback;
    }

    public final Response executeAndWait() {
        Response response = GraphStore.execute(this);
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }
}
