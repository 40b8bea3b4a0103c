package com.dalvinex.fototiger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.host.DeviceHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The tests' view of the running app: its screens as the system starts them, and its data. */
public final class App {

	/** Starts the activity the intent resolves to through the manifest. */
	public static <T extends Activity> T start(Intent intent) {
		return App.<T>launch(intent).get();
	}

	/** Starts it the same way, and gives its controller, which can turn the screen (recreate). */
	public static <T extends Activity> ActivityController<T> launch(Intent intent) {
		String name = FotobounceApplication.getAppContext().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		try {
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(name);
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Turns the screen: the activity saves its state and ends for the configuration change, and is
	 * made again from that state.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> turn(ActivityController<T> screen) {
		Bundle state = new Bundle();
		screen.pause().stop().saveInstanceState(state);
		ReflectionHelpers.setField(Activity.class, screen.get(), "mChangingConfigurations", true);
		screen.destroy();
		return Robolectric.buildActivity((Class<T>) screen.get().getClass(), screen.getIntent()).setup(state);
	}

	public static Intent share(Uri... photos) {
		return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(photos)));
	}

	/** Shares the photos and waits for the review the app opens for them; returns that intent. */
	public static Intent shareAndReview(Uri... photos) {
		Activity receiver = start(share(photos));
		DeviceHost.waitUntil("the review", () -> shadowOf(receiver).peekNextStartedActivity() != null);
		return shadowOf(receiver).getNextStartedActivity();
	}

	/** Shares the photo and waits until the app has processed it; returns its checksum. */
	public static String shareAndProcess(Uri photo) {
		String checksum = shareAndReview(photo).getStringArrayExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)[0];
		DeviceHost.waitUntil("the photo processed", () -> images().get(checksum).isProcessed());
		return checksum;
	}

	/** Opens the review of the photos, as the app does for shared photos. */
	public static Activity review(String... checksums) {
		return start(new Intent(IntentAction.getAction(IntentAction.Action.VIEW_PHOTO)).putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, checksums));
	}

	/**
	 * A finger on the view, through its window as the screen delivers it: down at the first point
	 * (x, y of the view), moving through the others, up at the last; one point is a tap.
	 */
	public static void touch(View view, float... points) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		int n = points.length / 2;
		for (int i = 0; i <= n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int p = i == n ? n - 1 : i;
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, at[0] + points[2 * p], at[1] + points[2 * p + 1], 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
	}

	public static Cursor query(Uri uri, String[] projection, String selection, String... args) {
		return FotobounceApplication.getAppContext().getContentResolver().query(uri, projection, selection, args, null);
	}

	/** The stored images by checksum. */
	public static Map<String, Image> images() {
		Map<String, Image> images = new HashMap<>();
		try (Cursor cursor = query(FotobounceContract.Images.getUri(), FotobounceContract.Images.getAllColumns(), null)) {
			while (cursor.moveToNext()) {
				Image image = Image.createFromCursor(cursor);
				images.put(image.getBitmapChecksum(), image);
			}
		}
		return images;
	}
}
