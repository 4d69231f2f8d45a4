package com.lorvivio.android.voicereading;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.lorvivio.android.voicereading.provider.Item;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Loaders and AsyncTasks run on real threads: the main looper runs its tasks one at a time until
 * the condition holds, so that a test can act between two of them.
 */
public final class TestSupport {

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds with an AssertionError instead of hanging the run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// When idle, sleep so background threads can post their results. Otherwise run one
			// task, so the condition is checked between any two tasks.
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	public static long insertItem(String title, String content, String link, String fileType) {
		Item item = new Item();
		item.title = title;
		item.content = content;
		item.link = link;
		item.fileType = fileType;
		item.updatedTime = System.currentTimeMillis();
		Uri uri = Item.insertItem(RuntimeEnvironment.getApplication(), item);
		// The last segment of the inserted item's URI is its row id.
		return Long.parseLong(uri.getLastPathSegment());
	}

	private TestSupport() {}
}
