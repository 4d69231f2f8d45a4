/*
 * Drives the reading flow in Robolectric from a tap on the home list to the player and its
 * controls. The test stands in for each step the host would take: it reads the started intent,
 * builds the player, answers the data check, binds and starts the service by hand, and fires the
 * shadow engine's init callback. The service and tts fields are set only by openPlayer, and
 * destroy tears down the service when one was created, plus every home screen collected in homes.
 * Tests that never pass the data check leave service null.
 */
package com.lorvivio.android.voicereading.ui;

import static com.lorvivio.android.voicereading.TestSupport.insertItem;
import static com.lorvivio.android.voicereading.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.service.TSInterface;
import com.lorvivio.android.voicereading.service.TTSService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The way from the item list to the player and its controls. The test does the host's part: it
 * answers the engine's data check, runs the service that the player starts and binds to, and
 * stands in for the engine with Robolectric's TextToSpeech.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null unless openPlayer ran, which is how destroy knows whether there is a service to
	 * tear down.
	 */
	private ServiceController<TTSService> service;
	/**
	 * The shadow engine's last instance, taken only after the service has handled its init start.
	 */
	private TextToSpeech tts;

	/**
	 * Every home screen built by tapFirstItem. A test may build several, as the queueing test
	 * does, and destroy closes each one.
	 */
	private final List<ActivityController<HomeActivity>> homes = new ArrayList<ActivityController<HomeActivity>>();

	@After
	public void destroy() {
		if (service != null) {
			// The utterance listener is cleared first, so no progress callback reaches the service
			// while or after it is destroyed.
			tts.setOnUtteranceProgressListener(null);
			service.destroy();
		}
		// the list's refresh receivers go with their screens
		for (ActivityController<HomeActivity> home : homes) home.pause().stop().destroy();
	}

	/** Taps the first row of the home screen's list and gives the activity that it starts. */
	private Intent tapFirstItem() throws Exception {
		// Each call builds a new home screen and adds it to homes for teardown.
		homes.add(Robolectric.buildActivity(HomeActivity.class).setup());
		HomeActivity home = homes.get(homes.size() - 1).get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The rows fill asynchronously, so the click waits until at least one row exists.
		waitFor(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return shadowOf(home).getNextStartedActivity();
	}

	/** Opens the player for the intent, passes the engine's data check and runs the service. */
	private TTSActivity openPlayer(Intent intent) {
		// The default voice matches the Locale.US availability that the other overload registers.
		return openPlayer(intent, "en-US");
	}

	private TTSActivity openPlayer(Intent intent, String voice) {
		// Only US English is made available on the shadow engine. A voice outside it, such as
		// fr-FR, is what thePlayerClosesWhenTheServiceStops feeds in.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		TTSActivity player = Robolectric.buildActivity(TTSActivity.class, intent).setup().get();
		// Setup of the player starts the engine's check activity for a result. The assertion pins
		// that action before the result is answered.
		Intent check = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

		// The service is created but not started. Its binder is registered with the shadow
		// application before the result is delivered, so a bind made in reply to the result
		// connects to this instance.
		service = Robolectric.buildService(TTSService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSService.class), service.get().onBind(null));
		// A passing check that lists a single voice. The later language menu shows exactly one
		// choice from it.
		shadowOf(player).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent()
				.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<String>(Arrays.asList(voice))));

		// Robolectric records service starts without running them, so the init start is looked up
		// and delivered to the service by hand.
		Intent start = startedService(TTSService.ACTION_INIT_TTS);
		service.get().onStartCommand(start, 0, 1);
		// The engine is read only after onStartCommand, when the service has created it.
		tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Fires the init callback with SUCCESS, after which the first paragraph is spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return player;
	}

	/** The last service intent with the action; binding is recorded beside the starts. */
	private Intent startedService(String action) {
		// The search runs from the newest entry backward, so a repeated action returns its latest
		// intent. An intent without an action never matches, because equals is called on the
		// argument.
		List<Intent> started = shadowOf(app).getAllStartedServices();
		for (int i = started.size() - 1; i >= 0; i--) {
			if (action.equals(started.get(i).getAction())) return started.get(i);
		}
		// A missing action fails the test here instead of handing back null.
		throw new AssertionError("not started: " + action);
	}

	private List<String> spoken() {
		// Every text the shadow engine was asked to speak, in order. Tests index into it at a size
		// taken before an action.
		return shadowOf(tts).getSpokenTextList();
	}

	@Test
	public void tappingAnItemReadsItOnThePlayerWhoseControlsReachTheService() throws Exception {
		Intent intent = tapFirstItem();
		// With nothing playing, the tap opens the player. Once playback runs, the same tap opens
		// AppendItemActivity instead.
		assertEquals(TTSActivity.class.getName(), intent.getComponent().getClassName());
		TTSActivity player = openPlayer(intent);

		ListView paragraphs = (ListView) player.findViewById(R.id.paragraphs);
		// The first item is expected to fill the paragraph list with two rows.
		waitFor(() -> paragraphs.getAdapter().getCount() == 2);
		assertEquals(app.getString(R.string.welcome_title), ((TextView) player.findViewById(R.id.tts_title)).getText().toString());
		assertEquals("Tap an item to hear it read aloud", spoken().get(0));

		// n marks how much has been spoken so far, so the check after tapping paragraph 1 looks
		// only at the new utterance.
		int n = spoken().size();
		paragraphs.performItemClick(null, 1, 1);
		assertEquals("While an item plays you can skip sentences, paragraphs and items, and change the voice.", spoken().get(n));

		// the voice: the service's voices in a quick action menu; the choice is kept
		player.findViewById(R.id.language).performClick();
		// The language button shows a quick action popup whose R.id.layout holds one row per
		// voice.
		ViewGroup choices = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout);
		assertEquals(1, choices.getChildCount());
		choices.getChildAt(0).performClick();
		// The kept locale is in LocaleUtils' three-letter dash form, and the engine's language is
		// switched to match it.
		assertEquals("eng-USA-", Prefs.getTTSDefaultLocale(app));
		assertEquals("eng", shadowOf(tts).getCurrentLanguage().getLanguage());

		player.findViewById(R.id.playlist).performClick();
		Dialog queue = ShadowDialog.getLatestDialog();
		assertTrue(queue instanceof TTSPlayListDialog);
		// The queue dialog lists one entry, the item being read.
		assertEquals(1, ((ListView) queue.findViewById(android.R.id.list)).getAdapter().getCount());
		queue.dismiss();

		// Stop both finishes the player and makes the service stop itself.
		player.findViewById(R.id.stop).performClick();
		assertTrue(player.isFinishing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutVoiceDataThePlayerOffersToInstallIt() {
		// No check passes here, so service stays null and destroy skips the service teardown.
		TTSActivity player = Robolectric.buildActivity(TTSActivity.class, new Intent().putExtra("itemId", 1L)).setup().get();
		Intent check = shadowOf(player).getNextStartedActivityForResult().intent;
		// A failing check sends the user to install voice data and closes the player.
		shadowOf(player).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(player).getNextStartedActivity().getAction());
		assertTrue(player.isFinishing());
	}

	@Test
	public void thePlayerClosesWhenTheServiceStops() throws Exception {
		// the engine reports a voice that it cannot speak
		TTSActivity player = openPlayer(tapFirstItem(), "fr-FR");
		// Nothing taps stop here. The player finishes by itself once the service gives up on the
		// voice.
		waitFor(player::isFinishing);
	}

	@Test
	public void whilePlayingATappedItemIsQueuedNextAfterTheCurrentOne() throws Exception {
		// A second item is inserted before playback. Its id is what gets queued.
		long other = insertItem("Other", "Other text.", null, null);
		TTSActivity player = openPlayer(tapFirstItem());
		// Waits until the service reports a live instance before the second tap.
		waitFor(() -> TTSService.hasInstance());
		// The AIDL proxy over the service's binder is used to read the queue back.
		TSInterface binder = TSInterface.Stub.asInterface(service.get().onBind(null));

		Intent append = tapFirstItem();
		assertEquals(AppendItemActivity.class.getName(), append.getComponent().getClassName());
		// The other item's id is put under itemId, so the chooser works on that item.
		AppendItemActivity chooser = Robolectric.buildActivity(AppendItemActivity.class, append.putExtra("itemId", other)).setup().get();
		ListView choices = chooser.getListView();
		// Row 2 of the chooser sends ACTION_PlAY_NEXT, which is delivered by hand like the init
		// start.
		choices.performItemClick(null, 2, 2);
		Intent playNext = startedService(TTSService.ACTION_PlAY_NEXT);
		service.get().onStartCommand(playNext, 0, 2);

		// The queue now holds the playing item with id 1, followed by the other item.
		assertEquals(Arrays.asList("1", String.valueOf(other)), binder.getPlayList());
		assertTrue(chooser.isFinishing());
	}
}
