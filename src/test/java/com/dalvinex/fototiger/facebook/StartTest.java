/*
 * Robolectric tests of app start and of two settings. The first launches the launcher activity and
 * checks its three buttons, along with the intro activity it starts. The second flips the
 * analytics and face recognition preferences. Each change is committed synchronously and checked
 * straight away, with no wait: analytics through log entries under the GAv4 tag, recognition
 * through the services the shadow application records as started or stopped.
 */
package com.dalvinex.fototiger.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.dalvinex.detreclib.DetRecIntentService;
import com.dalvinex.fototiger.App;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
		// The launcher intent is resolved by App.start, so the activity comes from the manifest,
		// not from a class named in the test.
		Activity start = App.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));

		for (String label : new String[]{"Pick photo", "Take photo", "Run tutorial"}) {
			ArrayList<View> found = new ArrayList<>();
			// FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case.
			// One match therefore also means no other view's text contains it.
			start.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			assertEquals(label, 1, found.size());
			assertTrue(label, found.get(0) instanceof Button && found.get(0).isShown());
		}
		// The first start shows the introduction once.
		assertEquals(IntentAction.getAction(IntentAction.Action.VIEW_INTRO), shadowOf(start).getNextStartedActivity().getAction());
	}

	@Test
	public void theSettingsOptOutOfAnalyticsAndStopAndStartTheEngine() {
		Application app = DeviceHost.start();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// The opt-out event is tracked while the preference is false and the opt-in event after it
		// is true again; only the second may reach the GAv4 log.
		settings.edit().putBoolean(app.getString(R.string.ANALYTICS_OPT_IN), false).commit();
		FotobounceApplication.getApplication().trackEvent("Settings", "Opted out", null);
		settings.edit().putBoolean(app.getString(R.string.ANALYTICS_OPT_IN), true).commit();
		FotobounceApplication.getApplication().trackEvent("Settings", "Opted in", null);
		List<String> hits = new ArrayList<>();
		ShadowLog.getLogsForTag("GAv4").forEach(log -> hits.add(log.msg));
		assertTrue(hits.toString(), hits.stream().anyMatch(hit -> hit.contains("Opted in")) && hits.stream().noneMatch(hit -> hit.contains("Opted out")));

		String engine = DetRecIntentService.class.getName();
		// Earlier starts are cleared so getNextStartedService sees only what the preference
		// changes cause.
		shadowOf(app).clearStartedServices();
		settings.edit().putBoolean(app.getString(R.string.FACE_RECOGNITION), false).commit();
		// Turning recognition off must stop DetRecIntentService and start nothing; turning it on
		// must start it again.
		assertEquals(engine, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		settings.edit().putBoolean(app.getString(R.string.FACE_RECOGNITION), true).commit();
		assertEquals(engine, shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
