/*
 * Robolectric tests of the app's Facebook side. Most tests share a photo with App.shareAndProcess,
 * open its Review, drive the UI, and then check the result in the content provider, in the
 * Session, or in the JSON and JPEG files under the files directory. The helper review blocks until
 * the unfiltered friend loader returns six rows and the tag icon has a drawable, so later tagging
 * and sharing steps have both. Upload rows appear only after the share item is clicked, so tests
 * poll upload by bitmap checksum until a row exists and reports finished or a result.
 */
package com.dalvinex.fototiger.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.Photos;
import com.dalvinex.fototiger.facebook.ui.FacebookSessionFragment;
import com.dalvinex.fototiger.facebook.ui.Review;
import com.dalvinex.fototiger.facebook.ui.UploadHistory;
import com.dalvinex.fototiger.library.PeopleTest;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.model.cursorloaders.FacebookFriendsLoader;
import com.dalvinex.fototiger.library.model.cursorloaders.ProcessingExpiredImagesLoader;
import com.dalvinex.host.DeviceHost;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/** Signing in to Facebook, its friends, and posting photos with their tags. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class FacebookTest {

	/**
	 * Set before each test by startApp; tests use it for the content resolver, strings and the
	 * files directory.
	 */
	private Application app;

	@Before
	public void startApp() {
		app = DeviceHost.start();
	}

	/** Opens the review of the photo, as the app does for a shared photo; waits for the friends. */
	private Review review(String checksum) {
		// The wait joins two conditions: six rows from the unfiltered friend loader, meaning the
		// friends cache is filled, and a drawable on the tag icon, meaning the photo is shown.
		Review review = (Review) App.review(checksum);
		DeviceHost.waitUntil("the friends and the photo", () -> friendsFound(null).size() == 6
				&& ((ImageView) review.findViewById(R.id.tag_icon)).getDrawable() != null);
		return review;
	}

	/** The names the tagging screen's friend list finds for the typed text. */
	private static List<String> friendsFound(String typed) {
		List<String> names = new ArrayList<>();
		// A null text picks the no-argument loader, which lists every cached friend; any other
		// text filters. loadInBackground runs synchronously on this thread, and names come back in
		// the loader's order, which the list assertions depend on.
		try (Cursor c = (typed == null ? new FacebookFriendsLoader() : new FacebookFriendsLoader(typed)).loadInBackground()) {
			while (c.moveToNext()) {
				names.add(c.getString(c.getColumnIndex("name")));
			}
		}
		return names;
	}

	private static Upload upload(String checksum) {
		// Returns null until the share has created the row, which is why every wait checks for
		// null before isFinished; if several rows match, only the first is read.
		try (Cursor c = App.query(FotobounceContract.Uploads.getUri(), FotobounceContract.Uploads.getAllColumns(), "bitmap_checksum = ?", checksum)) {
			return c.moveToFirst() ? Upload.fromCursor(c) : null;
		}
	}

	@Test
	public void openingTheReviewSignsInAndFillsTheFriendsCache() throws Exception {
		// Only sharing and opening the review happen here; the test expects that alone to open the
		// session with the user_friends permission.
		review(App.shareAndProcess(Photos.face("first.jpg", null)));
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(Session.getActiveSession().getPermissions().contains("user_friends"));
		assertTrue(friendsFound(null).containsAll(Arrays.asList("Tina Tiger", "Anna Lind", "Eva Novak")));

		// A friend is found by a part of the name, also after the cache loses another friend
		assertEquals(Arrays.asList("Anna Lind", "Add Lind"), friendsFound("Lind"));
		// Deleting another cached friend by its id must leave the Lind search unchanged; in every
		// expected list, the row made from the typed text, prefixed with Add, comes after the
		// matches.
		app.getContentResolver().delete(FotobounceContract.FacebookFriendsCache.getUri(), "id = ?", new String[]{"AaTag-ben-okafor"});
		assertEquals(Arrays.asList("Anna Lind", "Add Lind"), friendsFound("Lind"));
		// With that friend deleted, a search for Ben finds only the Add row.
		assertEquals(Arrays.asList("Add Ben"), friendsFound("Ben"));
		// A stray quote is part of the name typed, not of the search
		assertEquals(Arrays.asList("Anna Lind", "Add Lind\""), friendsFound("Lind\""));
	}

	@Test
	public void sharingATaggedPhotoPostsItWithItsTags() throws Exception {
		String checksum = App.shareAndProcess(Photos.twoFaces("group.jpg"));
		// Face 0 is tagged with an existing friend and face 1 with a new name through its Add row,
		// so the post should carry one tag with a uid and one with only text.
		PeopleTest.faces(checksum, 2);
		Review review = review(checksum);
		PeopleTest.tag(checksum, 0, 2, "Lind", "Anna Lind");
		PeopleTest.tag(checksum, 1, 2, "Zoe Park", "Add Zoe Park");

		shadowOf(review).clickMenuItem(R.id.share);
		DeviceHost.waitUntil("the upload", () -> upload(checksum) != null && upload(checksum).isFinished());
		Upload upload = upload(checksum);
		assertEquals(FotobounceContract.Uploads.Result.SUCCESS, upload.getResult());
		// The extra holds what the upload recorded; post_id must be the photo id prefixed with
		// 100001_.
		String photoId = upload.getExtra().getString("id");
		assertEquals("100001_" + photoId, upload.getExtra().getString("post_id"));

		// The test expects an id.jpg with bytes and an id.json with the post's fields in this
		// folder for each posted photo.
		File store = new File(app.getFilesDir(), "facebook_graph/photos");
		assertTrue(new File(store, photoId + ".jpg").length() > 0);
		JSONArray tags = new JSONObject(new String(Files.readAllBytes(new File(store, photoId + ".json").toPath()))).getJSONArray("tags");
		assertEquals(2, tags.length());
		HashSet<String> who = new HashSet<>();
		for (int i = 0; i < tags.length(); i++) {
			// A tag counts by tag_uid when present, otherwise by tag_text. The expected set
			// therefore holds the friend's id for the existing friend and the plain name for the
			// added one.
			who.add(tags.getJSONObject(i).optString("tag_uid", tags.getJSONObject(i).optString("tag_text")));
			assertTrue(tags.getJSONObject(i).has("x") && tags.getJSONObject(i).has("y"));
		}
		assertEquals(new HashSet<>(Arrays.asList("AaTag-anna-lind", "Zoe Park")), who);
	}

	@Test
	public void aCaptionTypedWhileThePhotoIsProcessedIsKeptAndPosted() throws Exception {
		// The photo is shared without waiting for processing, so the caption can be typed before
		// detection ends. The review intent the receiver starts is captured rather than run.
		Activity receiver = App.start(App.share(Photos.face("first.jpg", null)));
		DeviceHost.idleUntil("the review", () -> shadowOf(receiver).peekNextStartedActivity() != null);
		Intent reviewing = shadowOf(receiver).getNextStartedActivity();
		// The checksum arrives as element 0 of a string array extra.
		String checksum = reviewing.getStringArrayExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)[0];
		// The detection service starts and sends the photo for detection, which has not run yet
		DeviceHost.runServices();
		DeviceHost.idleUntil("the photo sent", () -> App.images().get(checksum).isBeingProcessed());
		// Sent moments ago, it has not timed out
		try (Cursor expired = new ProcessingExpiredImagesLoader().loadInBackground()) {
			assertEquals(0, expired.getCount());
		}

		Review review = App.start(reviewing);
		DeviceHost.idleUntil("the photo's page", () -> review.findViewById(R.id.caption_icon) != null);
		review.findViewById(R.id.caption_icon).performClick();
		// The click is repeated on every poll until a dialog exists, so a click made before the
		// page can show it is not lost.
		DeviceHost.idleUntil("the caption dialog", () -> {
			review.findViewById(R.id.caption).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(" Lift-off ");
		// The caption is saved while processing is still pending. The surrounding spaces typed
		// must be gone in the stored label and in the post.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DeviceHost.idleUntil("the caption saved", () -> App.images().get(checksum).getLabel() != null);
		assertFalse(App.images().get(checksum).isProcessed());

		DeviceHost.waitUntil("the photo processed", () -> App.images().get(checksum).isProcessed());
		// review is called again so the share waits for the friends and the photo's drawable, as
		// in the other tests.
		shadowOf(review(checksum)).clickMenuItem(R.id.share);
		DeviceHost.waitUntil("the upload", () -> upload(checksum) != null && upload(checksum).isFinished());
		assertEquals("Lift-off", App.images().get(checksum).getLabel());
		String photoId = upload(checksum).getExtra().getString("id");
		assertEquals("Lift-off", new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "facebook_graph/photos/" + photoId + ".json").toPath()))).getString("message"));
		// Exactly one log message with " faces in image " and this checksum is expected for the
		// photo, even though the review was opened twice.
		assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.contains(" faces in image " + checksum)).count());
	}

	@Test
	public void fullScreenHidesTheBarsAndATapOnThePhotoBringsThemBack() throws Exception {
		Review review = review(App.shareAndProcess(Photos.face("first.jpg", null)));
		// Full screen must hide both the action bar and the caption icon, and set
		// SYSTEM_UI_FLAG_FULLSCREEN on the decor view.
		shadowOf(review).clickMenuItem(R.id.full_screen);
		DeviceHost.waitUntil("full screen", () -> !review.getSupportActionBar().isShowing() && !review.findViewById(R.id.caption_icon).isShown());
		assertTrue((review.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

		View photo = review.findViewById(R.id.imageView1);
		// A touch at the photo's centre must show both again and clear the flag.
		App.touch(photo, photo.getWidth() / 2f, photo.getHeight() / 2f);
		DeviceHost.waitUntil("the bars back", () -> review.getSupportActionBar().isShowing() && review.findViewById(R.id.caption_icon).isShown());
		assertEquals(0, review.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Test
	public void theUploadHistoryListsUploadsNewestFirstAndOpensTheirReview() throws Exception {
		// The history opens before any upload, so it shows its empty text. The same activity stays
		// open while the uploads are made, and its list must refresh on its own.
		Activity history = App.start(new Intent(app, UploadHistory.class));
		TextView nothing = history.findViewById(R.id.textView1);
		DeviceHost.waitUntil("the empty history", nothing::isShown);
		assertEquals(app.getString(R.string.you_have_not_yet_uploaded_any_photos), nothing.getText().toString());

		String first = App.shareAndProcess(Photos.face("first.jpg", null));
		String second = App.shareAndProcess(Photos.otherFace("other.jpg"));
		// Each upload is awaited before the next share, so the second photo's upload is the newer
		// one.
		for (String checksum : new String[]{first, second}) {
			shadowOf(review(checksum)).clickMenuItem(R.id.share);
			DeviceHost.waitUntil("the upload", () -> upload(checksum) != null && upload(checksum).isFinished());
		}
		ListView list = history.findViewById(R.id.listView1);
		DeviceHost.waitUntil("both uploads listed", () -> list.isShown() && list.getAdapter().getCount() == 2);
		UploadHistory.UploadHistoryAdapter rows = (UploadHistory.UploadHistoryAdapter) list.getAdapter();
		// Newest first: row 0 holds the second photo and row 1 the first.
		assertEquals(Arrays.asList(second, first), Arrays.asList(rows.getBitmapChecksumAtPosition(0), rows.getBitmapChecksumAtPosition(1)));

		// Clearing earlier intents lets getNextStartedActivity return the one started by the
		// click.
		shadowOf(history).clearNextStartedActivities();
		// Clicking row 1 must open a Review whose intent carries the older photo's checksum as a
		// plain string extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Activity opened = App.start(shadowOf(history).getNextStartedActivity());
		assertTrue(opened instanceof Review);
		assertEquals(first, opened.getIntent().getStringExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM));
	}

	@Test
	public void theSessionFragmentOpensAFreshSessionAndReportsTheLogin() {
		FragmentActivity host = App.start(new Intent(app, UploadHistory.class));
		FacebookSessionFragment fragment = new FacebookSessionFragment();
		// commitNow adds the view-less fragment at once to the history activity, which only serves
		// as its host.
		host.getSupportFragmentManager().beginTransaction().add(fragment, "session").commitNow();
		// The host's history is loaded too, so no load of it is left to end after the test
		DeviceHost.waitUntil("the login", () -> fragment.isUserLoggedIn() && host.findViewById(R.id.textView1).isShown());
		assertTrue(Session.getActiveSession().isOpened());
	}

	@Test
	public void anUploadOfAPhotoWhoseFileIsGoneFails() throws Exception {
		String checksum = App.shareAndProcess(Photos.face("first.jpg", null));
		Review review = review(checksum);
		shadowOf(review).clickMenuItem(R.id.share);
		// The upload is created; before its service runs, the photo's folder is renamed away.
		DeviceHost.idleUntil("the upload", () -> upload(checksum) != null);
		File folder = new File(App.images().get(checksum).getImageUri().getPath()).getParentFile();
		assertTrue(folder.renameTo(new File(folder.getParent(), "elsewhere")));

		// The wait ends on any result; the expected result is ERROR while isFinished stays false.
		DeviceHost.waitUntil("the upload", () -> upload(checksum).getResult() != null);
		assertEquals(FotobounceContract.Uploads.Result.ERROR, upload(checksum).getResult());
		assertFalse(upload(checksum).isFinished());
	}
}
