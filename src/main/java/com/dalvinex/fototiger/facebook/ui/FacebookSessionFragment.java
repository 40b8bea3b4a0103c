/*
 * Drives a Facebook SDK session for its host activity and forwards lifecycle events to
 * UiLifecycleHelper. On resume and on login() it opens or reuses the active session. Every state
 * change then walks through the permissions: missing read permissions are requested first, then
 * missing publish permissions. Only when nothing is missing does it set mLoggedIn and fire onLogin
 * and the optional callback. A closed session calls onLogout and deletes the cached Facebook
 * friends. Subclasses supply the permission lists and the login and logout hooks.
 */
package com.dalvinex.fototiger.facebook.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;
import java.util.List;

public class FacebookSessionFragment extends Fragment {
	
	/**
	 * Checked in onActivityResult and set by finishActivity, so a child activity that finishes
	 * with this code also finishes its parent, and so on up the chain.
	 */
	public static final int RESULT_FINISH = 200;
	
	/**
	 * Cleared at the start of every state change and set to true only in requestPublishPermissions
	 * once no permission is missing.
	 */
	private boolean mLoggedIn = false;
	// Set when the user declines a permission request, so it is not asked again until login().
	private boolean mPermissionsDeclined = false;
	/**
	 * The same callback goes to the helper and to every open or reopen request, so all session
	 * changes come through onSessionStateChange.
	 */
	private Session.StatusCallback mCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	private UiLifecycleHelper mUiHelper;
	private OnLoginCallback mLoginCallback;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The helper handles the result first, so the session sees the login outcome before a
		// finish can happen.
		mUiHelper.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_FINISH) {
			finishActivity();
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Built here rather than at field setup because it needs the attached activity.
		mUiHelper = new UiLifecycleHelper(getActivity(), mCallback);
		mUiHelper.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mUiHelper.onDestroy();
		// Released with the fragment; none of the lifecycle methods that use the helper may run
		// after this.
		mUiHelper = null;
		mLoginCallback = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mUiHelper.onPause();
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		Session session = Session.getActiveSession();

        List<String> permissionList = new ArrayList<String>();
        
        // Opening asks only for read permissions; publish permissions are asked for once the
        // session is open.
        if (getRequiredReadPermissions() != null) {
        	permissionList.addAll(getRequiredReadPermissions());
        }
        
        // A created but unopened session is opened for read. An existing session has its current
        // state replayed so mLoggedIn and the callbacks catch up. With no session, a cached token
        // is tried without login UI, and a null result means logged out.
        if (session != null && !session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            if (!permissionList.isEmpty()) {
                openRequest.setPermissions(permissionList);
            }
            openRequest.setCallback(mCallback);
            session.openForRead(openRequest);
        }
        else if (session != null) {
            onSessionStateChange(session, session.getState(), null);
        }
        else {
            if (Session.openActiveSession(getActivity(), this, false, permissionList, mCallback) == null) {
                mLoggedIn = false;
                onLogout();
            }
        }

		mUiHelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		mUiHelper.onSaveInstanceState(state);
	}
	
	/**
	 * The base returns a new mutable list on each call. Overrides must do the same, because
	 * onSessionStateChange removes granted entries from the returned list.
	 */
	protected List<String> getRequiredReadPermissions()
	{
		return new ArrayList<String>();
	}
	
	/**
	 * Must also be a fresh mutable list, since requestPublishPermissions calls removeAll on it.
	 */
	protected List<String> getRequiredPublishPermissions()
	{
		return new ArrayList<String>();
	}
	
	protected void onLogin()
	{
		
	}
	
	protected void onLogout()
	{
		
	}
	
	public final boolean isUserLoggedIn()
	{
		return mLoggedIn;
	}
	
	public void login() {
		// Clears an earlier decline so the next opened state checks permissions again.
		mPermissionsDeclined = false;
		Session session = Session.getActiveSession();

        List<String> permissionList = new ArrayList<String>();
        
        if (getRequiredReadPermissions() != null) {
        	permissionList.addAll(getRequiredReadPermissions());
        }
        
        if (session != null && !session.isOpened() && !session.isClosed()) { 
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            if (!permissionList.isEmpty()) {
                openRequest.setPermissions(permissionList);
            }
            openRequest.setCallback(mCallback);
            session.openForRead(openRequest);
        }
        else {
            // User explicitly requesting to login, open active session with read permissions
            Session.openActiveSession(getActivity(), this, true, permissionList, mCallback);
        }
	}
	
	private void requestPublishPermissions(Session session, List<String> accessPermissions) {
	    // Example: required ["publish_actions"] against granted ["email","publish_actions"] leaves
	    // an empty list, so the user counts as logged in without a new request.
	    List<String> publishPermissions = getRequiredPublishPermissions();
	    if (publishPermissions != null && !publishPermissions.isEmpty()) {
	        if (accessPermissions == null) {
	            // When no granted list is passed in, it is read from the active session.
	            accessPermissions = Session.getActiveSession().getPermissions();
	        }
	        if (accessPermissions != null && !accessPermissions.isEmpty()) {
	            publishPermissions.removeAll(accessPermissions);
	        }
	        if (!publishPermissions.isEmpty()) {
	            Session.NewPermissionsRequest publishPermissionsRequest = new Session.NewPermissionsRequest(this, publishPermissions);
	            session.requestNewPublishPermissions(publishPermissionsRequest);
	        }
	        else {
                mLoggedIn = true;
                if (mLoginCallback != null) {
                    mLoginCallback.onLogin();
                }
                onLogin();
            }
	    }
	    else {
            mLoggedIn = true;
            if (mLoginCallback != null) {
                mLoginCallback.onLogin();
            }
            onLogin();
        }
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        mLoggedIn = false;
        // An opened state that arrives with an exception is treated as a declined request.
        // mLoggedIn then stays false with no callback until login() is called.
        if (state.isOpened() && exception != null) {
            mPermissionsDeclined = true;
        }
        if (state.isOpened() && !mPermissionsDeclined) {
            List<String> accessPermissions = getRequiredReadPermissions();
            if (accessPermissions != null && !accessPermissions.isEmpty()) {
                // Example: required ["email","user_photos"] with granted ["email"] requests just
                // ["user_photos"]; when that arrives, a later state change moves on to the publish
                // check.
                List<String> activeSessionPermissions = Session.getActiveSession().getPermissions();
                if (activeSessionPermissions != null && !activeSessionPermissions.isEmpty()) {
                    accessPermissions.removeAll(activeSessionPermissions);
                }
                if (!accessPermissions.isEmpty()) {
                    Session.NewPermissionsRequest readPermissionsRequest = new Session.NewPermissionsRequest(this, accessPermissions);
                    session.requestNewReadPermissions(readPermissionsRequest);
                }
                else {
                    requestPublishPermissions(session, activeSessionPermissions);
                }
            }
            else {
                requestPublishPermissions(session, null);
            }
        }
        else if (state.isClosed()) {
            onLogout();
            if (getActivity() != null) {
                // Deletes all rows of the Facebook friends cache (null selection) whenever the
                // session closes, if an activity is still attached.
                getActivity().getContentResolver().delete(FotobounceContract.FacebookFriendsCache.getUri(), null, null);
            }
        }
    }
	
	protected final void finishActivity()
	{
		if (getActivity() != null) {
            getActivity().setResult(RESULT_FINISH);
            getActivity().finish();
        }
	}
	
	/**
	 * Package-private; set through setOnLoginCallback and cleared in onDestroy.
	 */
	interface OnLoginCallback {
	    public void onLogin();
	}
	
	public void setOnLoginCallback(OnLoginCallback callback) {
	    mLoginCallback = callback;
	}

}
