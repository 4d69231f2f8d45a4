/*
 * Drives NewItemActivity through three sources of an item: typed input, a share from another app
 * and the file picker. Each test checks the stored item and whether the player opens.
 * typeAndSave() and the share tests start the form, saved() finds the stored item by the uid the
 * form derives from the input text, and assertPlayerOpens() checks the TTSActivity intent the form
 * starts. The picker test runs FilePickerActivity on the form's own request and feeds its result
 * back to the form.
 */
package com.lorvivio.android.voicereading.ui;

import static com.lorvivio.android.voicereading.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A new item typed, shared from another app or picked from the files.
 */
@RunWith(RobolectricTestRunner.class)
public class NewItemActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private NewItemActivity typeAndSave(String input) throws Exception {
		NewItemActivity screen = Robolectric.buildActivity(NewItemActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.input)).setText(input);
		screen.findViewById(R.id.ok_button).performClick();
		// The form finishes itself once the item is saved, so the wait covers the save.
		waitFor(screen::isFinishing);
		return screen;
	}

	private Item saved(String input) {
		return Item.getItemByUid(app, String.valueOf(input.hashCode()), false);
	}

	private void assertPlayerOpens(Activity screen, Item item) {
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), player.getComponent().getClassName());
		// The player gets the saved item's id as itemId; 0 is what a missing extra reads as.
		assertEquals(item.id, player.getLongExtra("itemId", 0));
	}

	@Test
	public void aTypedAddressIsSavedAsALinkAndPlayed() throws Exception {
		NewItemActivity screen = typeAndSave("http://localhost/page");
		Item item = saved("http://localhost/page");
		assertEquals("http://localhost/page", item.link);
		assertEquals("", item.content);
		assertPlayerOpens(screen, item);
	}

	@Test
	public void typedTextIsSavedAsTheContent() throws Exception {
		typeAndSave("Some words to hear.");
		Item item = saved("Some words to hear.");
		assertEquals("Some words to hear.", item.content);
		assertEquals("", item.link);
	}

	@Test
	public void textTypedOverAPickedFileIsSavedAsText() throws Exception {
		NewItemActivity screen = Robolectric.buildActivity(NewItemActivity.class).setup().get();
		screen.findViewById(R.id.file_picker_button).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The picker's answer is given directly, with the same file_path and mime_type extras
		// FilePickerActivity returns.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", "/sdcard/note.txt").putExtra("mime_type", "text/plain"));
		((EditText) screen.findViewById(R.id.input)).setText("Words instead.");
		screen.findViewById(R.id.ok_button).performClick();
		waitFor(screen::isFinishing);
		Item item = saved("Words instead.");
		assertEquals("Words instead.", item.content);
		assertEquals("", item.link);
	}

	@Test
	public void anEmptyFieldOrCancelClosesWithoutSaving() throws Exception {
		// An empty field finishes the form without saving; the cancel button below must do the
		// same and start no player.
		typeAndSave("");
		NewItemActivity screen = Robolectric.buildActivity(NewItemActivity.class).setup().get();
		screen.findViewById(R.id.cancel_button).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// One item is in the provider, so neither path added one of its own.
		assertEquals(1, Item.getItemCursor(app, 0, null, null, 0).getCount());
	}

	@Test
	public void anAddressSharedByAnotherAppIsSavedAtOnce() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Shared page").putExtra(Intent.EXTRA_TEXT, "https://localhost/shared");
		NewItemActivity screen = Robolectric.buildActivity(NewItemActivity.class, share).setup().get();
		// peekNextStartedActivity leaves the intent in place for assertPlayerOpens to consume; a
		// shared address is saved and played with no tap.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Item item = saved("https://localhost/shared");
		assertEquals("Shared page", item.title);
		assertPlayerOpens(screen, item);

		// a file shared without a type is not taken at once: the form shows it
		File file = new File(Environment.getExternalStorageDirectory(), "shared.txt");
		file.getParentFile().mkdirs();
		file.createNewFile();
		share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		NewItemActivity form = Robolectric.buildActivity(NewItemActivity.class, share).setup().get();
		assertEquals("file://" + file.getPath(), ((EditText) form.findViewById(R.id.input)).getText().toString());
		assertFalse(form.isFinishing());
	}

	@Test
	public void aPickedFileIsSavedWithItsType() throws Exception {
		File docs = new File(Environment.getExternalStorageDirectory(), "docs");
		docs.mkdirs();
		File note = new File(docs, "note.txt");
		note.createNewFile();
		// A .jpg beside the .txt, which the picker is expected to leave out of its list.
		new File(docs, "photo.jpg").createNewFile();

		NewItemActivity screen = Robolectric.buildActivity(NewItemActivity.class).setup().get();
		screen.findViewById(R.id.file_picker_button).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;

		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		ListView files = picker.getListView();
		List<String> names = names(files);
		// Directories are listed with a trailing slash; tapping one lists its contents, with ".."
		// first to go up.
		files.performItemClick(null, names.indexOf("docs/"), 0);
		names = names(files);
		assertEquals("..", names.get(0));
		assertTrue(names.contains("note.txt"));
		assertTrue(!names.contains("photo.jpg"));
		files.performItemClick(null, names.indexOf("note.txt"), 0);
		// Tapping a file ends the picker with RESULT_OK and the file's mime type.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("text/plain", result.getStringExtra("mime_type"));

		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
		String input = ((EditText) screen.findViewById(R.id.input)).getText().toString();
		assertEquals("file://" + note.getPath(), input);
		screen.findViewById(R.id.ok_button).performClick();
		waitFor(screen::isFinishing);
		Item item = saved(input);
		assertEquals(note.getPath(), item.link);
		assertEquals("text/plain", item.fileType);
		assertPlayerOpens(screen, item);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// The adapter's entries in list order, as the names the picker shows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
		return names;
	}
}
