/*
 * Starts the app the way the launcher would and reports what appears on screen: the action bar
 * title, each visible non-empty text in tree order, and a PNG of the whole decor view. It asserts
 * nothing; any exception along the way fails it.
 */
package com.dalvinex.fototiger.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinex.host.DeviceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;

import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/**
 * Starts the app as the device would: the Application from the manifest, then the activity that
 * a MAIN/LAUNCHER intent resolves to. Prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = DeviceHost.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		// The resolved class name is loaded by reflection; asSubclass throws ClassCastException if
		// it is not an Activity.
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		View window = activity.getWindow().getDecorView();
		// The decor view must be laid out first, because createBitmap throws for a zero width or
		// height.
		DeviceHost.waitUntil("the screen drawn", () -> window.getWidth() > 0);

		// The cast requires the launcher activity to extend ActionBarActivity.
		System.out.println("Title: " + ((ActionBarActivity) activity).getSupportActionBar().getTitle());
		printTexts(window);
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory; if the target folder is missing,
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
	}

	private static void printTexts(View view) {
		// An invisible or gone view ends its branch, so none of its children print, even visible
		// ones.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Clickable views print in brackets: a clickable text OK prints as [OK], a plain one
			// as OK.
			System.out.println((view.isClickable() ? "[" : "") + ((TextView) view).getText() + (view.isClickable() ? "]" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
