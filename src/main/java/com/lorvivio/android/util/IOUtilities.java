package com.lorvivio.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class IOUtilities {

	private static final String TAG="IOUtilities";

	public static final int IO_BUFFER_SIZE = 4 * 1024;

	/**
	 * Gets a file relative to the external storage directory.
	 */
	public static File getExternalFile(String file) {
		return new File(Environment.getExternalStorageDirectory(), file);
	}

	/**
	 * Closes the specified stream.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
				// Close failures are only reported, never thrown, so callers can use this in
				// cleanup code.
				AndroidUtils.onError(TAG, e);
			}
		}
	}

	/**
	 * Reads an asset file into a string.
	 * 
	 * @param context
	 * @param assetFile
	 * @return the content, or null on error
	 */
	public static String getAssetFile(Context context, String assetFile) {
		try {
			AssetManager aman = context.getAssets();
			InputStream in = aman.open(assetFile);

			// Any asset read failure is reported and turned into null rather than thrown.
			return Utils.convertStreamToString(in);
		}
		catch (IOException e) {
			AndroidUtils.onError(TAG, e);
			return null;
		}
	}

	/**
	 * Copies an asset file or an asset directory recursively.
	 * 
	 * @param context
	 * @param assetFilePath
	 * @param outFilePath
	 * @return false when a file could not be copied
	 */
	public static boolean copyAssetFileOrDir(Context context, String assetFilePath, String outFilePath) {
		AssetManager assetManager = context.getAssets();

		String[] files = null;
		try {
			// The trailing slash is kept as the target directory marker for both the file and the
			// directory branches.
			if (!outFilePath.endsWith("/"))
				outFilePath += "/";

			files = assetManager.list(assetFilePath);
			// An empty listing is taken to mean a file, so an empty asset directory is copied as a
			// file and fails inside copyAssetFile.
			if (files.length == 0) {
				return copyAssetFile(context, assetFilePath, outFilePath);
			}
			else {
				File dir = new File(outFilePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				boolean copied = true;
				for (int i = 0; i < files.length; i++) {
					copied &= copyAssetFileOrDir(context, assetFilePath + "/" + files[i], outFilePath);
				}
				return copied;
			}
		}
		catch (IOException e) {
			AndroidUtils.onError(TAG, e);
			return false;
		}
	}

	/**
	 * Copies a single asset file.
	 * 
	 * @param context
	 * @param inAssetFileName
	 * @param outFileName the file itself, or with a trailing slash the folder to copy into
	 * @return false when the file could not be copied
	 */
	public static boolean copyAssetFile(Context context, String inAssetFileName, String outFileName) {
		// Reading InputStream via AssetManager
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			if (outFileName.endsWith("/")) {
				outFileName = outFileName.substring(0, outFileName.length() - 1);
			}
			else {
				int k = outFileName.lastIndexOf("/");
				outFileName = outFileName.substring(0, k);
			}

			File dir = new File(outFileName);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			inputStream = assetManager.open(inAssetFileName);
			// The full asset path is appended, so the asset's own subfolders are rebuilt under the
			// target folder.
			outFileName += "/" + inAssetFileName;
			new File(outFileName).getParentFile().mkdirs();
			outputStream = new FileOutputStream(outFileName);

			byte buffer[] = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}

			outputStream.flush();
			return true;
		}
		catch (Exception e) {
			AndroidUtils.onError(TAG, e);
			return false;
		}
		finally {
			closeStream(inputStream);
			closeStream(outputStream);
		}
	}

	/**
	 * Reads a file. The file must exist, otherwise an IOException is thrown.
	 * 
	 * @param file The file to read
	 * @return The content of the file
	 * @throws IOException
	 */
	public static String readFile(File file) throws IOException {
		FileReader in = new FileReader(file);
		try {
			StringBuilder buff = new StringBuilder(1024);

			char[] chars = new char[1024];
			int len = in.read(chars);
			while (len != -1) {
				buff.append(chars, 0, len);
				len = in.read(chars);
			}
			return new String(buff);
		}
		catch (java.lang.Error e) {
			// java.lang.OutOfMemoryError
			throw new IOException("OutOfMemoryError");
		}
		finally {
			in.close();
		}
	}

	/**
	 * Deletes a directory with rm, falling back to a manual recursive delete.
	 * 
	 * @param directory
	 */
	public static void deleteDirectory(File directory) {
		// Starts at 1, so if rm cannot be run at all the manual delete below still runs.
		int retVal = 1;

		if (directory != null && directory.isDirectory()) {

			// use rm command as it is recursive
			if (directory.exists()) {
				String[] cmd = new String[] { "rm", "-rf", directory.getAbsolutePath() };
				Runtime run = Runtime.getRuntime();

				try {
					Process pr = run.exec(cmd);
					pr.waitFor();
					retVal = pr.exitValue();
				}
				catch (IOException e) {
					AndroidUtils.onError(TAG, e);
				}
				catch (InterruptedException e) {
					AndroidUtils.onError(TAG, e);
				}
			}

			// if error re-process using manual delete
			if (retVal > 0 && directory.exists()) {
				File[] children = directory.listFiles();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						if (children[i] != null) {
							if (children[i].isDirectory())
								deleteDirectory(children[i]);
							else
								children[i].delete();
						}
					}
				}

				directory.delete();
			}

		}
	}

	/**
	 * Cuts the task of deleting files into several jobs. Use rm only if execution is successful.
	 * If the rm command fails, then try to remove each file manually.
	 * 
	 * @param paths
	 */
	public static void deteteFiles(String[] paths) {
		// Paths go to rm in batches of 100 to keep each command line short.
		int num = 100, retVal = 1;

		// run rm in chunks of 100 paths
		for (int i = 0; i < paths.length / num + 1; i++) {
			// The last batch gets the remainder: for 250 paths the batches are 0-99, 100-199 and
			// 200-249.
			int end = (i == paths.length / num) ? (paths.length % num - 1) : (num - 1);
			String[] cmd = buildCommand(new String[] { "rm", "-rf" }, paths, i * num, i * num + end, null);
			Runtime run = Runtime.getRuntime();
			try {
				Process pr = run.exec(cmd);
				pr.waitFor();
				retVal = pr.exitValue();
			}
			catch (IOException e) {
				AndroidUtils.onError(TAG, e);
			}
			catch (InterruptedException e) {
				AndroidUtils.onError(TAG, e);
			}

			// One failed batch stops the loop, and all paths are then deleted one by one,
			// including those already removed.
			if (retVal > 0) {
				break;
			}
		}

		if (retVal > 0) {
			for (int i = 0; i < paths.length; i++) {
				File file = new File(paths[i]);
				if (file.exists())
					file.delete();
			}
		}
	}

	private static boolean moveFile(String filePath, String toPath) {
		int retVal = 1;

		String[] cmd = new String[] { "mv", filePath, toPath };
		Runtime run = Runtime.getRuntime();
		try {
			Process pr = run.exec(cmd);
			pr.waitFor();
			retVal = pr.exitValue();
		}
		catch (IOException e) {
			AndroidUtils.onError(TAG, e);
		}
		catch (InterruptedException e) {
			AndroidUtils.onError(TAG, e);
		}

		// if mv failed, fall back to renameTo
		if (retVal > 0) {
			File file = new File(filePath);
			// renameTo keeps the file name inside toPath, matching what mv does when the target is
			// a folder.
			File newFile = new File(toPath, file.getName());
			boolean success = file.renameTo(newFile);
			
			return success;
		}
		else
			return true;
	}

	public static void moveFiles(String[] paths, String toPath) {
		int num = 100, retVal = 1;

		// run mv in chunks of 100 paths
		for (int i = 0; i < paths.length / num + 1; i++) {
			int end = (i == paths.length / num) ? (paths.length % num - 1) : (num - 1);
			String[] cmd = buildCommand(new String[] { "mv" }, paths, i * num, i * num + end, toPath);
			Runtime run = Runtime.getRuntime();
			try {
				Process pr = run.exec(cmd);
				pr.waitFor();
				retVal = pr.exitValue();

				// Exit codes above 1 stop the loop early; either way any nonzero code leads to
				// moving every path one at a time.
				if (retVal > 1)
					break;
			}
			catch (IOException e) {
				AndroidUtils.onError(TAG, e);
			}
			catch (InterruptedException e) {
				AndroidUtils.onError(TAG, e);
			}

			if (retVal > 0) {
				break;
			}
		}

		if (retVal > 0) {
			for (int i = 0; i < paths.length; i++) {
				moveFile(paths[i], toPath);
			}
		}
	}

	private static String[] buildCommand(String[] head, String[] paths, int from, int to, String tail) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(head));
		// Both bounds are inclusive, so from 0 to 99 adds 100 paths.
		for (int j = from; j <= to; j++) {
			cmd.add(paths[j]);
		}
		if (tail != null) cmd.add(tail);
		return cmd.toArray(new String[cmd.size()]);
	}

	public static void moveDirectory(String _fromDir, String _toDir) {

		File curDir = new File(_fromDir);
		if (curDir.exists()) {
			File newDir = new File(_toDir);
			if (newDir.exists()) {

				// list() gives bare names, so each gets the folder path added before it is passed
				// to mv.
				String[] paths = curDir.list(); // need file name
				String prefix = curDir.getAbsolutePath();

				for (int i = 0; i < paths.length; i++)
					paths[i] = prefix + "/" + paths[i];

				moveFiles(paths, newDir.getAbsolutePath());

				// Only an emptied folder is removed, so what failed to move stays in it.
				curDir.delete(); // remove the emptied source folder
			}
			else {
				// If the target is missing the whole folder is renamed in one step.
				curDir.renameTo(newDir);
			}
		}
	}
	
	public static boolean writeFileToSD(String destDir, String filename, String content) throws IOException {
		// Null content writes nothing and returns false; an empty string still creates an empty
		// file.
		if (content == null) return false;

		File dir = new File(Environment.getExternalStorageDirectory(), destDir);
		if (!dir.exists()) dir.mkdirs();

		File file = new File(dir, filename);

		// Get a file write for the file.
		FileWriter writer = new FileWriter(file);

		// Wrap the FileWriter in a
		// BufferedWriter decorator to
		// handle large file contents.
		BufferedWriter out = new BufferedWriter(writer);

		// Write contents to file.
		try {
			out.write(content);
			out.flush();
		}
		finally {
			out.close();
		}

		return true;
	}

	public static boolean downloadFileToSD(String destDir, String filename, String urlStr) {
		boolean success = false;

		if (urlStr != null) {
			try {
				URL url = new URL(urlStr);

				// open the input stream with URL.openConnection()
				URLConnection uc = url.openConnection();
				String contentType = uc.getContentType();

				// This check has no effect, so a non-text response is still read as text.
				if (contentType != null && !contentType.toLowerCase().startsWith("text/")) {}

				InputStream raw = uc.getInputStream();
				String content = Utils.convertStreamToString(raw);
				writeFileToSD(destDir, filename, content);

				success = true;
			}
			catch (Exception e) {
				AndroidUtils.onError(TAG, e);
			}
		}

		return success;
	}

	public static boolean downloadImageToSD(String destDir, String name, String link) {

		if (link == null) {
			return false;
		}

		DefaultHttpClient httpclient = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), destDir);
			File file = new File(dir, name);
			// An existing file counts as success without any download; a failed download leaves
			// none behind.
			if (file.exists())
				return true;

			HttpGet httpRequest = new HttpGet(link);
			HttpParams params = new BasicHttpParams();
			// Both connect and read time out after 3000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);

			httpclient = new DefaultHttpClient(params);
			BasicHttpResponse response = (BasicHttpResponse) httpclient.execute(httpRequest);

			// get content-type
			Header[] cTypeHeaders = response.getHeaders("Content-Type");
			String contentType = null;
			if (cTypeHeaders.length > 0) {
				contentType = cTypeHeaders[0].getValue();
			}

			// only save images
			if (contentType == null || contentType.startsWith("image/")) {

				HttpEntity entity = response.getEntity();
				InputStream raw = entity.getContent();

				if (!dir.exists()) dir.mkdirs();
				OutputStream output = new FileOutputStream(file);

				// copy file
				byte[] buffer = new byte[IO_BUFFER_SIZE];

				int bufferLength = 0;
				InputStream in = new BufferedInputStream(raw);
				try {
					while ((bufferLength = in.read(buffer)) != -1) {
						output.write(buffer, 0, bufferLength);
					}
				}
				catch (IOException e) {
					file.delete();
					throw e;
				}
				finally {
					in.close();
					output.flush();
					output.close();
				}

				return true;
			}
		}
		catch (Exception e) {
			AndroidUtils.onError(TAG, e);
		}
		finally {
			// releases the connection, also when nothing was read
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}

		return false;
	}

	/**
	 * Creates <code>tof</code> as a byte for byte copy of <code>fromf</code>.
	 * If <code>tof</code> already exists, it is replaced.
	 * 
	 * @param fromf
	 *            - the file to copy from.
	 * @param tof
	 *            - the file to copy to.
	 */
	public static void copyFile(File fromf, File tof) throws IOException {

		FileChannel fcs = new FileInputStream(fromf).getChannel();
		FileChannel fcd = null;

		try
		{
			fcd = new FileOutputStream(tof).getChannel();
			// A single transferTo call is relied on to copy the whole size of the source.
			fcs.transferTo(0, fcs.size(), fcd);
		}
		finally
		{
			if (fcs != null)
				fcs.close();

			if (fcd != null)
				fcd.close();
		}
	}

	/**
	 * Copy stream to stream
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[IO_BUFFER_SIZE];

		int read = -1;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
