/*
 * Robolectric tests that drive photo receiving end to end. A photo reaches the app through a share
 * intent, a camera broadcast or the App helpers. DeviceHost.waitUntil then runs started services
 * and the main looper until the expected state appears, and App.images() is read as a map from
 * pixel checksum to stored Image. Each test depends on the @Before step, because the application
 * is lazy-loaded and exists only after DeviceHost.start(). The checks cover the stored file and
 * its name, the EXIF taken time, the review intent, the face notification, and how rows follow
 * edits and deletions of the stored file.
 */
package com.dalvinex.fototiger.library;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.Photos;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.ui.BaseReview;
import com.dalvinex.host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/** Photos shared to the app are stored, keyed by their pixels, and followed on disk. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class ReceivePhotosTest {

	private Application app;

	@Before
	public void startApp() {
		// DeviceHost.start() stops the previous test's services, observers and background tasks
		// and clears process-wide statics, so every test begins with a new app instance.
		app = DeviceHost.start();
	}

	/**
	 * The map is read only after App.shareAndReview(photos) returns, so its contents are whatever
	 * that call left stored.
	 */
	private Map<String, Image> shareAndWait(Uri... photos) {
		App.shareAndReview(photos);
		return App.images();
	}

	@Test
	public void sharingTwoPhotosStoresThemByChecksumAndOpensTheirReview() throws Exception {
		Uri first = Photos.face("first.jpg", "2021:05:01 10:00:00");
		Uri second = Photos.noFace("second.jpg", "2022:01:02 03:04:05");
		Activity receiver = App.start(App.share(first, second));
		// peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
		// below can still take it; waitUntil also runs the app's service starts on every round.
		DeviceHost.waitUntil("the review", () -> shadowOf(receiver).peekNextStartedActivity() != null);

		Map<String, Image> images = App.images();
		assertEquals(2, images.size());
		// Expected times are parsed in the JVM's default time zone: "2021:05:01 10:00:00" becomes
		// the epoch milliseconds of that local time, and it must equal the stored taken timestamp.
		SimpleDateFormat exif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		for (Image image : images.values()) {
			// A checksum is 32 lowercase hex characters, and the stored file is named after it, so
			// the shared names first.jpg and second.jpg are gone.
			assertTrue(image.getBitmapChecksum().matches("[0-9a-f]{32}"));
			File stored = new File(image.getImageUri().getPath());
			assertEquals(image.getBitmapChecksum() + ".jpg", stored.getName());
			assertTrue(stored.isFile());
		}
		// Keys are checksums, not the shared names, so imageFrom matches each shared photo to its
		// row by pixels.
		assertEquals(Long.valueOf(exif.parse("2021:05:01 10:00:00").getTime()), imageFrom(images, first).getTakenTimestamp());
		assertEquals(Long.valueOf(exif.parse("2022:01:02 03:04:05").getTime()), imageFrom(images, second).getTakenTimestamp());

		Intent review = shadowOf(receiver).getNextStartedActivity();
		assertEquals(IntentAction.getAction(IntentAction.Action.VIEW_PHOTO), review.getAction());
		String[] checksums = review.getStringArrayExtra("com.dalvinex.fotobounce.EXTRA_BITMAP_CHECKSUM");
		// Compared as sets, so the order of the checksums in the extra does not matter, only that
		// exactly the stored ones are sent.
		assertEquals(images.keySet(), new java.util.HashSet<>(Arrays.asList(checksums)));
		// The receiver finishes itself once it has handed over to the review.
		assertTrue(receiver.isFinishing());
	}

	@Test
	public void theReviewTurnedStaysOnThePhotoTheUserSwipesTo() throws Exception {
		for (Uri photo : new Uri[]{Photos.face("first.jpg", null), Photos.noFace("second.jpg", null), Photos.otherFace("third.jpg")}) {
			// Each photo is shared and processed before the next one is shared.
			App.shareAndProcess(photo);
		}
		// Asked for without extras, the review shows every photo
		ActivityController<FragmentActivity> review = App.launch(new Intent(IntentAction.getAction(IntentAction.Action.VIEW_PHOTO)));
		ViewPager pager = (ViewPager) review.get().findViewById(com.dalvinex.fototiger.library.R.id.pager);
		DeviceHost.waitUntil("the photos", () -> pager.getAdapter().getCount() == 3);

		// App.turn gives back a recreated review, whose own pager must load all three photos
		// again.
		review = App.turn(review);
		ViewPager turned = (ViewPager) review.get().findViewById(com.dalvinex.fototiger.library.R.id.pager);
		DeviceHost.waitUntil("the photos kept", () -> turned.getAdapter().getCount() == 3);
		// Without smooth scrolling, the current item is 1 at once, so the checksum read next
		// belongs to the page that is showing.
		turned.setCurrentItem(1, false);
		String shown = ((BaseReview.ImagePagerAdapter) turned.getAdapter()).getBitmapChecksum(1);
		// A new photo reloads the list; the review stays on the photo shown
		App.shareAndReview(Photos.sameFace("fourth.jpg"));
		DeviceHost.waitUntil("the new photo listed", () -> turned.getAdapter().getCount() == 4);
		// The fourth photo can shift indexes, so the test compares checksums rather than
		// positions: the page shown before and after the reload must hold the same photo.
		assertEquals(shown, ((BaseReview.ImagePagerAdapter) turned.getAdapter()).getBitmapChecksum(turned.getCurrentItem()));
	}

	@Test
	public void leavingTheReviewBeforeThePhotoIsSearchedKeepsIt() throws Exception {
		Activity receiver = App.start(App.share(Photos.noFace("shapes.jpg", null)));
		// idleUntil does not run services, so the work the share started stays pending; the review
		// is opened and closed before the photo is searched.
		DeviceHost.idleUntil("the review", () -> shadowOf(receiver).peekNextStartedActivity() != null);
		// The review is taken through pause, stop and destroy, which queues its clean-up.
		App.<Activity>launch(shadowOf(receiver).getNextStartedActivity()).pause().stop().destroy();
		// The review's clean-up runs before this, in turn on the serial executor
		CountDownLatch cleaned = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch opens only
		// after everything queued before it has run; the wait gives up after 10 s.
		AsyncTask.SERIAL_EXECUTOR.execute(cleaned::countDown);
		assertTrue(cleaned.await(10, TimeUnit.SECONDS));
		// The shared photo's row survives the review's clean-up.
		assertEquals(1, App.images().size());
	}

	/** The stored image whose pixels are those of the shared photo. */
	private static Image imageFrom(Map<String, Image> images, Uri shared) {
		// Reading the pixel at (10, 10) requires both bitmaps to be at least 11 by 11.
		Bitmap sharedPixels = BitmapFactory.decodeFile(shared.getPath());
		for (Image image : images.values()) {
			Bitmap storedPixels = BitmapFactory.decodeFile(image.getImageUri().getPath());
			// Width plus one pixel is enough to tell the test photos apart; the first stored image
			// that matches is returned.
			if (storedPixels.getWidth() == sharedPixels.getWidth() && storedPixels.getPixel(10, 10) == sharedPixels.getPixel(10, 10)) {
				return image;
			}
		}
		throw new AssertionError("No stored image for " + shared);
	}

	@Test
	public void theSamePhotoSharedTwiceIsStoredOnce() throws Exception {
		Uri photo = Photos.face("photo.jpg", null);
		// The copy is byte-identical under another name, so its pixels, and therefore its
		// checksum, are the same as the original's.
		File copy = new File(Photos.file(photo).getParent(), "copy.jpg");
		java.nio.file.Files.copy(Photos.file(photo).toPath(), copy.toPath());
		Map<String, Image> images = shareAndWait(photo, Uri.fromFile(copy));
		assertEquals(1, images.size());
		// A photo without a date keeps none, and a query for all columns finds it
		assertNull(images.values().iterator().next().getTakenTimestamp());
		// A null projection asks for all columns; the photo must still come back as exactly one
		// row.
		try (Cursor all = App.query(FotobounceContract.Images.getUri(), null, null)) {
			assertEquals(1, all.getCount());
		}
		// Sharing the same photo again does not add a row.
		assertEquals(1, shareAndWait(photo).size());
		// Other pixels are another image
		assertEquals(2, shareAndWait(Photos.sameFace("closer.jpg")).size());
	}

	@Test
	public void aShareWithoutPhotosSaysSo() {
		// The share has a type but no photo stream, so the receiver only shows the text below.
		Activity receiver = App.start(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
		assertEquals(app.getString(com.dalvinex.fototiger.library.R.string.receive_photos_no_images),
				((TextView) receiver.findViewById(com.dalvinex.fototiger.library.R.id.textView1)).getText().toString());
		assertTrue(App.images().isEmpty());
	}

	@Test
	public void aNewCameraPictureIsStoredAndItsFoundFacesNotified() throws Exception {
		// A broadcast without the picture's URI stores nothing
		app.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE").setType("image/jpeg"));
		Uri photo = Photos.twoFaces("camera.jpg");
		// This broadcast carries the picture's URI as its data, with the JPEG type that the
		// receiver's filter needs.
		app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(photo, "image/jpeg"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait needs the notification and also its title, with counts of 2 faces in 1 photo.
		DeviceHost.waitUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty()
				&& "Found 2 faces in 1 photo".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle()));
		assertEquals(1, App.images().size());
		String checksum = App.images().keySet().iterator().next();
		// The row is flagged processed once the face search has run.
		assertTrue(App.images().get(checksum).isProcessed());

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The saved intent is the one the PendingIntent would send when the notification is
		// tapped.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertArrayEquals(new String[]{checksum}, tap.getStringArrayExtra("com.dalvinex.fotobounce.EXTRA_BITMAP_CHECKSUM"));
		// Tapping the notification opens this Review activity, named by class because it lives in
		// another package.
		assertEquals("com.dalvinex.fototiger.facebook.ui.Review", App.start(tap).getClass().getName());
	}

	@Test
	public void theFileObserverFollowsEditedAndDeletedPhotos() throws Exception {
		String checksum = shareAndWait(Photos.face("photo.jpg", null)).keySet().iterator().next();
		File stored = new File(App.images().get(checksum).getImageUri().getPath());

		// Editing the photo's file gives its row the new pixels' checksum
		Bitmap edited = BitmapFactory.decodeFile(stored.getPath()).copy(Bitmap.Config.ARGB_8888, true);
		// eraseColor fills every pixel with one colour, so the re-encoded file is certain to get a
		// new checksum.
		edited.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(stored)) {
			edited.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The old key must disappear while the count stays at 1: the row is re-keyed, not
		// duplicated.
		DeviceHost.waitUntil("the new checksum", () -> !App.images().containsKey(checksum) && App.images().size() == 1);
		String newChecksum = App.images().keySet().iterator().next();
		assertNotEquals(checksum, newChecksum);
		// The re-keyed row still points at the same file.
		assertEquals(Uri.fromFile(stored), App.images().get(newChecksum).getImageUri());

		// Deleting it removes the row
		assertTrue(stored.delete());
		// Deleting the file on disk is enough; the test does not remove the row through the app.
		DeviceHost.waitUntil("the row removed", () -> App.images().isEmpty());
		assertFalse(stored.exists());
	}
}
