/*
 * Launches the app as a launcher would, under Robolectric with native graphics, then draws the
 * launcher activity's decor view into an ARGB_8888 bitmap and writes it as a PNG. The activity is
 * found by resolving ACTION_MAIN with CATEGORY_LAUNCHER inside the app's own package and loading
 * that class by name. Because of this, it follows the manifest rather than a fixed class.
 */
package com.simple.optimized;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: opens the manifest's launcher activity and
 * saves a picture of its window as target/start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is used; an empty result fails with IndexOutOfBoundsException.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// The explicit component makes the intent handed to the activity match a real launch.
		launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		// Idles so posted startup work finishes before the window's size is read for the bitmap.
		ShadowLooper.idleMainLooper();

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels; the decor's laid-out width and height
		// set the image size.
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and a target folder must exist there.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start.png");
	}
}
