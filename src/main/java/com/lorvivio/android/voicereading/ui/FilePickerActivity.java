/*
 * A file chooser: the list shows one folder at a time, a click on a folder opens it, and a click
 * on a file returns its absolute path and a mime type guessed from its ending. mFiles and the
 * adapter's names are filled together in showDirectory, so a row's position picks its File in
 * onListItemClick.
 */
package com.lorvivio.android.voicereading.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses the folders from "file_path" and lists the files whose ending is one of
 * "accepted_file_extensions"; a chosen file is returned with its path and mime type.
 */
public class FilePickerActivity extends AbstractListActivity {
	/**
	 * The same key carries the starting folder in and the chosen file's path out.
	 */
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	public static final String EXTRA_MIME_TYPE = "mime_type";

	/**
	 * Null when the intent has no list; isAccepted then lets every file through.
	 */
	private ArrayList<String> mExtensions;
	/**
	 * Index i is the File of list row i; it is cleared and rebuilt along with the names on each
	 * folder change.
	 */
	private final ArrayList<File> mFiles = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		mExtensions = getIntent().getStringArrayListExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS);
		showDirectory(new File(getIntent().getStringExtra(EXTRA_FILE_PATH)));
	}

	/**
	 * ".." goes up, then the folders, then the accepted files, each by name.
	 */
	private void showDirectory(File dir) {
		setTitle(dir.getAbsolutePath());
		mFiles.clear();
		ArrayList<String> names = new ArrayList<String>();
		// A root folder has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			mFiles.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a folder that cannot be read; then only ".." is shown.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorted once by path for both passes, so folders and files each keep that order.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					mFiles.add(f);
					names.add(f.getName() + "/");
				}
			}
			for (File f : files) {
				if (f.isFile() && isAccepted(f.getName())) {
					mFiles.add(f);
					names.add(f.getName());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private boolean isAccepted(String name) {
		if (mExtensions == null) return true;
		for (String ext : mExtensions) {
			// Both sides are lower-cased, so "book.PDF" matches ".pdf".
			if (name.toLowerCase().endsWith(ext.toLowerCase())) return true;
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions line up with mFiles because showDirectory adds each name and its File
		// together.
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
			data.putExtra(EXTRA_MIME_TYPE, getMimeType(file.getName()));
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private static String getMimeType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".pdf")) return "application/pdf";
		if (lower.endsWith(".doc")) return "application/msword";
		// Any other ending, even one that was accepted, comes back as text/plain.
		return "text/plain";
	}
}
