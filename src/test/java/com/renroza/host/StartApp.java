package com.renroza.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric from the manifest's launcher activity, against the replacement server,
 * at the location -Dlocation=lat,lng, follows it to the screen it reaches, writes that screen to
 * target/screen.png and prints its texts. Not part of the test run; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String[] at = System.getProperty("location", "19.4326,-99.1332").split(",");
		Phone.on(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
		Intent launcher = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
		Activity screen = Phone.start(launcher);
		Dialog dialog = null;
		long quiet = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < quiet) {
			Phone.until(() -> true);
			Intent next = shadowOf(Phone.app()).getNextStartedActivity();
			if (next != null) {
				screen = Phone.start(next);
				quiet = System.currentTimeMillis() + 5000;
			}
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && latest != dialog) {
				dialog = latest;
				quiet = System.currentTimeMillis() + 2000;
			}
			Thread.sleep(50);
		}
		View shown = dialog != null && dialog.isShowing() ? Phone.root(dialog) : Phone.root(screen);
		File png = new File("target/screen.png");
		Phone.png(shown, png);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + (shown != Phone.root(screen) ? " with a dialog" : ""));
		for (String text : Phone.texts(shown))
			System.out.println("  " + text);
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
