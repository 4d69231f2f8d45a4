/*
 * Serves pages on loopback with the JDK's built-in HTTP server and checks Http against them:
 * redirects, gzip and deflate bodies, charset, title, feed and icon links, and error statuses. A
 * second, raw socket server answers with a body cut short, which the download and image-saving
 * tests use to show that a failed transfer leaves no file behind. ImageUtilities is also checked
 * for loading, caching to a folder and scaling a small red PNG.
 */
package com.lorvivio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Http and ImageUtilities against pages served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private ServerSocket cutServer;
	private String cut;

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
		// For the JDK server a length of -1 means no body and 0 would mean a chunked one, so an
		// empty body, as for the redirect, is sent as -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Before
	public void serve() throws IOException {
		// The title has a newline and spaces around it and an accented letter, so getTitle must
		// trim it and decode the page in the charset named by the Content-Type header.
		final String page = "<html><head><title>\n  Caf\u00e9 news </title>"
				+ "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"News\" href=\"feed.xml\">"
				+ "<link rel=\"shortcut icon\" href=\"/favicon.ico\"></head><body>Hi</body></html>";
		// A 40 by 30 image gives the scaling and size checks below known numbers to work from.
		Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);

		// Port 0 lets the system pick a free port; base is built from the port actually bound once
		// the server has started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/news/page", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(page.getBytes("ISO-8859-1"));
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			send(exchange, 200, "text/html; charset=ISO-8859-1", zipped.toByteArray());
		});
		server.createContext("/old", exchange -> {
			// base is read when the request arrives, after it has been set at the end of this
			// method.
			exchange.getResponseHeaders().add("Location", base + "/news/page");
			send(exchange, 301, null, new byte[0]);
		});
		server.createContext("/missing", exchange -> send(exchange, 404, "text/html", "gone".getBytes()));
		server.createContext("/text", exchange -> send(exchange, 200, "text/plain", "plain words".getBytes()));
		server.createContext("/deflated", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflate = new DeflaterOutputStream(zipped)) {
				deflate.write("plain words".getBytes());
			}
			exchange.getResponseHeaders().add("Content-Encoding", "deflate");
			send(exchange, 200, "text/plain", zipped.toByteArray());
		});
		server.createContext("/image.png", exchange -> send(exchange, 200, "image/png", png.toByteArray()));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		// each connection is reset after 10 of 1000 bytes
		cutServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread cutter = new Thread(() -> {
			while (true) {
				try (Socket socket = cutServer.accept()) {
					// The request is read first so the client has finished sending before the
					// short answer arrives.
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: image/x-test\r\nContent-Length: 1000\r\n\r\n"
							+ "0123456789").getBytes());
					// The pause lets the client take the headers and the ten bytes before the
					// connection is torn down.
					Thread.sleep(300);
					// A linger of zero makes the close at the end of the try send a reset instead
					// of an orderly end of stream.
					socket.setSoLinger(true, 0);
				} catch (Exception closed) {
					// accept throws once stop() closes the listening socket, which ends this loop
					// and the thread.
					return;
				}
			}
		});
		// As a daemon the thread cannot keep the test JVM alive while blocked in accept.
		cutter.setDaemon(true);
		cutter.start();
		cut = "http://localhost:" + cutServer.getLocalPort() + "/cut";
	}

	@After
	public void stop() throws IOException {
		server.stop(0);
		cutServer.close();
	}

	@Test
	public void aPageIsFetchedThroughRedirectsAndGzipInItsCharset() throws Exception {
		Http http = new Http(base + "/old", null);
		// getCurrentUrl reports the address after the 301 redirect, not the one asked for.
		assertEquals(base + "/news/page", http.getCurrentUrl().toString());
		assertEquals("Caf\u00e9 news", http.getTitle());
		List<ListItem> feeds = http.getFeeds();
		assertEquals(1, feeds.size());
		assertEquals("News", feeds.get(0).title);
		// a relative link is the page's, after the redirect
		assertEquals(base + "/news/feed.xml", feeds.get(0).url);
		// The icon's href starts with a slash, so it resolves against the host alone.
		assertEquals(base + "/favicon.ico", http.getFavIcon());

		// The same text as /text, sent deflated, so getHtml must undo the deflate encoding too.
		assertEquals("plain words", new Http(base + "/deflated").getHtml());
	}

	@Test
	public void anErrorStatusThrows() {
		try {
			new Http(base + "/missing");
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
	}

	@Test
	public void downloadsLandOnExternalStorage() throws Exception {
		assertTrue(IOUtilities.downloadFileToSD("ReadAloud/pages", "page.txt", base + "/text"));
		assertEquals("plain words", IOUtilities.readFile(IOUtilities.getExternalFile("ReadAloud/pages/page.txt")));
		// A 404 gives false rather than an exception.
		assertEquals(false, IOUtilities.downloadFileToSD("ReadAloud/pages", "gone.txt", base + "/missing"));
		assertTrue(IOUtilities.downloadImageToSD("ReadAloud/images", "a.png", base + "/image.png"));
		assertTrue(IOUtilities.getExternalFile("ReadAloud/images/a.png").length() > 0);
		// a download cut off leaves no file that a later call would take as done
		assertFalse(IOUtilities.downloadImageToSD("ReadAloud/images", "cut.png", cut));
		assertFalse(IOUtilities.getExternalFile("ReadAloud/images/cut.png").exists());
	}

	@Test
	public void imagesAreLoadedCachedAndScaled() throws Exception {
		String url = base + "/image.png";
		Bitmap loaded = ImageUtilities.load(url);
		assertEquals(40, loaded.getWidth());
		assertNull(ImageUtilities.load(base + "/missing"));

		String dir = folder.getRoot().getPath() + "/";
		// The path in the folder where a later loadImage finds this URL's file.
		String cached = ImageUtilities.getCacheImagePath(url, dir);
		assertTrue(ImageUtilities.save(url, cached, 0));
		// too large for a limit of 10 bytes
		assertEquals(false, ImageUtilities.save(url, dir + "small.png", 10));
		// a download cut off leaves no file that a later call would take as done
		assertFalse(ImageUtilities.save(cut, dir + "cut.png", 0));
		assertFalse(new File(dir + "cut.png").exists());
		ImageUtilities.save1(cut, dir + "cut1.png", 0);
		assertFalse(new File(dir + "cut1.png").exists());
		server.stop(0);
		// With the server stopped, the 30-pixel height can only come from the file saved at the
		// cached path.
		assertEquals(30, ImageUtilities.loadImage(url, dir).getHeight());

		// Both sides are halved, 40 by 30 becoming 20 by 15, so the width meets the 20 asked for
		// and the 4:3 shape is kept.
		Bitmap scaled = ImageUtilities.scaleImage(cached, 20, 20, 0, 0, ImageUtilities.MATCH_SMALLER_DIMENSION);
		assertEquals(20, scaled.getWidth());
		assertEquals(15, scaled.getHeight());
		assertNull(ImageUtilities.scaleImage(cached, 20, 20, 50, 0, ImageUtilities.MATCH_SMALLER_DIMENSION));
		// without a matrix: the part, a stroke wider and taller
		Bitmap part = ImageUtilities.createBitmap(loaded, 0, 0, 20, 10, null, 4, false, new Paint());
		assertEquals(24, part.getWidth());
		assertEquals(14, part.getHeight());
		// A pixel near the middle of the 24 by 14 result is the red of the copied part.
		assertEquals(Color.RED, part.getPixel(12, 6));
		// The drawable's intrinsic width matches the 10 asked for, allowing one pixel for
		// rounding.
		assertEquals(10, ImageUtilities.resize(RuntimeEnvironment.getApplication(), loaded, 10, 10).getIntrinsicWidth(), 1);
	}
}
