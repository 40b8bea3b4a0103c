package com.dalvinex.detreclib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
		try (Cursor c = App.query(FotobounceContract.Faces.getUri(), new String[]{"faces.det_rec_face_id"}, "faces.bitmap_checksum = ?", checksum)) {
			while (c.moveToNext()) {
				ids.add(c.isNull(0) ? null : c.getLong(0));
			}
		}
		return ids;
	}

	@Test
	public void aPhotoWithAFaceIsProcessedWithItsFaceSaved() throws Exception {
		String checksum = App.shareAndProcess(Photos.face("astronaut.jpg", null));
		DeviceHost.waitUntil("the face saved", () -> !engineIds(checksum).isEmpty());
		List<Long> ids = engineIds(checksum);
		assertEquals(1, ids.size());
		assertTrue(ids.get(0) >= 1);
		assertTrue(DetRecLib.isInitialized());
		// The face's crop is saved for the face lists
		Face face = PeopleTest.face(checksum);
		assertTrue(BitmapFactory.decodeStream(FotobounceApplication.getAppContext().getContentResolver().openInputStream(face.getFaceUri())).getWidth() > 50);
		Rect rect = face.getRect();
		assertTrue(rect.contains(222, 116));
	}

	@Test
	public void aSidewaysPhotoIsSearchedUprightAndItsFaceKeptInItsPixels() throws Exception {
		String checksum = App.shareAndProcess(Photos.faceSideways("sideways.jpg"));
		// In the stored pixels the portrait's face centre (222, 116) lies at (511 - 116, 222)
		assertTrue(PeopleTest.face(checksum).getRect().contains(395, 222));
	}

	@Test
	public void aTaggedFaceBringsItsPersonAsSuggestionOnAnotherPhoto() throws Exception {
		String tagged = App.shareAndProcess(Photos.face("first.jpg", null));
		PeopleTest.tag(tagged, "Zoe Park", "Add Zoe Park");
		long zoe = PeopleTest.face(tagged).getContactId();
		String same = App.shareAndProcess(Photos.sameFace("second.jpg"));
		String other = App.shareAndProcess(Photos.otherFace("other.jpg"));
		// The engine suggests the person as it finds the face; the review's tag list confirms it
		assertEquals(Long.valueOf(zoe), PeopleTest.face(same).getContactId());
		assertNull(PeopleTest.face(same).getDateReviewed());
		assertFalse(PeopleTest.face(other).hasContact());

		App.review(same);
		DeviceHost.waitUntil("the suggestion reviewed", () -> PeopleTest.face(same).getDateReviewed() != null);
		assertEquals(Long.valueOf(zoe), PeopleTest.face(same).getContactId());
		App.review(other);
		DeviceHost.waitUntil("the other face reviewed", () -> PeopleTest.face(other).getDateReviewed() != null);
		assertFalse(PeopleTest.face(other).hasContact());
	}

	@Test
	public void aPhotoWithoutFacesIsProcessedWithNone() throws Exception {
		String checksum = App.shareAndProcess(Photos.noFace("shapes.jpg", null));
		assertTrue(engineIds(checksum).isEmpty());
	}
}
