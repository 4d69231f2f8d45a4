/*
 * Drives TTSService through the start intents and binder calls a player uses, and checks three
 * things: the text it hands the speech engine, what it writes back to items, and when it stops
 * itself. start() builds the service with an ACTION_INIT_TTS intent, binds TSInterface and reports
 * engine init, which sets controller, tts and binder; shutDown() tears down that set, and
 * destroy() calls it after a test that started one. Most tests use the default shadow engine and
 * wait on spoken(). The two tests configured with PlatformEngine finish utterances by hand and
 * idle the main looper to deliver the callbacks it posts. The last group reads items that hold
 * only a link or a file path: a local web page, a text file, a PDF, a Word file and a PowerPoint
 * file.
 */
package com.lorvivio.android.voicereading.service;

import static com.lorvivio.android.voicereading.TestSupport.insertItem;
import static com.lorvivio.android.voicereading.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;

import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * TTSService as TTSActivity starts it. Robolectric's TextToSpeech is the engine: each utterance
 * it is given starts and completes as tasks of the main looper, which the tests run one by one.
 * Where an utterance is cut off, PlatformEngine reports it as the platform does.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each start() and replaced by the next one; shutDown() needs controller and tts from
	 * the same start.
	 */
	private ServiceController<TTSService> controller;
	private TextToSpeech tts;
	private TSInterface binder;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void voices() {
		// Only Locale.US is registered with the shadow engine here, so the "en-US" voice passed by
		// start() is usable and "fr-FR" is not.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
	}

	@After
	public void destroy() {
		// Skipped when start() never built the service, since shutDown() uses both controller and
		// tts.
		if (controller != null) shutDown();
	}

	/** The player's start of a session: the item, the queue after it and the engine's voices. */
	private Intent initTts(String voice, long id, long... queued) {
		// itemId is the item to play first and itemIds the ones after it, so start("en-US", a, b,
		// c) plays a, then b, then c; the voice list carries the single voice given.
		return new Intent(app, TTSService.class).setAction(TTSService.ACTION_INIT_TTS)
				.putExtra("itemId", id).putExtra("itemIds", queued)
				.putStringArrayListExtra(TTSService.EXTRA_TTS_AVAILABLE_VOICES, new ArrayList<String>(Arrays.asList(voice)));
	}

	private void start(String voice, long id, long... queued) {
		Intent intent = initTts(voice, id, queued);
		// create() then startCommand(flags 0, startId 1) delivers the init intent as a start
		// request; the next lines read the newest shadow engine instance as the one the service
		// made.
		controller = Robolectric.buildService(TTSService.class, intent).create().startCommand(0, 1);
		// Binds with the same intent and wraps the binder as TSInterface, so the tests drive the
		// service through its binder interface.
		binder = TSInterface.Stub.asInterface(controller.get().onBind(intent));
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine does not report initialisation by itself; reporting SUCCESS here lets
		// the service check its voice and begin speaking.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** The engine goes with the service: no more utterance callbacks. */
	private void shutDown() {
		// Cleared before destroy() so that utterance callbacks still waiting on the main looper do
		// not reach the service once it is destroyed.
		tts.setOnUtteranceProgressListener(null);
		controller.destroy();
	}

	private List<String> spoken() {
		return shadowOf(tts).getSpokenTextList();
	}

	/** Runs the engine until the service speaks again, and gives what it speaks first. */
	private String nextSpoken() throws Exception {
		// Counts first, so only text spoken after this call is returned: with two texts already
		// spoken, n is 2 and the result is element 2, the first new one, while any later ones are
		// left for further checks.
		int n = spoken().size();
		waitFor(() -> spoken().size() > n);
		return spoken().get(n);
	}

	@Test
	public void speaksTheItemMarksItReadAndPlaysTheNextOne() throws Exception {
		// first is two paragraphs, "One. Two." and "Three.", and second is queued after it; the
		// wait ends once playback has moved on to second.
		long first = insertItem("First", "One. Two.\n\nThree.", null, null);
		long second = insertItem("Second", "Four.", null, null);
		start("en-US", first, second);
		waitFor(() -> spoken().contains("Four."));

		// The exact list expects the first sentence as "One", without its period, and the others
		// with theirs; second's text follows on the same engine.
		assertEquals(Arrays.asList("One", "Two.", "Three.", "Four."), spoken());
		Item item = Item.getItemById(app, first, false);
		// Finishing an item marks it read and clears its stored progress, and the binder's current
		// id moves on to the queued item.
		assertTrue(item.read);
		assertEquals("", item.progress);
		assertEquals(second, binder.getCurrentId());
	}

	@Test
	public void stopSavesTheProgressAndTheItemResumesThere() throws Exception {
		long id = insertItem("Item", "One. Two.\n\nThree.", null, null);
		start("en-US", id);
		waitFor(() -> spoken().size() == 3);
		// The progress is read right after stop() with no wait, so stop() must save it within the
		// call.
		binder.stop();
		// pages-page-paragraphs-paragraph-sentence
		assertEquals("1-1-2-0-0", Item.getItemById(app, id, false).progress);
		// The first service and engine are torn down before start() replaces controller, tts and
		// binder, so the old service gets no more callbacks.
		shutDown();

		// Resuming from "1-1-2-0-1" means one page, page 1, two paragraphs, paragraph 0, sentence
		// 1, so playback starts at "Two." and goes on to "Three.", leaving "One" out.
		ContentValues progress = new ContentValues();
		progress.put(Item._PROGRESS, "1-1-2-0-1");
		Item.updateItem(app, id, progress);
		start("en-US", id);
		waitFor(() -> spoken().size() == 2);
		assertEquals(Arrays.asList("Two.", "Three."), spoken());
	}

	@Test
	public void skipsSentencesAndParagraphs() throws Exception {
		long id = insertItem("Item", "Aa. Ab.\n\nBa. Bb.\n\nCa.", null, null);
		start("en-US", id);
		waitFor(() -> spoken().size() == 5);

		// Each jump works from where the previous one left playback: sentence 1 of paragraph 0
		// ("Ab."), paragraph 1 from its start ("Ba"), its sentence 1 ("Bb."), then back to
		// paragraph 0 ("Aa").
		binder.nextSentence();
		assertEquals("Ab.", nextSpoken());
		binder.nextParagraph();
		assertEquals("Ba", nextSpoken());
		binder.nextSentence();
		assertEquals("Bb.", nextSpoken());
		binder.prevParagraph();
		assertEquals("Aa", nextSpoken());

		// The slice from n holds only what playParagraph(2) spoke, and it is read with no wait, so
		// the jump hands "Ca." to the engine within the call.
		int n = spoken().size();
		binder.playParagraph(2);
		assertEquals(Arrays.asList("Ca."), spoken().subList(n, spoken().size()));
	}

	@Test
	public void anItemThatCannotBeLoadedIsSkipped() throws Exception {
		// one that is gone, and a page that cannot be fetched
		long offline = insertItem(null, null, "http://localhost:1/page", null);
		long next = insertItem("Next", "Still here.", null, null);
		// Id 9999 is not inserted here; the queue runs 9999, offline, next, and playback has to
		// reach next past both.
		start("en-US", 9999, offline, next);
		waitFor(() -> spoken().contains("Still here."));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.tts_no_data)));
	}

	@Test
	public void aSecondStartGivesTheNewEngineTheCompletionListener() throws Exception {
		long a = insertItem("A", "A.", null, null);
		long b = insertItem("B", "B.", null, null);
		start("en-US", a);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());

		// A second init intent reaches the same service instance with startId 2; it makes another
		// engine, which the test takes and initialises as start() does.
		controller.get().onStartCommand(initTts("en-US", b), 0, 2);
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the queue goes on from a to b only through the listener
		waitFor(() -> spoken().contains("B."));
	}

	@Test
	public void theEndOfTheQueueStopsTheService() throws Exception {
		long id = insertItem("Only", "Alone.", null, null);
		start("en-US", id);
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.tts_no_more_articles)));
	}

	@Test
	public void noAvailableVoiceStopsTheServiceWithItsMessage() throws Exception {
		long id = insertItem("Item", "Text.", null, null);
		start("fr-FR", id);
		// Checked with no wait: the missing voice stops the service inside start(), when init is
		// reported, while the toast is waited for.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.tts_no_languages)));
	}

	@Test
	public void aRingingCallPausesTheSpeech() throws Exception {
		long id = insertItem("Item", "Text.", null, null);
		start("en-US", id);
		waitFor(() -> spoken().size() == 1);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		// Running the main looper delivers the broadcast to the service before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// the utterance cut off by the call does not count as heard
		assertTrue(shadowOf(tts).isStopped());
		assertFalse(Item.getItemById(app, id, false).read);
		// A call pauses the session rather than ending it: the service is still running.
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void theQueueIsReorderedAndTrimmedAroundTheCurrentItem() throws Exception {
		long a = insertItem("A", "A.", null, null);
		long b = insertItem("B", "B.", null, null);
		long c = insertItem("C", "C.", null, null);
		start("en-US", a, b, c);
		waitFor(() -> spoken().size() == 1);

		// drop(0, 2) moves the entry at 0 to 2, so [a, b, c] becomes [b, c, a]; remove(0) then
		// takes b out, leaving [c, a]. The play list holds ids as strings.
		binder.drop(0, 2);
		assertEquals(Arrays.asList(String.valueOf(b), String.valueOf(c), String.valueOf(a)), binder.getPlayList());
		binder.remove(0);
		assertEquals(Arrays.asList(String.valueOf(c), String.valueOf(a)), binder.getPlayList());
		// the current item a moved to the end and stays current: nothing follows it
		binder.nextItem();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();

		// playItem(0) starts c from the trimmed list even though the service had stopped itself.
		binder.playItem(0);
		assertEquals("C.", nextSpoken());
	}

	@Test
	public void itemsAreAppendedOrPlayedNow() throws Exception {
		long a = insertItem("A", "A.", null, null);
		long b = insertItem("B", "B.", null, null);
		long c = insertItem("C", "C.", null, null);
		start("en-US", a);
		waitFor(() -> spoken().size() == 1);
		TTSService service = controller.get();

		// ACTION_APPEND adds b after the queue, giving [a, b]; ACTION_PlAY_NOW then puts c right
		// after the current a, giving [a, c, b], and switches playback to c.
		service.onStartCommand(new Intent(TTSService.ACTION_APPEND).putExtra("itemId", b), 0, 2);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.tts_appended_to_playlist)));
		service.onStartCommand(new Intent(TTSService.ACTION_PlAY_NOW).putExtra("itemId", c), 0, 3);
		assertEquals(Arrays.asList(String.valueOf(a), String.valueOf(c), String.valueOf(b)), binder.getPlayList());
		waitFor(() -> spoken().contains("C."));
		assertEquals(c, binder.getCurrentId());
	}

	/**
	 * An engine as the platform's: it speaks one utterance at a time, until the test finishes it.
	 * stop() and a flushing speak() drop the queue and report the utterance cut off to onStop,
	 * which the platform hands on to the completion listener.
	 */
	@Implements(TextToSpeech.class)
	public static class PlatformEngine extends ShadowTextToSpeech {
		/**
		 * Ids of utterances given to speak() and not yet started; current is the one being spoken,
		 * and null when the engine is idle.
		 */
		private final LinkedList<String> queue = new LinkedList<String>();
		private String current;
		/**
		 * Durations passed to playSilentUtterance, in call order; pauses never enter queue, so
		 * finish() steps through spoken utterances only.
		 */
		final List<Long> silences = new ArrayList<Long>();

		@Implementation
		protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
			silences.add(durationInMs);
			return TextToSpeech.SUCCESS;
		}

		@Implementation
		protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
			// A flushing speak() first cuts off the current utterance through stop(), so its
			// onStop is posted before this text is queued.
			if (queueMode == TextToSpeech.QUEUE_FLUSH) stop();
			queue.add(utteranceId);
			// The text becomes current only when nothing is being spoken; otherwise it waits in
			// queue for report() to poll it.
			if (current == null) current = queue.poll();
			// The base shadow still records the text, which is what spoken() reads; the utterance
			// id is not passed on to it.
			return super.speak(text, queueMode, params, null);
		}

		@Implementation
		protected int stop() {
			// queue is emptied before report(), which polls it: in the other order the next queued
			// utterance would become current instead of none.
			queue.clear();
			report(false);
			return super.stop();
		}

		@Implementation
		protected boolean isSpeaking() {
			return current != null;
		}

		/** The utterance spoken is heard to its end, and the next queued one starts. */
		void finish() {
			report(true);
		}

		/**
		 * Moves current to the next queued id, or null, at once, then posts onDone for a heard
		 * utterance or onStop(id, true) for a cut one to the main looper, so listeners hear of it
		 * only when the looper runs. Nothing is posted when nothing was being spoken or no
		 * listener is set.
		 */
		private void report(final boolean heard) {
			final String id = current;
			final UtteranceProgressListener listener = getUtteranceProgressListener();
			current = queue.poll();
			if (id == null || listener == null) return;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (heard) listener.onDone(id);
				else listener.onStop(id, true);
			});
		}
	}

	/**
	 * Valid only in tests configured with shadows = PlatformEngine.class; elsewhere the extracted
	 * shadow is a plain ShadowTextToSpeech and the cast fails.
	 */
	private PlatformEngine engine() {
		return (PlatformEngine) Shadow.extract(tts);
	}

	@Test
	@Config(shadows = PlatformEngine.class)
	public void anotherQueueItemTappedInMidSentencePlaysAndStaysUnread() throws Exception {
		// Both of a's sentences reach the engine: "Aa" is current and "Ab." waits in the engine's
		// queue.
		long a = insertItem("A", "Aa. Ab.", null, null);
		long b = insertItem("B", "B.", null, null);
		start("en-US", a, b);
		waitFor(() -> spoken().size() == 2);

		binder.playItem(1);
		// were the sentence still spoken, its end would count for B while B loads
		engine().finish();
		// B's sentence has been handed over but not finished, so B is not read yet and the session
		// is still running.
		waitFor(() -> spoken().contains("B."));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Item.getItemById(app, b, false).read);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(binder.isSpeaking());

		// heard to its end, the first sentence counts
		engine().finish();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Item.getItemById(app, b, false).read);
	}

	@Test
	@Config(shadows = PlatformEngine.class)
	public void aParagraphOrVoicePickedInMidSentencePlaysFromThere() throws Exception {
		long a = insertItem("A", "Aa. Ab.\n\nBa.", null, null);
		long b = insertItem("B", "B.", null, null);
		start("en-US", a, b);
		waitFor(() -> spoken().size() == 3);
		// a short pause after each sentence, a long one after each paragraph
		assertEquals(Arrays.asList(400L, 1000L, 1000L), engine().silences);
		// The two finishes hear "Aa" and "Ab.", which makes "Ba.", a's last sentence, current.
		engine().finish();
		engine().finish();
		shadowOf(Looper.getMainLooper()).idle();

		// the item's last sentence is cut off
		binder.playParagraph(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The fourth text spoken is paragraph 0 again from its first sentence.
		assertEquals("Aa", spoken().get(3));
		assertFalse(Item.getItemById(app, a, false).read);
		assertEquals(a, binder.getCurrentId());

		// Picking the same voice again while "Aa" is spoken must keep the position, which the stop
		// below records.
		binder.changeLanguage("en-US");
		shadowOf(Looper.getMainLooper()).idle();
		binder.stop();
		// pages-page-paragraphs-paragraph-sentence: "Aa" is spoken
		assertEquals("1-1-2-0-0", Item.getItemById(app, a, false).progress);
	}

	private List<String> read(String link, String fileType) throws Exception {
		long id = insertItem(null, null, link, fileType);
		start("en-US", id);
		// The wait ends when the item is marked read, after its last sentence; the default shadow
		// engine finishes utterances on its own.
		waitFor(() -> Item.getItemById(app, id, false).read);
		return spoken();
	}

	@Test
	public void aWebPageIsFetchedReadAndKept() throws Exception {
		// Port 0 lets the system choose a free port, read back below to build the link.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/article", exchange -> {
			// Only the <p> texts are expected to be spoken: the <div> text is left out and the
			// <title> becomes the item's title.
			byte[] page = "<html><head><title>Article</title></head><body><div>Menu</div><p>Hello web.</p><p>Bye.</p></body></html>"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			String link = "http://localhost:" + server.getAddress().getPort() + "/article";
			assertEquals(Arrays.asList("Hello web.", "Bye."), read(link, null));
			Item item = Item.getItemByUid(app, "", false);
			assertEquals("Article", item.title);
			assertEquals("Hello web.\n\nBye.", item.content);
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aTextFileIsRead() throws Exception {
		File txt = folder.newFile("note.txt");
		Files.write(txt.toPath(), "Line one.\n\nLine two.".getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("Line one.", "Line two."), read(txt.getPath(), "text/plain"));
	}

	@Test
	public void aPdfIsReadPageByPage() throws Exception {
		File pdf = folder.newFile("two.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(pdf));
		document.open();
		document.add(new Paragraph("Page one."));
		document.newPage();
		document.add(new Paragraph("Page two."));
		document.close();
		// Two pages with one paragraph each come out as two utterances.
		assertEquals(Arrays.asList("Page one.", "Page two."), read(pdf.getPath(), "application/pdf"));
	}

	@Test
	public void aWordFileIsRead() throws Exception {
		File doc = folder.newFile("memo.doc");
		// The Word file is a classpath resource copied into the temporary folder, so the service
		// reads it from a plain path like the other files.
		try (InputStream in = getClass().getResourceAsStream("/memo.doc")) {
			Files.copy(in, doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertEquals(Arrays.asList("First paragraph of the document.", "Second paragraph here."), read(doc.getPath(), "application/msword"));
	}

	@Test
	public void aPowerPointFileIsRead() throws Exception {
		File ppt = folder.newFile("slides.ppt");
		HSLFSlideShow show = new HSLFSlideShow();
		show.createSlide().addTitle().setText("Slide title");
		try (OutputStream out = new FileOutputStream(ppt)) {
			show.write(out);
		}
		assertEquals(Arrays.asList("Slide title"), read(ppt.getPath(), "application/mspowerpoint"));
	}
}
