package com.dalvinex.fototiger.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class StartTest {

	@Test
	public void launcherStartsFromTheManifestWithItsButtons() throws Exception {
		Application app = DeviceHost.start();
		assertTrue(app instanceof MainApplication);
		Activity start = App.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));

		for (String label : new String[]{"Pick photo", "Take photo", "Run tutorial"}) {
			ArrayList<View> found = new ArrayList<>();
			start.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			assertEquals(label, 1, found.size());
			assertTrue(label, found.get(0) instanceof Button && found.get(0).isShown());
		}
		// The first start shows the introduction once.
		assertEquals(IntentAction.getAction(IntentAction.Action.VIEW_INTRO), shadowOf(start).getNextStartedActivity().getAction());
	}
}
