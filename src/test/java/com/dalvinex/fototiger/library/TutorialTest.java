/*
 * Robolectric test that completes the tutorial's tagging step on a sample face, then checks the
 * start screen the last tutorial step opens. It clicks "Pick photo" and then "Take photo", reads
 * the intent each sends, and expects a content picker for images and a camera capture whose output
 * is a MediaStore item. That item's file lies in a Fototiger folder under Pictures and has a
 * timestamped IMG_ name.
 */
package com.dalvinex.fototiger.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.ui.tutorial.Tagging;
import com.dalvinex.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/** The tutorial's last step hands on to the start screen, which takes or picks a real photo. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class TutorialTest {

	private static void click(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case; the
		// first match is the one clicked.
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** The intent the start screen sends once the tutorial's last step has started it. */
	private static Intent startScreenAfter(Activity tutorialStart, String button) {
		click(tutorialStart, button);
		Intent toStartScreen = shadowOf(tutorialStart).getNextStartedActivity();
		Activity startScreen = App.start(toStartScreen);
		Intent sent;
		// Started intents are taken in order, and those with the VIEW_INTRO action are skipped;
		// the first other one is returned.
		do {
			sent = shadowOf(startScreen).getNextStartedActivity();
		} while (IntentAction.getAction(IntentAction.Action.VIEW_INTRO).equals(sent.getAction()));
		return sent;
	}

	@Test
	public void theLastStepOpensThePickerOrTheCamera() {
		// The app is lazy-loaded, so it exists only after this call.
		DeviceHost.start();
		// Dad's face of the second sample photo is tagged
		Activity tagging = App.start(new Intent(Intent.ACTION_MAIN).setClassName("com.dalvinex.fototiger.facebook", Tagging.class.getName())
				.putExtra("imageResourceId", R.drawable.tutorial2a_face_dad));
		ViewPager pager = (ViewPager) tagging.findViewById(R.id.pager);
		View[] page = new View[1];
		DeviceHost.waitUntil("the face page", () -> pager.getAdapter().getCount() > 0
				&& (page[0] = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView()) != null);
		ListView names = (ListView) page[0].findViewById(R.id.listView1);
		// Clicking the first name row tags the face and starts the tutorial's next activity.
		names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
		Activity last = App.start(shadowOf(tagging).getNextStartedActivity());

		Intent pick = startScreenAfter(last, "Pick photo");
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// The same last step is clicked again, so this opens a second start screen with its own
		// intents.
		Intent take = startScreenAfter(last, "Take photo");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The framework hands the camera the photo's file as its media item
		File output;
		// The EXTRA_OUTPUT URI is a MediaStore item, and its DATA column gives the file path.
		try (Cursor c = App.query((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new String[]{MediaStore.Images.Media.DATA}, null)) {
			assertTrue(c.moveToFirst());
			output = new File(c.getString(0));
		}
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fototiger"), output.getParentFile());
		// The name is IMG_, eight digits, an underscore, six digits and .jpg, for example
		// IMG_12345678_123456.jpg.
		assertTrue(output.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
	}
}
