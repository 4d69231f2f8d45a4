/*
 * Starts HomeActivity as a user would and checks the item list, the row buttons, the context and
 * options menus, and what each menu entry opens or changes. start() records every controller so
 * destroy() can take each screen down after the test, and select() rebuilds the options menu the
 * way the platform does before a tap. Items and preferences live in the app's shared storage, so
 * the list contents, view filter, theme and language set in one step are what the next screen in
 * the same test sees.
 */
package com.lorvivio.android.voicereading.ui;

import static com.lorvivio.android.voicereading.TestSupport.insertItem;
import static com.lorvivio.android.voicereading.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.MenuBuilder;
import com.google.ads.AdView;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the item list and the options menu, as a user starts and taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every screen started through start(), including a second one in the same test, so all of
	 * them are taken down afterwards.
	 */
	private final List<ActivityController<HomeActivity>> started = new ArrayList<ActivityController<HomeActivity>>();

	private HomeActivity start() {
		return start(null);
	}

	private HomeActivity start(Intent intent) {
		// as on a device after the first touch: the list takes no focus and selects no row
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// setup() takes the screen through create, start and resume to visible, so the list and
		// menus exist when it returns.
		started.add(Robolectric.buildActivity(HomeActivity.class, intent).setup());
		return started.get(started.size() - 1).get();
	}

	/** The list's refresh receivers go with their screens, so later tests' broadcasts miss them. */
	@After
	public void destroy() {
		// Each screen is paused, stopped and destroyed in that order, as the platform ends a
		// visible activity.
		for (ActivityController<HomeActivity> home : started) home.pause().stop().destroy();
	}

	private ListView list(HomeActivity home) {
		return (ListView) home.findViewById(android.R.id.list);
	}

	private TextView emptyMessage(HomeActivity home) {
		return (TextView) home.findViewById(R.id.empty_message);
	}

	/** The options menu as the platform builds it, and a tap on one of its items. */
	private MenuItem select(HomeActivity home, int id) {
		// onPreparePanel runs before the lookup, so items the screen shows, hides or changes there
		// are in their final state; the tap then goes through onMenuItemSelected as a real menu
		// tap would.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}

	@Test
	public void aNewInstallListsTheWelcomeItem() throws Exception {
		HomeActivity home = start();
		ListView list = list(home);
		// The list fills in after start-up, so the row count is awaited before reading it.
		waitFor(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		String summary = ((TextView) row.findViewById(R.id.summary)).getText().toString();
		assertTrue(summary.startsWith(app.getString(R.string.welcome_title) + " - Tap an item"));
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().startsWith(app.getString(R.string.time_today)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.separator).getVisibility());

		// a title taken from a page shows as text, not as markup
		insertItem("<i>Tom</i> & Jerry", null, null, null);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("<i>Tom</i> & Jerry", ((TextView) list.getChildAt(0).findViewById(R.id.summary)).getText().toString());
	}

	@Test
	public void theFilterCyclesAllUnreadStarredAndIsKept() throws Exception {
		HomeActivity home = start();
		waitFor(() -> list(home).getChildCount() == 1);
		// the welcome item is unread and not starred
		select(home, R.id.menu_view);
		// Taps move the stored filter on by one: 1 shows unread items only, 2 starred ones, and
		// the next tap wraps back to 0.
		assertEquals(1, Prefs.getViewFilter(app));
		assertEquals(app.getString(R.string.view_unread_only), ShadowToast.getTextOfLatestToast());
		waitFor(() -> list(home).getAdapter().getCount() == 1);

		select(home, R.id.menu_view);
		assertEquals(2, Prefs.getViewFilter(app));
		waitFor(() -> app.getString(R.string.msg_no_item_starred).equals(emptyMessage(home).getText().toString()));

		// a new process: the stored filter is the first list's
		AppHelper.itemFilter.view = 0;
		HomeActivity again = start();
		waitFor(() -> app.getString(R.string.msg_no_item_starred).equals(emptyMessage(again).getText().toString()));
		select(again, R.id.menu_view);
		assertEquals(0, Prefs.getViewFilter(app));
		waitFor(() -> list(again).getAdapter().getCount() == 1);
	}

	@Test
	public void theRowTogglesStarAndRead() throws Exception {
		HomeActivity home = start();
		waitFor(() -> list(home).getChildCount() == 1);
		View row = list(home).getChildAt(0);
		long id = list(home).getItemIdAtPosition(0);

		// The left button stars the item and the right one flips its read flag, each writing
		// straight to the provider; the star stays through both read toggles.
		row.findViewById(R.id.left_action).performClick();
		assertTrue(Item.getItemById(app, id, false).starred);
		row.findViewById(R.id.right_action).performClick();
		assertTrue(Item.getItemById(app, id, false).read);
		row.findViewById(R.id.right_action).performClick();
		assertFalse(Item.getItemById(app, id, false).read);
		assertTrue(row.findViewById(R.id.left_action).isSelected());
	}

	@Test
	public void theContextMenuDeletesAnItem() throws Exception {
		HomeActivity home = start();
		ListView list = list(home);
		waitFor(() -> list.getChildCount() == 1);
		final long id = list.getItemIdAtPosition(0);
		// The menu info the platform attaches to a long-pressed row: row 0 with its view and item
		// id, handed out through the menu item below.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, id);
		MenuItem remove = new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		// onMenuItemSelected returns true when the screen handles the delete itself.
		assertTrue(home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, remove));

		assertNull(Item.getItemById(app, id, false));
		// With its only item gone, the list shows msg_no_item.
		waitFor(() -> app.getString(R.string.msg_no_item).equals(emptyMessage(home).getText().toString()));
	}

	@Test
	public void theMenuOpensItsScreens() {
		HomeActivity home = start();
		// getNextStartedActivity consumes the most recent start, so each check sees the screen the
		// tap just opened.
		select(home, R.id.menu_new);
		assertEquals(NewItemActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		select(home, R.id.menu_about);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		select(home, R.id.menu_clear_cache);
		assertEquals(ClearCacheActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		select(home, R.id.menu_settings);
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		select(home, R.id.menu_buy);
		assertEquals("market://details?id=com.lorvivio.android.voicereadingpro", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void theDarkThemeRestartsTheScreenDark() {
		HomeActivity home = start();
		select(home, R.id.menu_theme);
		// Picking item 1 in the theme dialog stores theme 1, and the screen finishes and starts
		// HomeActivity again so the new theme takes effect on create.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		assertEquals(1, Prefs.getApplicationTheme(app));
		assertTrue(home.isFinishing());
		Intent restart = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());

		// A screen started from the restart intent comes up with the stored theme.
		start(restart);
		assertTrue(AppHelper.isDarkTheme());
	}

	@Test
	public void feedbackOffersAnEmailToTheDevelopers() {
		HomeActivity home = start();
		select(home, R.id.menu_feedback);
		// Item 0 of the feedback dialog starts a chooser; the email intent it wraps is in
		// EXTRA_INTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(app.getString(R.string.feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void theFirstStartAfterAnUpgradeShowsTheChangeLogOnce() {
		// The first screen of the test opens WelcomeActivity with the change-log flag; a second
		// start in the same test opens nothing, so the shown state is stored.
		Intent welcome = shadowOf(start()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(welcome.getBooleanExtra(WelcomeActivity.EXTRA_START_CHANGELOG, false));
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void withoutProAccessTheBannerStandsAndTheLicenceIsNotGranted() {
		HomeActivity home = start();
		LinearLayout ad = (LinearLayout) home.findViewById(R.id.ad);
		// Without pro access, the ad container's first child is the banner view.
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertFalse(Prefs.hasProAccess(app));
		assertFalse(Prefs.getBoolean(app, Prefs.KEY_PRO_VERSION_ACCESS, false));
	}

	@Test
	public void theApplicationLanguageIsApplied() {
		// The language is stored before the screen is created, so its resources come up in French.
		Prefs.putString(app, Prefs.KEY_APPLICATION_LANGUAGE, "fr");
		HomeActivity home = start();
		assertEquals("fr", home.getResources().getConfiguration().locale.getLanguage());
	}
}
