/*
 * Starts one app screen in Robolectric at a fixed 360 by 640 size and runs the services it
 * started. It then prints the track titles the list shows and saves a PNG of the whole window.
 */
package com.briravio.bangalex.erangel44;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (not part of the test run): starts the screen named by -Dscreen in
 * Robolectric, prints the track titles it shows and writes target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartScreen {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Without -Dscreen the Audio487891 screen is used; the name is resolved as a class in this
		// package.
		String name = System.getProperty("screen", "Audio487891");
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(StartScreen.class.getPackage().getName() + "." + name);
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// Runs the services the screen started during setup, so their results are in place before
		// the layout below.
		new StartedServices().run(RuntimeEnvironment.getApplication());
		View root = activity.getWindow().getDecorView();
		// Under mdpi one dp is one pixel, so 360 by 640 pixels matches the configured
		// w360dp-h640dp screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 360, 640);
		System.out.println(activity.getTitle() + ":");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
		// Only rows the layout created are children, so titles beyond the 640 pixel height are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode is what makes this draw produce real pixels.
		root.draw(new Canvas(bitmap));
		File png = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect; the target directory must
			// already exist under the working directory.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
