/*
 * Smoke-tests a cold start under Robolectric. Host builds and binds the services first. The
 * launcher activity is then created, resumed and made visible, and the host delivers whatever
 * intents that start sent. The visible texts are read from the decor view, and the whole window is
 * drawn in native graphics mode so the image holds real rendering.
 */
package com.welreren.jan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the launcher activity that the manifest names, with the app's
 * services running. Prints the texts on the screen and writes a screenshot to
 * target/app-start.png. Run by name: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		Host host = new Host();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// The launch intent names the class only as a string, so it is loaded by reflection; with
		// no launcher activity in the manifest, launch is null and the test fails here.
		Class<? extends Activity> launcher = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		host.run();
		View screen = activity.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view)
	{
		// A hidden view ends the walk for its whole subtree, so texts inside gone or invisible
		// containers never print.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(((TextView)view).getText());
		if (view instanceof ViewGroup)
		{
			for (int index = 0; index < ((ViewGroup)view).getChildCount(); index++)
				print(((ViewGroup)view).getChildAt(index));
		}
	}
}
