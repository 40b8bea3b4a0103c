/*
 * Robolectric tests of tagging faces with people kept as raw contacts of the app's account, plus
 * static helpers that FacebookTest reuses. faces polls the provider until a photo has the expected
 * number of faces. facePage opens the VIEW_FACES tagging screen on one face index and waits for
 * that page's view. tag types a name on the page, finds the list row whose name matches exactly,
 * clicks it and waits until that face has a contact. The helpers re-read adapters, pages and
 * cursors on every poll instead of keeping them.
 */
package com.dalvinex.fototiger.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvinex.detreclib.recognition.FaceRecognition;
import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.Photos;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.model.Contact;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.FotobounceAccount;
import com.dalvinex.fototiger.library.ui.BaseFaceFragment;
import com.dalvinex.fototiger.library.ui.BaseStart;
import com.dalvinex.fototiger.library.ui.ZoomableImageView;
import com.dalvinex.host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/** Tagging faces with people, who are kept as contacts of the app's account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class PeopleTest {

	@Before
	public void startApp() {
		DeviceHost.start();
	}

	/** The photo's faces, newest first, once the app has found all of them. */
	public static List<Face> faces(String checksum, int count) {
		List<Face> faces = new ArrayList<>();
		DeviceHost.waitUntil(count + " faces of " + checksum, () -> {
			// The list is cleared on each poll so that retries do not stack rows from earlier
			// attempts.
			faces.clear();
			try (Cursor c = App.query(FotobounceContract.Faces.getUri(), FotobounceContract.Faces.getAllColumns(), "faces.bitmap_checksum = ?", checksum)) {
				while (c.moveToNext()) {
					faces.add(Face.fromCursor(c));
				}
			}
			return faces.size() == count;
		});
		// Sorted by id, descending, so index 0 is the face with the highest id and indexes stay
		// stable across calls.
		Collections.sort(faces, (a, b) -> Long.compare(b.getId(), a.getId()));
		return faces;
	}

	public static Face face(String checksum) {
		// Waits for exactly one face; a photo with more never matches and the wait keeps failing.
		return faces(checksum, 1).get(0);
	}

	/** The page of the photo's face in the app's tagging screen, opened as the review does. */
	static View facePage(String checksum, int index) {
		Activity tagging = App.start(new Intent(IntentAction.getAction(IntentAction.Action.VIEW_FACES))
				.putExtra("com.dalvinex.fotobounce.EXTRA_BITMAP_CHECKSUM", checksum)
				.putExtra("com.dalvinex.fototiger.facebook.EXTRA_FACE_INDEX", index));
		ViewPager pager = (ViewPager) tagging.findViewById(R.id.pager);
		View[] page = new View[1];
		DeviceHost.waitUntil("the face page", () -> {
			// The adapter must hold index + 2 pages before a page is read: two for index 0. The
			// rotation test expects three pages for two faces.
			if (pager.getAdapter() == null || pager.getAdapter().getCount() < index + 2) {
				return false;
			}
			if (pager.getCurrentItem() != index) {
				// Moves without smooth scrolling and returns false, so the page is read on a later
				// poll, once the pager has settled on it.
				pager.setCurrentItem(index, false);
				return false;
			}
			page[0] = page(pager, index);
			// The fragment may not have its view yet, so a null page keeps the wait going.
			return page[0] != null;
		});
		return page[0];
	}

	/** The tagging screen's page as it is now: each change to the faces rebuilds the pages. */
	static View page(ViewPager pager, int index) {
		// The fragment is fetched from the adapter on every call, not kept, and its view may be
		// null.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
	}

	/** Taps the face picture (or its Edit button) of the page until its face menu shows. */
	static void openFaceMenu(ViewPager pager, int index, int tapOn) {
		DeviceHost.waitUntil("the face menu", () -> {
			View page = page(pager, index);
			View target = page == null ? null : page.findViewById(tapOn);
			// The tap is made only on a laid-out target while the Edit button shows, and is
			// repeated on each poll until the face menu is shown.
			if (target != null && page.findViewById(R.id.edit_button).isShown() && target.getWidth() > 0) {
				App.touch(target, target.getWidth() / 2f, target.getHeight() / 2f);
			}
			return page != null && page.findViewById(R.id.face_menu).isShown();
		});
	}

	public static void tag(String checksum, String typed, String row) {
		tag(checksum, 0, 1, typed, row);
	}

	/** Types the name on the page of face index (of count) and chooses the row the list shows. */
	public static void tag(String checksum, int index, int count, String typed, String row) {
		// The face's id is taken before tagging so the face can be found again after the list and
		// pages change.
		long face = faces(checksum, count).get(index).getId();
		View page = facePage(checksum, index);
		((EditText) page.findViewById(R.id.searchView1)).setText(typed);
		ListView list = page.findViewById(R.id.listView1);
		// A one-element array lets the lambda pass out the row position; it stays -1 until the
		// wait succeeds.
		int[] position = {-1};
		DeviceHost.waitUntil("the row " + row, () -> {
			ListAdapter rows = list.getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				// Each adapter item is a cursor at that row, and its name is compared with equals,
				// so case and spacing must match exactly.
				Cursor c = (Cursor) rows.getItem(i);
				if (row.equals(c.getString(c.getColumnIndex("name")))) {
					position[0] = i;
					return true;
				}
			}
			return false;
		});
		// Clicks with the row's view, position and id, as a user tap would.
		list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], list.getAdapter().getItemId(position[0]));
		DeviceHost.waitUntil("the face tagged", () -> {
			for (Face tagged : faces(checksum, count)) {
				// Only the remembered face counts: another face gaining a contact does not end the
				// wait.
				if (tagged.getId() == face && tagged.hasContact()) {
					return true;
				}
			}
			return false;
		});
	}

	static void untag(String checksum) {
		// Only face 0 is untagged, so callers use this on photos with a single face.
		facePage(checksum, 0).findViewById(R.id.untagButton).performClick();
		DeviceHost.waitUntil("the face untagged", () -> !face(checksum).hasContact());
	}

	/** The name of the app account's raw contact, or null if it is gone. */
	static String contactName(long rawContactId) {
		// The two query parameters limit the data rows to raw contacts of the app's account type
		// and name.
		Uri data = ContactsContract.Data.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name).build();
		// For a structured-name row, DATA1 is the display name; no row means the raw contact is
		// gone, and null is returned.
		try (Cursor c = App.query(data, new String[]{ContactsContract.Data.DATA1}, "mimetype = ? AND raw_contact_id = ?",
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(rawContactId))) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static String[] engineSubjects() throws Exception {
		// Pending services run first, so the engine has applied the latest tagging before its
		// subjects are listed.
		DeviceHost.runServices();
		return FaceRecognition.getAllSubjectIds();
	}

	@Test
	public void taggingCreatesReusesAndDropsTheContact() throws Exception {
		String first = App.shareAndProcess(Photos.face("first.jpg", null));
		String second = App.shareAndProcess(Photos.sameFace("second.jpg"));

		// The Edit button over the face picture opens the face menu
		openFaceMenu((ViewPager) facePage(first, 0).getParent(), 0, R.id.edit_button);

		tag(first, "Zoe Park", "Add Zoe Park");
		long contact = face(first).getContactId();
		assertEquals("Zoe Park", contactName(contact));
		// The faces with their names carry the whole review time
		try (Cursor named = App.query(FotobounceContract.FacesWithoutPeople.getUri(), FotobounceContract.FacesWithoutPeople.getAllColumns(), "faces.bitmap_checksum = ?", first)) {
			assertTrue(named.moveToFirst());
			assertEquals(face(first).getDateReviewed(), Face.fromCursor(named).getDateReviewed());
		}
		// After the first tag, the recognition engine holds one subject.
		assertEquals(1, engineSubjects().length);

		// Typing the name in lower case still finds the existing person, and picking that row must
		// reuse the same contact id.
		tag(second, "zoe", "Zoe Park");
		assertEquals(Long.valueOf(contact), face(second).getContactId());

		// The contact survives while the first face still uses it; untagging the last face removes
		// both the raw contact and the engine's subject.
		untag(second);
		assertEquals("Zoe Park", contactName(contact));
		untag(first);
		assertNull(contactName(contact));
		assertEquals(0, engineSubjects().length);
	}

	@Test
	public void turningTheTaggingScreenKeepsThePageTheUserIsOn() throws Exception {
		String checksum = App.shareAndProcess(Photos.twoFaces("group.jpg"));
		faces(checksum, 2);
		// App.launch returns the controller so the activity can be turned later; index 1 opens on
		// the second face.
		ActivityController<FragmentActivity> screen = App.launch(new Intent(IntentAction.getAction(IntentAction.Action.VIEW_FACES))
				.putExtra("com.dalvinex.fotobounce.EXTRA_BITMAP_CHECKSUM", checksum)
				.putExtra("com.dalvinex.fototiger.facebook.EXTRA_FACE_INDEX", 1));
		ViewPager pager = (ViewPager) screen.get().findViewById(R.id.pager);
		DeviceHost.waitUntil("the second face", () -> pager.getCurrentItem() == 1);
		// Moving to page 0 before the turn checks that the page the user is on survives, not the
		// index from the intent.
		pager.setCurrentItem(0, false);
		// Counted before the turn, so the turn must neither add nor drop face fragments.
		int faceFragments = faceFragments(screen.get());

		screen = App.turn(screen);
		ViewPager turned = (ViewPager) screen.get().findViewById(R.id.pager);
		DeviceHost.waitUntil("the faces", () -> turned.getAdapter().getCount() == 3);
		assertEquals(0, turned.getCurrentItem());
		assertEquals(faceFragments, faceFragments(screen.get()));
	}

	private static int faceFragments(FragmentActivity screen) {
		int count = 0;
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			count += fragment instanceof BaseFaceFragment ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aFaceMarkedByHandIsMadeWhereThePhotoIsTappedAndTakesTheCroppedSquare() throws Exception {
		String checksum = App.shareAndProcess(Photos.noFace("shapes.jpg", null));
		Activity review = App.review(checksum);
		View[] photo = new View[1];
		// The view is assigned inside the condition so the touch after the wait can use it.
		DeviceHost.waitUntil("the photo's tag layer", () -> (photo[0] = review.findViewById(R.id.image)) != null && photo[0].isShown()
				&& ((ImageView) photo[0]).getDrawable() != null);
		shadowOf(review).clearNextStartedActivities();
		// Earlier intents are cleared first, so the next started activity is the one this tap
		// opens.
		App.touch(photo[0], photo[0].getWidth() / 2f, photo[0].getHeight() / 2f);
		Face marked = face(checksum);
		assertFalse(marked.isDetectedFace());
		// The square is centred on the tap point: 150 wide, from (125,75) to (275,225), with its
		// centre at (200,150).
		assertEquals(new Rect(125, 75, 275, 225), marked.getRect());

		// The tagging screen opens on the new face; its menu's Crop adjusts the square
		Intent tagging = shadowOf(review).getNextStartedActivity();
		assertEquals(0, tagging.getIntExtra("com.dalvinex.fototiger.facebook.EXTRA_FACE_INDEX", -1));
		// The review's tag list marks the new face reviewed; the tagging screen opens after that
		DeviceHost.waitUntil("the new face reviewed", () -> face(checksum).getDateReviewed() != null);
		ViewPager pager = (ViewPager) facePage(checksum, 0).getParent();
		openFaceMenu(pager, 0, R.id.imageView1);
		page(pager, 0).findViewById(R.id.crop_button).performClick();
		// The dialog counts as ready only once its image has a content rect, since the gesture and
		// the saved square both depend on it.
		DeviceHost.waitUntil("the crop dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ((ZoomableImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image)).getContentRect() != null);
		AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
		ZoomableImageView square = (ZoomableImageView) crop.findViewById(R.id.image);
		// The extra points passed to App.touch change the square; the test only needs its rect to
		// differ from the marked one.
		App.touch(square, 200, 200, 180, 190, 120, 160);
		// Copied before OK, so later changes in the view cannot alter the expected rect.
		Rect adjusted = new Rect(square.getContentRect());
		assertNotEquals(marked.getRect(), adjusted);
		crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DeviceHost.waitUntil("the adjusted square saved", () -> adjusted.equals(face(checksum).getRect()));
	}

	@Test
	public void theStartScreenListsTaggedPeopleAndOpensTheirPhotos() throws Exception {
		String checksum = App.shareAndProcess(Photos.face("first.jpg", null));
		App.shareAndProcess(Photos.otherFace("other.jpg"));
		tag(checksum, "Zoe Park", "Add Zoe Park");

		BaseStart start = App.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalvinex.fototiger.facebook"));
		ListView people = (ListView) start.findViewById(R.id.listView1);
		// A single row is expected because only one of the two photos' faces was tagged.
		DeviceHost.waitUntil("the people list", () -> people.getAdapter().getCount() == 1 && people.isShown());
		assertFalse(start.findViewById(R.id.intro).isShown());
		Cursor row = (Cursor) people.getAdapter().getItem(0);
		assertEquals("Zoe Park", row.getString(row.getColumnIndex("contact_name")));

		shadowOf(start).clearNextStartedActivities();
		// Clicking the person's row must open a screen whose grid lists the one tagged photo.
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, people.getAdapter().getItemId(0));
		Intent viewPerson = shadowOf(start).getNextStartedActivity();
		Activity person = App.start(viewPerson);
		GridView photos = (GridView) person.findViewById(R.id.gridView1);
		DeviceHost.waitUntil("the person's photos", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1);
		Cursor photo = (Cursor) photos.getAdapter().getItem(0);
		assertEquals(checksum, photo.getString(photo.getColumnIndex("bitmap_checksum")));

		// Once its thumbnail is made, a photo shown again takes it from the cache at once
		DeviceHost.waitUntil("the thumbnail", () -> photos.getChildCount() > 0 && thumbnailWidth(photos.getChildAt(0)) == 128);
		// With a null convert view, getView builds a new cell, so a 128-wide bitmap there at once
		// shows it came from the cache, not from a later decode.
		assertEquals(128, thumbnailWidth(photos.getAdapter().getView(0, null, photos)));
		// The cache's limit is in bytes, and it counts each bitmap by its bytes
		FotobounceApplication.ImageLruCache cache = FotobounceApplication.getApplication().getImageCache();
		assertEquals(cache.snapshot().values().stream().mapToInt(Bitmap::getByteCount).sum(), cache.size());
	}

	private static int thumbnailWidth(View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void aPersonReadsTheNumberOfTheirTaggedPhotos() throws Exception {
		String first = App.shareAndProcess(Photos.face("first.jpg", null));
		String second = App.shareAndProcess(Photos.sameFace("second.jpg"));
		// The person is inserted and set on both faces through FotobounceApplication, with no UI.
		// The id used in the query is the one person holds after the insert.
		Contact person = new Contact("Zoe Park", null, 0);
		FotobounceApplication.insertContent(person);
		for (String checksum : new String[]{first, second}) {
			Face face = face(checksum);
			face.setContact(person);
			FotobounceApplication.updateContent(face);
		}
		try (Cursor c = App.query(Uri.withAppendedPath(FotobounceContract.People.getUri(), person.getId()), FotobounceContract.People.getAllColumns(), null)) {
			assertTrue(c.moveToFirst());
			// Two faces tagged with the person give a tag count of 2 in its People row.
			assertEquals(2, Contact.fromCursor(c).getTagCount());
		}
	}

	@Test
	public void theSyncWritesEachTaggedContactsGroupAndPersonRows() throws Exception {
		String checksum = App.shareAndProcess(Photos.face("first.jpg", null));
		tag(checksum, "Zoe Park", "Add Zoe Park");
		long contact = face(checksum).getContactId();

		String authority = FotobounceContract.Images.getUri().getAuthority();
		// runSync must return true for the account on the provider's authority before the
		// contact's rows are read.
		assertTrue(DeviceHost.runSync(FotobounceAccount.get(), authority));
		// Exactly two rows are expected for the raw contact: one of the app's People data kind and
		// one group membership.
		try (Cursor c = App.query(ContactsContract.Data.CONTENT_URI, new String[]{"mimetype", "data1", "data2", "data3"}, "raw_contact_id = ? AND mimetype IN (?, ?)",
				String.valueOf(contact), FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
			assertEquals(2, c.getCount());
			while (c.moveToNext()) {
				if (c.getString(0).equals(FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE)) {
					assertEquals(Arrays.asList("1", "Fototiger", "View tagged photos"), Arrays.asList(c.getString(1), c.getString(2), c.getString(3)));
				} else {
					// For group membership, data1 holds the group's row id, which is looked up in
					// Groups to check its title.
					try (Cursor group = App.query(ContactsContract.Groups.CONTENT_URI, new String[]{"title"}, "_id = ?", c.getString(1))) {
						assertTrue(group.moveToFirst());
						assertEquals(FotobounceAccount.getContactGroupName(), group.getString(0));
					}
				}
			}
		}
		// The sync must leave the raw contact's name in place.
		assertNotNull(contactName(contact));
	}
}
