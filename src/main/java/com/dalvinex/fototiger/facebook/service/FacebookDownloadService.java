/*
 * Downloads the logged-in Facebook user and their taggable friends, replaces the local friends
 * cache with them, and reports the outcome to a Messenger the caller supplies. Static volatile
 * fields carry the last user id, the time of the last download and whether a download is running
 * across intents and service instances, and they gate how often the work repeats. Intents are
 * handled one at a time on the IntentService worker thread. Both Graph requests run as one request
 * batch, then a single provider batch clears and refills the cache.
 */
package com.dalvinex.fototiger.facebook.service;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dalvinex.fototiger.facebook.contentprovider.MainContentProvider;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.FacebookFriendsCache;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Identifications;
import com.dalvinex.fototiger.library.model.FacebookFriend;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDownloadService extends IntentService {
	
	/**
	 * Set only after both responses succeed; together with the 10-minute window in onHandleIntent
	 * it throttles repeated downloads.
	 */
	private static volatile long sLastFriendDownloadTime = 0;
	/**
	 * Non-null after a successful download; clearing it through resetUser lets the next request
	 * through regardless of the timestamp.
	 */
	private static volatile String sLoggedInUserId = null;
	private static volatile boolean sIsDownloading = false;
	
	public static final String EXTRA_MESSENGER = "com.dalvinex.fototiger.library.EXTRA_MESSENGER";
	public static final String ACTION_DOWNLOAD_FRIENDS = "com.dalvinex.fototiger.library.DOWNLOAD_FACEBOOK_FRIENDS";
	
	public enum Outcome {
		/**
		 * Each outcome's value travels as Message.what in postMessage: 0 for COMPLETE and 1 for
		 * ERROR.
		 */
		COMPLETE(0), ERROR(1);
		private Outcome(int value) {
			this.value = value;
		}
		
		private final int value;
		
		public int getValue() {
			return value;
		}
	}
	
	public FacebookDownloadService() {
		super("FacebookDataDownloader");
	}
	
	synchronized public static void resetUser() {
		sLoggedInUserId = null;
	}
	
	public static boolean isDownloading() {
		return sIsDownloading;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// Work runs only when no user is known or when more than 600,000 ms (10 minutes) have
		// passed. Example: with a user set and the last download 4 minutes ago, the intent is
		// dropped and no message is sent.
		if ((sLoggedInUserId == null || 
				System.currentTimeMillis() - sLastFriendDownloadTime > 10*60*1000) &&
				intent.getAction() != null) {
			
			if (intent.getAction().equals(ACTION_DOWNLOAD_FRIENDS)) {
				sIsDownloading = true;
				Request currentUserRequest = new Request(Session.getActiveSession(), "/me");
				Bundle meParams = new Bundle();
				meParams.putString("fields", "id,name,picture");
				currentUserRequest.setParameters(meParams);
				Request taggableFriendsRequest = new Request(Session.getActiveSession(), "/me/taggable_friends");
				// executeAndWait blocks this worker thread, and responses come back in request
				// order, so index 0 is /me and index 1 is the friends list.
				List<Response> responses = new RequestBatch(currentUserRequest, taggableFriendsRequest).executeAndWait();
				try {
					
					// Verify response
					if (responses.get(0).getError() == null && responses.get(1).getError() == null) {
						// Reset the cache
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						// Delete the old list
						ContentProviderOperation operation = ContentProviderOperation.newDelete(FacebookFriendsCache.getUri())
								.build();
						ops.add(operation);
						// Reset identifications from Facebook
						operation = ContentProviderOperation.newDelete(Identifications.getUri())
								.withSelection("provider = ?", new String[]{Identifications.Providers.FACEBOOK_ID.getValue()})
								.build();
						// Both deletes come before the inserts, so once the batch is applied the
						// cache holds only this download's user and friends.
						ops.add(operation);
						// Add current user to the list
						Response currentUser = responses.get(0);
						JSONObject jsonContactsObj = currentUser.getGraphObject().getInnerJSONObject();
						
						FacebookFriend currentUserFriend = new FacebookFriend(jsonContactsObj);
						operation = ContentProviderOperation.newInsert(FacebookFriendsCache.getUri())
								.withValue("id", currentUserFriend.getId())
								.withValue("name", currentUserFriend.getName())
								.withValue("picture", currentUserFriend.getPicture())
								.build();
						ops.add(operation);
						// The user id is recorded before the batch is applied; from then on the
						// throttle check no longer treats the user as unknown.
						sLoggedInUserId = currentUserFriend.getId();
						// Add friends to the list
						Response taggableFriends = responses.get(1);
						JSONArray jsonFriendsArray = (JSONArray)taggableFriends.getGraphObject().getProperty("data");
						
						// A missing data property leaves only the current user in the cache.
						if (jsonFriendsArray != null) {
							for (int i=0; i<jsonFriendsArray.length(); i++) {
								FacebookFriend friend = new FacebookFriend(jsonFriendsArray.getJSONObject(i));
								operation = ContentProviderOperation.newInsert(FacebookFriendsCache.getUri())
										.withValue("id", friend.getId())
										.withValue("name", friend.getName())
										.withValue("picture", friend.getPicture())
										.build();
								ops.add(operation);
							}
						}
						// Run batch
						// Get the provider authority
						ContentProviderClient client = getContentResolver().acquireContentProviderClient(FacebookFriendsCache.getUri());
						// The cast needs the provider behind the cache URI to be this app's
						// MainContentProvider running in this process; its authority names the
						// target of the batch.
						MainContentProvider provider = (MainContentProvider)client.getLocalContentProvider();
						String authority = provider.getAuthority();
						client.release();
						sIsDownloading = false;
						try {
							getContentResolver().applyBatch(authority, ops);
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (OperationApplicationException e) {
							e.printStackTrace();
						}
						// The timestamp is set and COMPLETE is sent after the batch call whether
						// or not it threw, because both exceptions are only printed.
						sLastFriendDownloadTime = System.currentTimeMillis();
						postMessage(intent, Outcome.COMPLETE, null);
					} else {
						// An error on either Graph response sends ERROR without touching the cache
						// or the timestamp.
						postMessage(intent, Outcome.ERROR, null);
					}
					
				} catch (JSONException e) {
					// A JSON failure is reported as an error too.
					postMessage(intent, Outcome.ERROR, null);
				}
				// The flag is cleared on every path out of the action branch, including the error
				// paths.
				sIsDownloading = false;
			}
		}
	}
	
	/**
	 * Sends the outcome to the Messenger in the intent, if there is one, attaching data only when
	 * it is non-null. Any exception, such as a receiver that has gone away, is printed and
	 * dropped, so reporting cannot throw out of this method.
	 */
	private void postMessage(Intent intent, Outcome outcome, Bundle data) {
		try {
			if (intent.hasExtra(EXTRA_MESSENGER)) {
				Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
				if (messenger != null) {
					Message message = Message.obtain();
					if (message != null) {
						message.what = outcome.getValue();
						if (data != null) {
							message.setData(data);
						}
						messenger.send(message);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
