/*
 * Review screen that ties the Facebook session lifecycle into the base image review screen and
 * makes sharing depend on the publish_actions permission. onResume opens or reopens the active
 * session, and session changes reported to mSessionStatusCallback go to onSessionStateChange. A
 * share request sets mIsPostPending and calls handlePendingAction. That method either shares the
 * checksum last reported by onImageChanged through the base class, or asks for publish permission
 * and leaves the post pending until the next opened-state callback. The pending flag is kept
 * across recreation through the saved-state bundle.
 */
package com.dalvinex.fototiger.facebook.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvinex.fototiger.facebook.R;
import com.dalvinex.fototiger.facebook.service.FacebookDownloadService;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.ui.BaseImagePageFragment;
import com.dalvinex.fototiger.library.ui.BaseReview;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;

public class Review extends BaseReview {

	/**
	 * True while a post waits for publish permission; saved under PENDING_ACTION_BUNDLE_KEY and
	 * restored in onCreate.
	 */
	private boolean mIsPostPending = false;
	/**
	 * Set when an opened session lacks publish_actions, so handlePendingAction will not request it
	 * again until dispatchShareIntent clears it.
	 */
	private boolean mPublishPermissionRefused = false;
	private MenuItem mPostMenuItem;
	public static final String PENDING_ACTION_BUNDLE_KEY = "com.dalvinex.fototiger.facebook:PendingAction";
	private UiLifecycleHelper mUiHelper;
	/**
	 * Checksum of the image currently shown, as reported by onImageChanged; while it is null, a
	 * granted share does nothing.
	 */
	private String mLoadedBitmapChecksum;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.review, menu);
		mPostMenuItem = menu.findItem(R.id.share);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before its onCreate call so it can restore session state from the
		// bundle; the other lifecycle methods forward to it.
		mUiHelper = new UiLifecycleHelper(this, mSessionStatusCallback);
		mUiHelper.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(PENDING_ACTION_BUNDLE_KEY)) {
				mIsPostPending = savedInstanceState.getBoolean(PENDING_ACTION_BUNDLE_KEY);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards the result so the helper can finish login or permission requests started from
	    // this activity.
	    mUiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiHelper.onDestroy();
		mPostMenuItem = null;
		mLoadedBitmapChecksum = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mUiHelper.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Open an existing session that is neither opened nor closed for reading,
		// otherwise open the active session
		Session session = Session.getActiveSession();
		// Only the friends permission is asked for when opening; publish_actions is requested
		// later, and only when a post needs it.
		String[] permissions = new String[]{"user_friends"};
		if (session == null || session.isOpened() || session.isClosed()) {
			Session.openActiveSession(this, true, Arrays.asList(permissions), mSessionStatusCallback);
		} else {
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
			openRequest.setPermissions(permissions);
			openRequest.setCallback(mSessionStatusCallback);
			session.openForRead(openRequest);
		}
		mUiHelper.onResume();
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// A cancelled or refused authorization while a post is pending shows a dialog and drops
		// the post; with no post pending, such errors fall through to the opened-state check.
		if (mIsPostPending && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.title_post_cancelled)).setMessage(getResources().getString(R.string.permission_not_granted)).setPositiveButton(android.R.string.ok, null).show();
			mIsPostPending = false;
		} else if (state.isOpened()) {
			// Each opened-state callback without publish_actions marks the permission as refused,
			// so handlePendingAction skips the request until a new share request resets the flag.
			if (session.getPermissions().contains("publish_actions")) {
				handlePendingAction();
			} else {
				// Don't bother asking for the publish permission again
				mPublishPermissionRefused = true;
			}
			// Each opened-state callback starts the friends download, whether or not a post was
			// handled.
			Intent i = new Intent(FotobounceApplication.getAppContext(), FacebookDownloadService.class);
			i.setAction(FacebookDownloadService.ACTION_DOWNLOAD_FRIENDS);
			FotobounceApplication.getAppContext().startService(i);
		}
	}
	
	private void handlePendingAction() {
		// Copy and clear the flag first, so it ends up set again only when a permission request is
		// actually made below.
		boolean postPending = mIsPostPending;
		mIsPostPending = false;
		if (postPending) {
			if (hasPublishPermission()) {
				if (mLoadedBitmapChecksum != null) {
					// Calls the base implementation directly, because this class's override only
					// re-enters handlePendingAction.
					super.dispatchShareIntent(mLoadedBitmapChecksum);
				}
			} else if (!mPublishPermissionRefused) {
				Session session = Session.getActiveSession();
				if (session != null) {
					// Marked pending before the request, so the next opened-state callback, which
					// carries the new permissions, posts the image.
					mIsPostPending = true;
					if (session.isOpened()) {
		                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, "publish_actions"));
		            }
				}
			}
		}
	}
	
	private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_ACTION_BUNDLE_KEY, mIsPostPending);
	}
	
	@Override
	protected void onImageChanged(String checksum) {
		mLoadedBitmapChecksum = checksum;
		// Logs a content-view app event keyed by the checksum; skipped when there is no image or
		// the helper has not been created yet.
		if (checksum != null && mUiHelper != null) {
			Bundle params = new Bundle();
			params.putString("fb_content_type", "photo");
			params.putString("fb_content_id", checksum);
			mUiHelper.getAppEventsLogger().logEvent("fb_mobile_content_view", params);
		}
		if (mPostMenuItem != null) {
			// The share item is enabled only while a checksum is known; it is null until the menu
			// has been created.
			mPostMenuItem.setEnabled(checksum != null);
		}
	}
	
	@Override
	protected Class<? extends BaseImagePageFragment> getImagePageFragmentClass() {
		return ImagePageFragment.class;
	}
	
	private Session.StatusCallback mSessionStatusCallback = new Session.StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	@Override
	protected void dispatchShareIntent(String bitmapChecksum) {
		// The passed checksum is ignored; handlePendingAction later shares mLoadedBitmapChecksum.
		// Clearing the refused flag lets each new request ask for publish permission again.
		mIsPostPending = true;
		mPublishPermissionRefused = false;
		handlePendingAction();
	}

}
