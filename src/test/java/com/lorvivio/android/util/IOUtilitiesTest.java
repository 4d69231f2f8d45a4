/*
 * Exercises IOUtilities on real files in a temporary folder, on the app's assets and on emulated
 * external storage: copying, moving folders with name clashes, deleting in bulk and whole trees,
 * and writing text.
 */
package com.lorvivio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class IOUtilitiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void filesAreCopiedMovedAndDeleted() throws Exception {
		File a = folder.newFile("a.txt");
		try (FileWriter out = new FileWriter(a)) {
			out.write("abc");
		}
		File copy = new File(folder.getRoot(), "copy.txt");
		// The target does not exist beforehand; copyFile creates it with the same content.
		IOUtilities.copyFile(a, copy);
		assertEquals("abc", IOUtilities.readFile(copy));

		// into an existing folder the files move and the source goes
		File from = folder.newFolder("from");
		File to = folder.newFolder("to");
		new File(from, "x").createNewFile();
		IOUtilities.moveDirectory(from.getPath(), to.getPath());
		assertTrue(new File(to, "x").exists());
		// Once all its files have moved, the source folder itself is removed.
		assertFalse(from.exists());

		// rm runs in batches of 100 paths
		String[] paths = new String[150];
		// 150 paths make one full batch of 100 and a second of 50, so both a full and a partial
		// batch run.
		for (int i = 0; i < paths.length; i++) {
			File f = new File(to, "f" + i);
			f.createNewFile();
			paths[i] = f.getPath();
		}
		IOUtilities.deteteFiles(paths);
		// Only x, moved in above, is left.
		assertEquals(1, to.list().length);

		// what cannot move, as a folder onto a full one of its name, stays in the source
		File clash = folder.newFolder("clash");
		new File(clash, "sub").mkdir();
		new File(clash, "sub/kept").createNewFile();
		new File(to, "sub").mkdir();
		new File(to, "sub/other").createNewFile();
		IOUtilities.moveDirectory(clash.getPath(), to.getPath());
		// to/sub already holds a file, so clash/sub keeps its file.
		assertTrue(new File(clash, "sub/kept").exists());

		IOUtilities.deleteDirectory(to);
		assertFalse(to.exists());
	}

	@Test
	public void assetsAreReadAndCopied() {
		assertTrue(IOUtilities.getAssetFile(app, "html/changelog.html").contains("Change Log"));
		assertNull(IOUtilities.getAssetFile(app, "html/none.html"));

		// into the folder given, under the asset's own path
		String out = folder.getRoot().getPath() + "/b/docs";
		// b/docs does not exist yet, so the copy must create the folders on the way.
		assertTrue(IOUtilities.copyAssetFileOrDir(app, "html", out));
		assertTrue(new File(out, "html/changelog.html").exists());
		// A missing asset gives false rather than an exception.
		assertFalse(IOUtilities.copyAssetFileOrDir(app, "html/none.html", out));
	}

	@Test
	public void textIsWrittenToExternalStorage() throws Exception {
		assertTrue(IOUtilities.writeFileToSD("ReadAloud/notes", "a.txt", "hello"));
		assertEquals("hello", IOUtilities.readFile(IOUtilities.getExternalFile("ReadAloud/notes/a.txt")));
		// Null content is refused with false and no exception.
		assertFalse(IOUtilities.writeFileToSD("ReadAloud/notes", "b.txt", null));
	}
}
