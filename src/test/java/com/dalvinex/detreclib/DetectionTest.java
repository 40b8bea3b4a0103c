/*
 * Robolectric tests that run photos built by Photos through the app and its face engine. They
 * check what ends up in the Faces table, what the engine's bound service returns, what the intent
 * service broadcasts, what the feedback log says and which person is suggested for a tagged face.
 * Most tests share a photo with App.shareAndProcess and then poll with DeviceHost.waitUntil for
 * the stored state. The static helpers read the Faces content provider, by bitmap checksum or by
 * face id.
 */
package com.dalvinex.detreclib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvinex.detreclib.detection.FBFace;
import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.Photos;
import com.dalvinex.fototiger.library.PeopleTest;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/** A shared photo goes through the app's detection services and the face engine. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class DetectionTest {

	@Before
	public void startApp() {
		DeviceHost.start();
	}

	/** The engine ids of the image's saved faces. */
	static List<Long> engineIds(String checksum) {
		List<Long> ids = new ArrayList<>();
		// The checksum fills the ? placeholder, and try-with-resources closes the cursor before
		// the list is returned.
		try (Cursor c = App.query(FotobounceContract.Faces.getUri(), new String[]{"faces.det_rec_face_id"}, "faces.bitmap_checksum = ?", checksum)) {
			while (c.moveToNext()) {
				// A row whose det_rec_face_id is NULL still counts, as a null entry, so the list
				// size is the number of saved faces of the image, not just those with an engine
				// id.
				ids.add(c.isNull(0) ? null : c.getLong(0));
			}
		}
		return ids;
	}

	/** Whether the face is stored as found by the engine, with both its eyes in its rectangle. */
	static boolean detectedWithEyesInside(Face face) {
		// Appending the face's id to the Faces URI selects its single row, and the eye columns are
		// read as floats and truncated to ints for Rect.contains.
		try (Cursor c = App.query(Uri.withAppendedPath(FotobounceContract.Faces.getUri(), String.valueOf(face.getId())), new String[]{"faces.left_eye_x", "faces.left_eye_y", "faces.right_eye_x", "faces.right_eye_y"}, null)) {
			// The order matters: a face not from the engine gives false before the cursor is read,
			// and an empty cursor gives false before getFloat is reached. Rect.contains counts the
			// left and top edges as inside and the right and bottom edges as outside.
			return face.isDetectedFace() && c.moveToFirst() && face.getRect().contains((int) c.getFloat(0), (int) c.getFloat(1)) && face.getRect().contains((int) c.getFloat(2), (int) c.getFloat(3));
		}
	}

	@Test
	public void aPhotoWithAFaceIsProcessedWithItsFaceSaved() throws Exception {
		// The null leaves the photo without an EXIF date, and the returned checksum keys every
		// later lookup.
		String checksum = App.shareAndProcess(Photos.face("astronaut.jpg", null));
		// The face row is polled for separately, after the image itself has been marked processed.
		DeviceHost.waitUntil("the face saved", () -> !engineIds(checksum).isEmpty());
		List<Long> ids = engineIds(checksum);
		assertEquals(1, ids.size());
		assertTrue(ids.get(0) >= 1);
		assertTrue(DetRecLib.isInitialized());
		// The face's crop is saved for the face lists
		Face face = PeopleTest.face(checksum);
		// decodeStream gives null for data it can't decode, so a missing or broken crop fails here
		// with a NullPointerException rather than an assertion.
		assertTrue(BitmapFactory.decodeStream(FotobounceApplication.getAppContext().getContentResolver().openInputStream(face.getFaceUri())).getWidth() > 50);
		Rect rect = face.getRect();
		// (222, 116) is the face centre in the astronaut portrait's pixels, the same point the
		// sideways test maps.
		assertTrue(rect.contains(222, 116));
		assertTrue(detectedWithEyesInside(face));
		// The face passed on in a parcel keeps its eyes
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(face, 0);
		// The parcel has to be rewound to position 0, or the read would start after the written
		// data.
		parcel.setDataPosition(0);
		Face passed = parcel.readParcelable(Face.class.getClassLoader());
		assertTrue(passed.isDetectedFace());
		// Comparing one eye value through getValues checks that the eye columns survive the trip
		// through the parcel.
		assertEquals(face.getValues().get("right_eye_y"), passed.getValues().get("right_eye_y"));
	}

	@Test
	public void aSidewaysPhotoIsSearchedUprightAndItsFaceKeptInItsPixels() throws Exception {
		String checksum = App.shareAndProcess(Photos.faceSideways("sideways.jpg"));
		// In the stored pixels the portrait's face centre (222, 116) lies at (511 - 116, 222)
		assertTrue(PeopleTest.face(checksum).getRect().contains(395, 222));
		assertTrue(detectedWithEyesInside(PeopleTest.face(checksum)));
	}

	@Test
	public void theFaceLibrarysServiceFindsTagsSuggestsAndDeletes() throws Exception {
		// The service is created and bound directly through Robolectric, so its methods run on the
		// test thread against file paths, outside the share flow.
		DetRecService library = ((DetRecService.DetRecServiceBinder) Robolectric.buildService(DetRecService.class).create().get()
				.onBind(new Intent(FotobounceApplication.getAppContext(), DetRecService.class))).getService();
		FBFace[] portrait = library.findFaces(Photos.file(Photos.face("portrait.jpg", null)).getPath(), "portrait");
		assertEquals(1, portrait.length);
		// A found face passed on in a parcel keeps its eyes
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(portrait[0], 0);
		parcel.setDataPosition(0);
		// parcel.<FBFace> gives readParcelable its type, and index 1 of the eye coordinates is
		// compared before and after the round trip.
		assertEquals(portrait[0].getEyeCoordinates()[1], parcel.<FBFace>readParcelable(FBFace.class.getClassLoader()).getEyeCoordinates()[1]);
		assertEquals(0, library.findFaces(Photos.file(Photos.noFace("shapes.jpg", null)).getPath(), "shapes").length);
		FBFace[] group = library.findFaces(Photos.file(Photos.twoFaces("group.jpg")).getPath(), "group");
		assertEquals(2, group.length);

		library.tagFace(portrait[0].getId(), "zoe");
		// closer.jpg is the cropped, scaled and lightened portrait, so the engine has to match it
		// to the face tagged zoe.
		FBFace same = library.findFaces(Photos.file(Photos.sameFace("closer.jpg")).getPath(), "closer")[0];
		assertEquals("zoe", library.suggestSubject(same.getId()));
		for (FBFace face : group) {
			// In the group photo the portrait covers x 0 to 511 and the other photo is drawn from
			// x = 512, so a centre left of 512 is the astronaut, tagged zoe again, and the other
			// face is tagged max.
			library.tagFace(face.getId(), face.getCenterOfFace().x < 512 ? "zoe" : "max");
		}
		// The comparison is between sets, so the order of the subjects and any repeated zoe don't
		// matter.
		assertEquals(new HashSet<>(Arrays.asList("zoe", "max")), new HashSet<>(Arrays.asList(library.getAllSubjectIds())));

		// This deletes the face right of x = 512, the one face tagged max, so max has to disappear
		// once its last face is gone.
		library.deleteFace(group[0].getCenterOfFace().x < 512 ? group[1].getId() : group[0].getId());
		// List equality also requires zoe to appear exactly once.
		assertEquals(Arrays.asList("zoe"), Arrays.asList(library.getAllSubjectIds()));
		library.deleteSubject("zoe");
		assertEquals(0, library.getAllSubjectIds().length);
	}

	@Test
	public void aPhotoFromAnotherProviderIsSearchedInACopyThatIsThenRemoved() throws Exception {
		Context context = FotobounceApplication.getAppContext();
		ContentValues values = new ContentValues();
		// The MediaStore row points at the file through its DATA path, so the service receives a
		// content URI and not a file URI.
		values.put(MediaStore.Images.Media.DATA, Photos.file(Photos.face("provided.jpg", null)).getPath());
		Uri photo = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		List<FBFace> found = new ArrayList<>();
		// The receiver is registered before the service is started, so the broadcast can't arrive
		// before anyone is listening.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				found.addAll(Arrays.asList((FBFace[]) intent.getParcelableArrayExtra(DetRecIntentService.INTENT_EXTRA_FACES)));
			}
		}, new IntentFilter(DetRecIntentService.INTENT_ACTION_FOUND_FACES));
		File temporary = new File(System.getProperty("java.io.tmpdir"));
		// Copies are recognised in java.io.tmpdir by a name that starts with fototiger and ends
		// with image. Counting before and after the run ignores files left behind by other tests.
		FilenameFilter copies = (dir, name) -> name.startsWith("fototiger") && name.endsWith("image");
		int copiesBefore = temporary.list(copies).length;
		context.startService(new Intent(context, DetRecIntentService.class).setAction(DetRecIntentService.INTENT_ACTION_FIND_FACES)
				.putExtra(Intent.EXTRA_STREAM, photo).putExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM, "provided"));
		DeviceHost.waitUntil("the face found", () -> !found.isEmpty());
		assertEquals(1, found.size());
		// Equal counts mean no copy is left behind after the search.
		assertEquals(copiesBefore, temporary.list(copies).length);
	}

	@Test
	public void theFeedbackMailCarriesTheEnginesLog() throws Exception {
		String checksum = App.shareAndProcess(Photos.face("astronaut.jpg", null));
		Activity activity = App.review(checksum);
		// Activities started while the review was opening are cleared, so the next started
		// activity is the one submitFeedback starts.
		shadowOf(activity).clearNextStartedActivities();
		FotobounceApplication.getApplication().submitFeedback(activity);
		Uri attachment = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(attachment))) {
			// Only the first entry is read: it has to be the .log file, and readAllBytes reads
			// just that entry.
			assertTrue(zip.getNextEntry().getName().endsWith(".log"));
			String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			// The line must carry the checksum, rotation 0 for an upright photo and a count of 1
			// face. The log is also the assertion message, so a failure prints it.
			assertTrue(log, log.contains("(" + checksum + ", rotate 0): 1 faces found"));
		}
	}

	@Test
	public void aTaggedFaceBringsItsPersonAsSuggestionOnAnotherPhoto() throws Exception {
		String tagged = App.shareAndProcess(Photos.face("first.jpg", null));
		// Tagging creates the person, and the contact id the face gets is what the later
		// suggestion must point to.
		PeopleTest.tag(tagged, "Zoe Park", "Add Zoe Park");
		long zoe = PeopleTest.face(tagged).getContactId();
		String same = App.shareAndProcess(Photos.sameFace("second.jpg"));
		String other = App.shareAndProcess(Photos.otherFace("other.jpg"));
		// The engine suggests the person as it finds the face; the review's tag list confirms it
		assertEquals(Long.valueOf(zoe), PeopleTest.face(same).getContactId());
		assertNull(PeopleTest.face(same).getDateReviewed());
		assertFalse(PeopleTest.face(other).hasContact());

		App.review(same);
		// Opening the review sets the review date, so the test waits for it and then checks that
		// the suggestion was kept.
		DeviceHost.waitUntil("the suggestion reviewed", () -> PeopleTest.face(same).getDateReviewed() != null);
		assertEquals(Long.valueOf(zoe), PeopleTest.face(same).getContactId());
		App.review(other);
		DeviceHost.waitUntil("the other face reviewed", () -> PeopleTest.face(other).getDateReviewed() != null);
		assertFalse(PeopleTest.face(other).hasContact());
	}

	@Test
	public void aPhotoWithoutFacesIsProcessedWithNone() throws Exception {
		String checksum = App.shareAndProcess(Photos.noFace("shapes.jpg", null));
		// No extra wait is needed: once the image is processed, an empty list means it has no face
		// rows.
		assertTrue(engineIds(checksum).isEmpty());
	}
}
