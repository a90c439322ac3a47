/*
 * Renders each main screen to a PNG under target/screens using native graphics: the root and
 * connect screens come from startApp, each tab screen is opened directly, and the full-screen
 * clock is reached through next() from ClockActivity.
 */
package com.oblato.silentcallclock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: RootActivity as the launcher opens it, each tab's screen as the tab host would, and a
 * picture of each under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
	@Test
	public void start() throws Exception {
		startApp();
		picture(root, "RootActivity");
		picture(connect, "ConnectActivity");
		picture(open(AlarmActivity.class), "AlarmActivity");
		picture(open(TimerActivity.class), "TimerActivity");
		picture(next(open(ClockActivity.class), ClockScreenActivity.class), "ClockScreenActivity");
		picture(open(SettingsActivity.class), "SettingsActivity");
	}

	private static void picture(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the view must already be laid out with a
		// non-zero width and height, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// mkdirs is harmless when the folder already exists; each file is overwritten by name.
		new java.io.File("target/screens").mkdirs();
		try (OutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			// PNG is lossless, so the quality value 100 has no effect; try-with-resources closes
			// the stream even if compress fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
