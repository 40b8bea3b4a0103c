/*
 * Stand-in for the Facebook SDK 3.x sign-in service. Opening a session signs in the local Graph
 * store's own user (GraphStore) and grants the permissions asked for; the sign-in is saved in the
 * store, so a later open without login UI finds it. Status callbacks run on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private final Context mContext;
        private List<String> mPermissions = Collections.emptyList();
        private StatusCallback mCallback;

        public OpenRequest(Activity activity) {
            mContext = activity;
        }

        public OpenRequest(Fragment fragment) {
            mContext = fragment.getActivity();
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }

        public final OpenRequest setPermissions(String... permissions) {
            return setPermissions(Arrays.asList(permissions));
        }

        public final OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            mPermissions = permissions;
        }

        public NewPermissionsRequest(Activity activity, String... permissions) {
            mPermissions = Arrays.asList(permissions);
        }
    }

    private static Session sActiveSession;

    private final GraphStore mStore;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState;

    Session(Context context) {
        mStore = GraphStore.get(context);
        mState = mStore.isSignedIn() ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    GraphStore getStore() {
        return mStore;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        return openActiveSession((Context) activity, allowLoginUI, permissions, callback);
    }

    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        return openActiveSession(context, allowLoginUI, permissions, callback);
    }

    private static Session openActiveSession(Context context, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        Session session = new Session(context);
        // Without login UI only a saved sign-in can open the session.
        if (!allowLoginUI && session.mState != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        setActiveSession(session);
        session.open(permissions, callback);
        return session;
    }

    public final void openForRead(OpenRequest openRequest) {
        open(openRequest.mPermissions, openRequest.mCallback);
    }

    /**
     * No login screen is shown and nothing can be declined: the store grants every permission
     * asked for, and the state goes straight to OPENED with no OPENING step, while the real SDK
     * asks the user through a login dialog.
     */
    private void open(List<String> permissions, StatusCallback callback) {
        addCallback(callback);
        synchronized (this) {
            mPermissions.clear();
            mPermissions.addAll(mStore.signIn(permissions));
        }
        changeState(SessionState.OPENED);
    }

    public final void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions can only be requested for an open session.");
        }
        synchronized (this) {
            mPermissions.clear();
            mPermissions.addAll(mStore.signIn(request.mPermissions));
        }
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    public final synchronized boolean isOpened() {
        return mState.isOpened();
    }

    public final synchronized boolean isClosed() {
        return mState.isClosed();
    }

    public final synchronized SessionState getState() {
        return mState;
    }

    public final synchronized List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    synchronized void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    synchronized void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    private void changeState(final SessionState state) {
        final List<StatusCallback> callbacks;
        synchronized (this) {
            mState = state;
            callbacks = new ArrayList<StatusCallback>(mCallbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, null);
                }
            }
        });
    }
}
