package com.dalvinex.detreclib;

import android.database.Cursor;

import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.Photos;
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
	}

	@Test
	public void aPhotoWithoutFacesIsProcessedWithNone() throws Exception {
		String checksum = App.shareAndProcess(Photos.noFace("shapes.jpg", null));
		assertTrue(engineIds(checksum).isEmpty());
	}
}
