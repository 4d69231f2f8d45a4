/*
 * Drives the home screen in a fixed 480 by 800 window so that its list lays out real rows, prints
 * each row's summary and time, and renders the whole window to a PNG to be looked at. Nothing is
 * asserted; it fails only on a timeout or an exception.
 */
package com.lorvivio.android.voicereading;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.voicereading.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, under Robolectric as its host: prints the rows of the
 * item list and writes the screen to target/home.png. Not part of the test count (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLauncher {

	@Test
	public void launch() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The list is filled asynchronously, so the main looper runs until the adapter has rows.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		View decor = home.getWindow().getDecorView();
		// Measuring and laying out the decor view at a known size gives the list its child rows
		// and the bitmap below its content.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.summary)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.time)).getText());
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
