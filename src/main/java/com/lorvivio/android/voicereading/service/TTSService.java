/*
 * A foreground service that reads articles aloud with the platform TextToSpeech engine, working
 * through a playlist of item ids. Start commands add ids to the playlist and create the engine;
 * onInit picks a locale and starts InitItemTask, which gets the item's text from stored content, a
 * local file or the web, splits it into paragraphs and sentences, and then calls play. play queues
 * the remaining sentences under utterance ids "paragraph-sentence", and the completion listener
 * combines that id with the pending mUserAction to track the position, step between sentences or
 * paragraphs, or move to another item. Bound clients drive the same state through the TSInterface
 * binder, and state goes out to the UI as local broadcasts.
 */
package com.lorvivio.android.voicereading.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.Http;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;
import com.lorvivio.android.voicereading.ui.TTSActivity;
import com.lorvivio.android.voicereading.util.LocaleUtils;
import com.lorvivio.android.voicereading.util.ReadFileFormat;

import de.jetwick.snacktory.HtmlFetcher;
import de.jetwick.snacktory.JResult;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own TextToSpeech init listener, so onInit runs whenever onStartCommand,
 * initLanguages or play creates a new engine.
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener {
	/**
	 * Shared engine, set to null after ACTION_INIT_TTS shuts it down and in onDestroy, so each use
	 * checks for null and may create a new one.
	 */
	private static TextToSpeech mTts;

	NotificationManager mNotificationManager;

	public static final String ACTION_INIT_TTS = "com.lorvivio.android.voicereading.action.ACTION_INIT_TTS";

	public static final String ACTION_NEW_ITEM = "com.lorvivio.android.voicereading.action.ACTION_NEW_ITEM";

	public static final String ACTION_STOP_SERVICE = "com.lorvivio.android.voicereading.action.ACTION_STOP_SERVICE";

	public static final String ACTION_INIT_LANGUAGE = "com.lorvivio.android.voicereading.action.ACTION_INIT_LANGUAGE";

	public static final String ACTION_START_INIT = "com.lorvivio.android.voicereading.action.ACTION_START_INIT";

	public static final String ACTION_INIT_ITEM = "com.lorvivio.android.voicereading.action.ACTION_INIT_ITEM";

	/**
	 * Broadcast carrying the current paragraph, the current sentence and the speaking flag; sent
	 * by notifiyStatusChanged.
	 */
	public static final String ACTION_STATUS_CHANGED = "com.lorvivio.android.voicereading.action.ACTION_STATUS_CHANGED";

	public static final String ACTION_APPEND = "com.lorvivio.android.voicereading.action.ACTION_APPEND";

	public static final String ACTION_PlAY_NEXT = "com.lorvivio.android.voicereading.action.ACTION_PlAY_NEXT";

	public static final String ACTION_PlAY_NOW = "com.lorvivio.android.voicereading.action.ACTION_PlAY_NOW";

	public static final String EXTRA_TTS_AVAILABLE_VOICES = "ttsAvailableVoices";

	public static final String EXTRA_TTS_CURR_PARAGRAPH = "ttsCurrParagraph";

	public static final String EXTRA_TTS_CURR_SENTENCE = "ttsCurrSentence";

	public static final String EXTRA_TTS_TEXT = "ttsText";

	public static final String EXTRA_TTS_TEXT_ARRAY = "ttsTextArray";

	public static final String EXTRA_TTS_INIT_VOICES = "ttsInitVoices";

	public static final String EXTRA_TTS_IS_SPEAKING = "ttsIsSpeaking";

	public static final String EXTRA_TTS_TITLE = "ttsTitle";

	public static final String EXTRA_TTS_URL = "ttsUrl";

	public static final int TTS_DATA_CHECK_CODE = 1;

	private boolean mIsInit = false;

	/**
	 * Set by the binder's stop(); InitItemTask's onPostExecute checks it, so a stop that arrives
	 * while an item is loading ends the service instead of starting speech.
	 */
	private boolean mIsStop = false;

	/**
	 * Cleared whenever the engine is shut down, so play attaches the completion listener again to
	 * the new engine.
	 */
	private boolean mIsSetCompletedListener = false;

	/**
	 * 1-based page of a multi-page PDF item; saved with the progress and reloaded by playPage.
	 */
	private int mCurrPage = 1;

	private int mNumberOfPages = 1;

	/**
	 * One list of sentences per paragraph; indexes match the utterance ids "i-j" and the entries
	 * of mItems.
	 */
	private ArrayList<ArrayList<String>> mParagraphs = new ArrayList<ArrayList<String>>();

	private int mCurrParagraph = 0;

	private int mCurrSentence = 0;

	/**
	 * The speaking state only on releases before Honeycomb, as isTTSSpeaking shows; play sets it
	 * and pause, stop and initItem clear it.
	 */
	private static boolean mIsSpeaking = false;

	/**
	 * Set in onCreate and cleared in onDestroy; hasInstance also requires that the first item
	 * finished loading.
	 */
	public static TTSService mInstance = null;

	/**
	 * One-shot instruction for the next utterance completion: the listener reads it and resets it
	 * to ACTION_AUTO, so it applies to a single completion.
	 */
	private int mUserAction = TTSService.ACTION_AUTO;

	/**
	 * Ordered item ids; mCurrentPosition indexes into it, and contains checks compare entries by
	 * id through TTSPlayListItem.equals.
	 */
	private LinkedList<TTSPlayListItem> mPlayList = new LinkedList<TTSPlayListItem>();

	/**
	 * Id of the item being loaded or read; saveProgress and playPage use it to address the stored
	 * item.
	 */
	private long mCurrentId = 0;

	private int mCurrentPosition = 0;

	private String mTitle = "";

	/**
	 * Trimmed paragraph texts, index-aligned with mParagraphs, sent to the UI in ACTION_INIT_ITEM.
	 */
	public ArrayList<String> mItems = new ArrayList<String>();

	/**
	 * Wraps one item id; equality compares only itemId, so LinkedList.contains and remove(Object)
	 * find an entry by its id.
	 */
	public class TTSPlayListItem {
		public long itemId = 0;

		public TTSPlayListItem(long id) {
			itemId = id;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof TTSPlayListItem) {
				TTSPlayListItem item = (TTSPlayListItem) object;
				return item.itemId == this.itemId;
			}
			return false;
		}
	}

	/**
	 * Locale strings passed in by the starting intent; mAvailableLocales keeps those the engine
	 * reports as available.
	 */
	ArrayList<String> mAvailableVoices = null;

	ArrayList<String> mAvailableLocales = null;

	/**
	 * With ACTION_NONE, set by pauseTTS, the listener records the interrupted sentence's indexes
	 * but does not advance, so a later play resumes on that sentence.
	 */
	public static final int ACTION_NONE = 0;

	/**
	 * Makes the next completion return the position to the first sentence of the first paragraph.
	 */
	public static final int ACTION_RESET = -1;

	public static final int ACTION_AUTO = 1;

	public static final int ACTION_STOP = 2;

	public static final int ACTION_PLAY = 3;

	/**
	 * Stepping codes: the binder stores one and stops the engine, and the completion that follows
	 * reads the interrupted utterance's indexes and then calls the matching step.
	 */
	public static final int ACTION_NEXT_SENTENCE = 4;

	public static final int ACTION_PREVIOUS_SENTENCE = 5;

	public static final int ACTION_NEXT_PARAGRAPH = 6;

	public static final int ACTION_PREVIOUS_PARAGRAPH = 7;

	private Locale mCurrentLocale = null;

	/**
	 * Runs when an utterance with an id finishes; the silences that play adds carry no id.
	 */
	private TextToSpeech.OnUtteranceCompletedListener utteranceCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {

		@Override
		public void onUtteranceCompleted(String utteranceId) {
			int action = mUserAction;
			mUserAction = ACTION_AUTO;

			// The utterance was cut off by stopTTS or by a new play, so its indexes must not move
			// the position.
			if (action == ACTION_STOP || action == ACTION_PLAY)
				return;

			if (action == ACTION_RESET) {
				mCurrParagraph = 0;
				mCurrSentence = 0;

			} else {
				// The id was built by play as "i-j"; for example "3-2" gives paragraph 3, sentence
				// 2.
				String[] indexes = utteranceId.split("-");
				mCurrParagraph = Integer.parseInt(indexes[0]);
				mCurrSentence = Integer.parseInt(indexes[1]);

				switch (action) {
				// Automatic completions only track the position, since play already queued the
				// later sentences. With paragraph sizes [2,3], completion "0-1" moves to paragraph
				// 1, sentence 0, and because 1 is the last paragraph it checks for a page marker;
				// completion "1-2" then yields -1/-1.
				case ACTION_AUTO:
					if (mParagraphs.size() == 0) {
						mCurrParagraph = -1;
						mCurrSentence = -1;
					} else if (mCurrSentence >= mParagraphs.get(mCurrParagraph).size() - 1) {
						mCurrParagraph++;
						mCurrSentence = 0;
						if (mCurrParagraph > mParagraphs.size() - 1) {
							mCurrParagraph = -1;
							mCurrSentence = -1;
						} else if (mCurrParagraph == mParagraphs.size() - 1) {
							// When the last paragraph is a "#page n#" marker, page n of the PDF is
							// loaded and played.
							playNextPage(mCurrParagraph);
						}
					} else {
						mCurrSentence++;
					}

					// -1/-1 means the item was read to its end: progress is cleared, the read flag
					// and time are stored, and the next item starts without a flush because the
					// last sentence has already finished.
					if (mCurrParagraph == -1 && mCurrSentence == -1) {
						// mark read
						try {
							long itemId = mPlayList.get(mCurrentPosition).itemId;
							ContentValues values = new ContentValues();
							values.put(Item._PROGRESS, "");
							values.put(Item._READ, 1);
							values.put(Item._READ_TIME, System.currentTimeMillis());
							Item.updateItem(getApplicationContext(), itemId, values);
						} catch (Exception e) {}

						playNextItem(false);
						
					} else {
						notifiyStatusChanged();
					}
					break;
				// These cases run after the engine was stopped, so the indexes just parsed are
				// those of the interrupted sentence.
				case ACTION_NEXT_SENTENCE:
					playNextSentence();
					break;
				case ACTION_PREVIOUS_SENTENCE:
					playPrevSentence();
					break;
				case ACTION_NEXT_PARAGRAPH:
					playNextParagraph();
					break;
				case ACTION_PREVIOUS_PARAGRAPH:
					playPrevParagraph();
					break;
				default:
					break;
				}
			}
		}

	};

	public static boolean hasInstance() {
		// True only after the first InitItemTask finished, because mIsInit is set in
		// onPostExecute.
		return mInstance != null && mInstance.mIsInit;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter();
		// Phone state changes reach mReceiver so that ringing pauses speech; the receiver is
		// unregistered in onDestroy.
		filter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context c = this.getApplicationContext();

		// A missing extra gives 0, and only ids above 0 become a playlist entry.
		long id = intent.getLongExtra("itemId", 0);
		TTSPlayListItem i = null;
		if (id > 0) {
			i = new TTSPlayListItem(id);
		}

		String action = intent.getAction();

		// New session: stores the voices and title, appends the ids, and shuts down any running
		// engine so the creation at the end triggers a fresh onInit that loads the item at
		// mCurrentPosition.
		if (action.equals(ACTION_INIT_TTS)) {
			mAvailableVoices = intent.getStringArrayListExtra(TTSService.EXTRA_TTS_AVAILABLE_VOICES);

			mTitle = intent.getStringExtra(TTSService.EXTRA_TTS_TITLE);

			if (i != null) {
				mPlayList.add(i);
			}
			addIds(intent.getLongArrayExtra("itemIds"));

			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
				mTts = null;
				mIsSetCompletedListener = false;
			}

		} else if (action.equals(ACTION_APPEND)) {
			if (i != null) {
				if (!mPlayList.contains(i)) {
					mPlayList.add(i);
				}
			}
			addIds(intent.getLongArrayExtra("itemIds"));
			AndroidUtils.showToast(c, getString(R.string.tts_appended_to_playlist));

			updateNotification(mTitle, null);

		} else if (action.equals(ACTION_PlAY_NOW)) {
			if (i != null) {
				if (!mPlayList.contains(i)) {
					mPlayList.add(mCurrentPosition + 1, i);
					playNextItem(true);
					updateNotification(mTitle, null);
				}
			}

		} else if (action.equals(ACTION_PlAY_NEXT)) {
			if (i != null) {
				if (!mPlayList.contains(i)) {
					mPlayList.add(mCurrentPosition + 1, i);
				}
			}
			updateNotification(mTitle, null);
		}

		// Only a missing engine is created here, so with a live engine APPEND and PLAY_NEXT
		// restart nothing.
		if (mTts == null) {
			mTts = new TextToSpeech(c, this);
		}
		// START_NOT_STICKY: the system does not re-create the service after killing it
		return START_NOT_STICKY;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// False when the intent supplied no voices or the engine accepts none of them.
			boolean ok = initLanguages();
			if (!ok) {
				// No data
				AndroidUtils.showToast(this, getString(R.string.tts_no_languages));

				// Tells the UI to close before the service stops itself.
				Intent res = new Intent(ACTION_STOP_SERVICE);
				LocalBroadcastManager.getInstance(this).sendBroadcast(res);

				stopSelf();
			} else {
				if (mTts != null) {
					mTts.setLanguage(mCurrentLocale);
				}
				setUpAsForeground(mTitle);
				// An empty playlist or a position past its end counts as no data and stops the
				// service.
				if (mPlayList.size() > 0
						&& mCurrentPosition < mPlayList.size()) {
					initItem(mPlayList.get(mCurrentPosition));
				} else {
					AndroidUtils.showToast(this,
							getString(R.string.tts_no_data));
					Intent res = new Intent(ACTION_STOP_SERVICE);
					LocalBroadcastManager.getInstance(this).sendBroadcast(res);
					stopSelf();
				}
			}
		}
	}

	/**
	 * Appends in array order and skips ids already present; a null or empty array adds nothing.
	 */
	private void addIds(long[] ids) {
		if (ids != null && ids.length != 0) {
			for (int i = 0; i != ids.length; i++) {
				long id = ids[i];
				TTSPlayListItem item = new TTSPlayListItem(id);
				if (!mPlayList.contains(item)) {
					mPlayList.add(item);
				}
			}
		}
	}

	NotificationCompat.Builder mNotificationBuilder = null;

	/**
	 * Builds the ongoing notification that keeps the service in the foreground; the builder is
	 * kept so updateNotification can change it later, and the number shown is the playlist size.
	 */
	void setUpAsForeground(String text) {
		Context c = this.getApplicationContext();
		Intent intent = new Intent(c, TTSActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		CharSequence contentTitle = c.getText(R.string.tts_now_listening);
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();

		mNotificationBuilder = new NotificationCompat.Builder(c);
		mNotificationBuilder.setContentTitle(contentTitle)
				.setContentText(text)
				.setTicker(text)
				.setSmallIcon(icon)
				.setWhen(when)
				.setOngoing(true)
				.setAutoCancel(false)
				.setContentIntent(pendingIntent)
				.setNumber(mPlayList.size());

		// Id 2 is shared with updateNotification, so its notify calls replace this foreground
		// notification.
		startForeground(2, mNotificationBuilder.build());
	}

	void updateNotification(String contentText, String tickerText) {
		// Does nothing until setUpAsForeground has built the notification; the ticker changes only
		// for non-empty text.
		if (mNotificationBuilder != null) {
			mNotificationBuilder.setContentText(contentText).setNumber(mPlayList.size());
			if (!TextUtils.isEmpty(tickerText))
				mNotificationBuilder.setTicker(tickerText);

			mNotificationManager.notify(2, mNotificationBuilder.build());
		}
	}

	/**
	 * These broadcasts go through LocalBroadcastManager to receivers in this app; the binder's
	 * init() resends three of them to a newly bound UI.
	 */
	public void notifiyInitLanguage() {
		Intent res = new Intent(ACTION_INIT_LANGUAGE);
		res.putExtra(EXTRA_TTS_AVAILABLE_VOICES, mAvailableLocales);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	public void notifiyStartInit() {
		Intent res = new Intent(ACTION_START_INIT);
		res.putExtra(EXTRA_TTS_TITLE, mTitle);

		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	public void notifiyInitItem() {
		Intent res = new Intent(ACTION_INIT_ITEM);
		res.putExtra(EXTRA_TTS_TEXT_ARRAY, mItems);
		res.putExtra(EXTRA_TTS_TITLE, mTitle);

		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	public void notifiyStatusChanged() {
		Intent res = new Intent(ACTION_STATUS_CHANGED);
		res.putExtra(EXTRA_TTS_CURR_PARAGRAPH, mCurrParagraph);
		res.putExtra(EXTRA_TTS_CURR_SENTENCE, mCurrSentence);
		res.putExtra(EXTRA_TTS_IS_SPEAKING, mTts == null ? false : isTTSSpeaking());

		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	/**
	 * Starts from the saved locale and keeps each supplied voice that isLanguageAvailable returns
	 * 0 or more for. A voice whose string matches the saved one case-insensitively replaces
	 * mCurrentLocale; a saved locale that matches none is kept as it is.
	 */
	private boolean initLanguages() {
		if (mAvailableVoices == null || mAvailableVoices.size() == 0) {
			return false;
		}

		Context c = this.getApplicationContext();
		String savedLanguage = Prefs.getTTSDefaultLocale(c);
		mCurrentLocale = LocaleUtils.getLocaleFromString(savedLanguage);

		String selectedLanguagePref = LocaleUtils.getLocaleString(mCurrentLocale);
		if (selectedLanguagePref != null)
			selectedLanguagePref = selectedLanguagePref.toLowerCase();

		mAvailableLocales = new ArrayList<String>();

		Locale loc;
		for (int i = 0; i < mAvailableVoices.size(); i++) {
			loc = LocaleUtils.getLocaleFromString(mAvailableVoices.get(i));

			// The engine is created here if missing, since isLanguageAvailable needs one.
			if (mTts == null) {
				mTts = new TextToSpeech(c, this);
			}

			if (loc != null && mTts.isLanguageAvailable(loc) >= 0) {
				String localStr = LocaleUtils.getLocaleString(loc);
				mAvailableLocales.add(localStr);
				if (localStr.toLowerCase().equals(selectedLanguagePref))
					mCurrentLocale = loc;
			}
		}

		if (mAvailableLocales.size() == 0) {
			return false;
		}

		// Only when the saved preference yields no locale does the first accepted one become
		// current.
		if (mCurrentLocale == null && mAvailableLocales.size() > 0) {
			mCurrentLocale = LocaleUtils.getLocaleFromString(mAvailableLocales.get(0));
		}

		notifiyInitLanguage();
		return true;
	}

	/**
	 * Resets the position before the asynchronous load; the task's initProgress may then restore a
	 * saved paragraph and sentence.
	 */
	public void initItem(TTSPlayListItem plItem) {
		mIsSpeaking = false;
		mItems.clear();
		mParagraphs.clear();
		mCurrParagraph = 0;
		mCurrSentence = 0;
		InitItemTask task = new InitItemTask();
		task.execute(plItem);
	}

	/**
	 * doInBackground loads and splits the text off the main thread; onPostExecute then plays the
	 * item or skips to the next one.
	 */
	private class InitItemTask extends AsyncTask<TTSPlayListItem, Void, Boolean> {

		@Override
		protected Boolean doInBackground(TTSPlayListItem... args) {
			Context c = getApplicationContext();
			TTSPlayListItem plItem = args[0];

			// Set before the lookup, so saveProgress and playPage refer to this item even when
			// loading fails.
			mCurrentId = plItem.itemId;

			Intent intent = new Intent(ACTION_NEW_ITEM);
			intent.putExtra("itemId", mCurrentId);
			LocalBroadcastManager.getInstance(c).sendBroadcast(intent);

			Item item = Item.getItemById(c, plItem.itemId, false);
			if (item == null) {
				return false;
			}

			// Pages reset to 1 before initProgress may restore the saved page and count.
			mNumberOfPages = 1;
			mCurrPage = 1;
			initProgress(item.progress);

			mTitle = item.getTitle();

			notifiyStartInit();

			String url = item.link;
			String text = item.content;
			String title = item.title;

			/*
			 * no stored content: read it from the local file or extract it
			 * from the web page
			 */
			if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(url)) {
				// A file type means the link is a local file path; only plain text, PDF, Word and
				// PowerPoint types are read, and any other type leaves text empty.
				String fileType = item.fileType;
				if (!TextUtils.isEmpty(fileType)) {
					ReadFileFormat rff = new ReadFileFormat();
					File file = new File(url);
					title = file.getName();
					if (file.exists() && fileType.equals("text/plain")) {
						try {
							text = rff.fileToStringNow(file);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (file.exists()
							&& fileType.equals("application/pdf")) {
						try {
							// A PDF is read one page at a time, starting at the restored page; the
							// page count is kept for progress.
							mNumberOfPages = rff
									.pdfNumberOfPages(file.getAbsolutePath());
							text = rff.pdf2text(file.getAbsolutePath(),
									mCurrPage);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					} else if (file.exists()
							&& fileType.equals("application/msword")) {
						try {
							text = rff.doc2text(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (file.exists()
							&& fileType.equals("application/mspowerpoint")) {
						try {
							text = rff.ppt2text(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						// Web page: snacktory fetches and extracts the article text and title with
						// a 10000 ms timeout.
						HtmlFetcher fetcher = new HtmlFetcher();
						JResult res = fetcher.fetchAndExtract(url, 10000, true);
						text = res.getText();
						title = res.getTitle();
					} catch (Throwable e) {
						e.printStackTrace();
						mItems.clear();
					}

					/*
					 * using instapaper mobilizer in case the above does not
					 * fetch
					 */
					if (TextUtils.isEmpty(text)) {
						try {
							// Second attempt through the Instapaper mobilizer, with the article
							// URL encoded as the query parameter.
							Http http = new Http(
									"http://www.instapaper.com/m?u=" + URLEncoder.encode(url, "UTF-8"));
							text = http.getHtml();
							text = HtmlUtils.stripWhitespaces(text);
							text = parseInstapaperMobilizer(text);
							title = http.getTitle();
						} catch (Exception e) {
							e.printStackTrace();
							mItems.clear();
						}
					}

					// add to item for future
					item.content = text;
				}

				// update table
				item.title = title;
				// Writes the title back, and for web pages also the extracted text as content, so
				// a later load can use stored text.
				item.updateContentData(c);
				AppHelper.refreshUI(c);
			}

			// Falls back to the stored content when the reading above produced nothing.
			if (text == null || text.length() == 0) {
				text = item.content;
			}
			// nothing could be read: the item counts as not loaded
			if (TextUtils.isEmpty(text)) {
				// False makes onPostExecute skip to the next item.
				return false;
			}

			prepareText(text);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!mIsInit) {
				mIsInit = true;
			}

			if (mIsStop) {
				stopSelf();
			} else {
				if (result) {
					// Starts from the restored position, or from 0,0 when no progress was stored.
					play(mCurrParagraph, mCurrSentence);
					notifiyInitItem();
					updateNotification(mTitle, mTitle);
				} else {
					AndroidUtils.showToast(getApplicationContext(), getString(R.string.tts_no_data));

					// An unreadable item is skipped; when it is the last one, playNextItem stops
					// the service.
					playNextItem(true);
				}
			}
		}
	}

	/**
	 * Keeps the part between the story div and the first following footer div; text without the
	 * story div comes back unchanged, which matters because prepareText runs every text through
	 * here.
	 */
	private String parseInstapaperMobilizer(String text) {
		if (text.contains("<div id=\"story\">")) {
			Pattern pattern = Pattern.compile("<div id=\"story\">(.*?)<div id=\"footer\">", Pattern.CASE_INSENSITIVE);
			Matcher mtc = pattern.matcher(text);
			if (mtc.find()) {
				text = mtc.group(1);
				text = text.trim();
				// When the cut still holds a body tag, only the part from the first double break
				// on is kept.
				if (text.contains("<body") && text.contains("<br/><br/>")) {
					text = text.substring(text.indexOf("<br/><br/>"));
				}
			}
		}
		return text;
	}

	/**
	 * Queues the sentences from (parIndex, senIndex) to the end: the first with QUEUE_FLUSH,
	 * replacing what is being spoken, the rest with QUEUE_ADD, each followed by a silence. The
	 * utterance ids tie each completion back to its position.
	 */
	public void play(int parIndex, int senIndex) {
		Context c = getApplicationContext();
		// A play that cuts off a spoken sentence makes the listener ignore that sentence's
		// completion. One that cuts nothing off counts its first sentence as usual.
		mUserAction = isTTSSpeaking() ? ACTION_PLAY : ACTION_AUTO;
		mIsSpeaking = true;
		mCurrParagraph = parIndex;
		mCurrSentence = senIndex;

		if (mTts == null) {
			mTts = new TextToSpeech(c, this);
		}

		// The listener is attached once per engine.
		if (!mIsSetCompletedListener) {
			mTts.setOnUtteranceCompletedListener(utteranceCompletedListener);
			mIsSetCompletedListener = true;
		}

		boolean isFirst = true;
		for (int i = parIndex; i < mParagraphs.size(); i++) {
			ArrayList<String> paragraph = mParagraphs.get(i);
			// Only the first paragraph starts mid-way; later ones start at sentence 0.
			int j = isFirst ? senIndex : 0;
			for (; j < paragraph.size(); j++) {
				String text = paragraph.get(j);
				// Page markers are not spoken, and isFirst stays true, so the next spoken sentence
				// still flushes the queue.
				if (text.startsWith("#page ")) {
					continue;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				// Paragraph 2, sentence 0 gives "2-0", which the listener splits back into
				// indexes.
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, i + "-" + j);
				if (isFirst) {
					mTts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
					isFirst = false;
				} else {
					mTts.speak(text, TextToSpeech.QUEUE_ADD, params);
				}

				// Delay: longer after the last sentence of a paragraph
				mTts.playSilence(j == paragraph.size() - 1 ? 1000 : 400, TextToSpeech.QUEUE_ADD, null);
			}
		}

		notifiyStatusChanged();
	}

	/**
	 * Looks at the first sentence of the paragraph. For "#page 3#", start is 5 and end is 7, so
	 * substring gives "3" and page 3 is played. It returns false for other paragraphs or an
	 * unparsable number, and callers then play the paragraph as usual.
	 */
	public boolean playNextPage(int position) {
		// a paragraph starting with "#page <n>#" marks a page of a multi-page document
		String cutomAddedPageNumber = mParagraphs
				.get(position).get(0);
		if (cutomAddedPageNumber.startsWith("#page ")) {
			int start = cutomAddedPageNumber.indexOf(" ");
			int end = cutomAddedPageNumber.indexOf("#", start);
			String pgNumber = cutomAddedPageNumber.substring(start + 1, end);
			try {
				int page = Integer.valueOf(pgNumber);
				playPage(page);
				return true;
			} catch (NumberFormatException e) {
			}
		}

		return false;
	}

	/**
	 * Rereads the current item and, for an existing PDF file, replaces the paragraphs with that
	 * page's text and plays it from the start; other types, a missing item or empty text leave
	 * playback as it is.
	 */
	private void playPage(int page) {
		Context c = this.getApplicationContext();
		mCurrPage = page;
		Item item = Item.getItemById(c, mCurrentId, false);
		String url;
		String text = null;
		if (item != null) {
			url = item.link;
			File file = new File(url);
			if (file.exists() && item.fileType.equals("application/pdf")) {
				try {
					ReadFileFormat rff = new ReadFileFormat();
					text = rff.pdf2text(file.getAbsolutePath(), page);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				return;
			}

			if (!TextUtils.isEmpty(text)) {
				prepareText(text);
				play(0, 0);
				notifiyInitItem();
				updateNotification(mTitle, mTitle);
			}
		}
	}

	private void playNextSentence() {
		// At a paragraph's last sentence the step moves on to the next paragraph, which may be a
		// page marker or lead to the next item.
		if (mCurrSentence == mParagraphs.get(mCurrParagraph).size() - 1) {
			playNextParagraph();
		} else {
			play(mCurrParagraph, mCurrSentence + 1);
		}
	}

	private void playPrevSentence() {
		if (mCurrSentence == 0) {
			playPrevParagraph();
		} else {
			play(mCurrParagraph, mCurrSentence - 1);
		}
	}

	private void playNextParagraph() {
		// Past the last paragraph the next item starts, flushing what remains.
		if (mCurrParagraph < mParagraphs.size() - 1) {
			boolean nextPage = playNextPage(mCurrParagraph + 1);
			if (!nextPage) {
				play(mCurrParagraph + 1, 0);
			}
		} else {
			playNextItem(true);
		}
	}

	private void playPrevParagraph() {
		// Before the first paragraph the step goes to the previous item.
		if (mCurrParagraph > 0) {
			boolean nextPage = playNextPage(mCurrParagraph - 1);
			if (!nextPage) {
				play(mCurrParagraph - 1, 0);
			}
		} else {
			playPrevItem();
		}
	}

	/**
	 * Progress is saved even when the method then returns without moving, as it does on the first
	 * item.
	 */
	private void playPrevItem() {
		// Save progress
		saveProgress();

		if (mPlayList.size() == 0 || mCurrentPosition == 0 || mCurrentPosition - 1 > mPlayList.size() - 1) {
			return;
		}

		stopTTS();

		mCurrentPosition--;
		initItem(mPlayList.get(mCurrentPosition));
	}

	/**
	 * flush is false after an item ends by itself, since nothing is left to cut off, and true when
	 * the user skips; stopTTS then sets ACTION_STOP so the cut-off completion is ignored. At the
	 * end of the playlist the engine is stopped, the position reset and the service stopped.
	 */
	private void playNextItem(boolean flush) {
		// Save progress
		saveProgress();

		if (mPlayList.size() == 0 || mCurrentPosition + 1 > mPlayList.size() - 1) {
			if (mTts != null) {
				mTts.stop();
			}
			mIsSpeaking = false;
			mCurrParagraph = 0;
			mCurrSentence = 0;
			notifiyStatusChanged();

			Context c = this.getApplicationContext();
			AndroidUtils.showToast(c, this.getText(R.string.tts_no_more_articles));
			stopSelf();
		} else {
			if (flush) {
				stopTTS();
			}

			mCurrentPosition++;
			initItem(mPlayList.get(mCurrentPosition));
		}
	}

	/**
	 * Pause sets ACTION_NONE, so an interrupted sentence's completion becomes the resume point;
	 * stopTTS sets ACTION_STOP, which leaves the position unchanged.
	 */
	public void pauseTTS() {
		mIsSpeaking = false;
		if (mTts != null) {
			mUserAction = ACTION_NONE;
			mTts.stop();

		}
	}

	public void stopTTS() {
		mIsSpeaking = false;
		if (mTts != null) {
			mUserAction = ACTION_STOP;
			mTts.stop();
		}
	}

	public boolean isTTSSpeaking() {
		// From Honeycomb on the engine itself is asked; before that the mIsSpeaking flag stands
		// in.
		return mTts == null ? false : (AndroidUtils.isHoneycomb() ? mTts.isSpeaking() : mIsSpeaking);
	}

	/**
	 * Paragraph breaks come from "</p>" and blank lines, which become "#p#" markers; tags are
	 * stripped and numeric character references removed before splitting on "#p#". Sentences end
	 * at ". " not preceded by a digit, at "! ", "? " or "| ", and at " - ", and the separators are
	 * dropped: "Pi is 3. Then. Go! Ok" gives "Pi is 3. Then", "Go" and "Ok".
	 */
	private void prepareText(String text) {
		mItems.clear();
		mParagraphs.clear();
		String[] paragraphs = TextUtils.split(HtmlUtils
				.stripTags(parseInstapaperMobilizer(text)
						.replaceAll("</p>", "#p#").replace("\n\n", "#p#"),
						true).replaceAll("&#\\d+;", ""), "#p#");
		for (String p : paragraphs) {
			// Blank paragraphs and sentences are dropped, keeping mParagraphs and mItems
			// index-aligned.
			if (!TextUtils.isEmpty(p.trim())) {
				ArrayList<String> sentences = new ArrayList<String>();
				String[] split = TextUtils.split(p, "(?<!\\d)[.] |[!|?] | - ");
				for (String tok : split) {
					if (!TextUtils.isEmpty(tok.trim())) {
						sentences.add(tok);
					}
				}
				mParagraphs.add(sentences);
				mItems.add(p.trim());
			}
		}
	}

	/**
	 * Stores "pages-page-paragraphCount-paragraph-sentence"; a 5-page PDF at page 2 with 12
	 * paragraphs, at paragraph 4, sentence 1 gives "5-2-12-4-1". After an item is read to its end
	 * (-1/-1) the string stays empty, which clears the progress.
	 */
	private void saveProgress() {

		// Only items stored with an id keep a progress
		if (mCurrentId <= 0) {
			return;
		}

		StringBuilder builder = new StringBuilder();

		if (mCurrParagraph > -1 && mCurrSentence > -1) {
			// total number of pages and the current page
			builder.append(mNumberOfPages).append("-").append(mCurrPage)
					.append("-");
			// total paragraphs, current paragraph and current sentence
			builder.append(mParagraphs.size()).append("-")
					.append(mCurrParagraph).append("-").append(mCurrSentence);
		}

		ContentValues values = new ContentValues();
		values.put(Item._PROGRESS, builder.toString());

		Item.updateItem(this.getApplicationContext(), mCurrentId, values);
	}

	/**
	 * Reads fields 0, 1, 3 and 4; the paragraph count in field 2 is not restored. A shorter string
	 * such as "5-2" sets the fields it reaches before the exception and leaves the rest as reset.
	 */
	private void initProgress(String progress) {
		if (!TextUtils.isEmpty(progress)) {
			try {
				String[] v = progress.split("-");
				mNumberOfPages = Integer.valueOf(v[0]);
				mCurrPage = Integer.valueOf(v[1]);
				mCurrParagraph = Integer.valueOf(v[3]);
				mCurrSentence = Integer.valueOf(v[4]);
			} catch (Exception e) {
				// Failed to parse saved progress
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * pause the speech when an incoming call rings
			 */
			final String data = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// Only the ringing state pauses; other phone states leave speech untouched.
			if (data.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				pauseTTS();
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Calls from bound clients. The step methods only store a code and stop the engine, leaving
	 * the step itself to the completion listener.
	 */
	private final TSInterface.Stub mBinder = new TSInterface.Stub() {

		// //////////////////////////////////
		// Remote Service
		// //////////////////////////////////

		@Override
		public void init() throws RemoteException {
			// Replays language, text and position to a newly bound client, but only once the first
			// item has loaded.
			if (mIsInit) {
				notifiyInitLanguage();
				notifiyInitItem();
				notifiyStatusChanged();
			}
		}

		@Override
		public void playItem(int which) throws RemoteException {
			// called when the user taps an item of the playlist; what is still spoken of the old
			// item must not count while the new one loads
			stopTTS();
			mCurrentPosition = which;
			// which must be a valid playlist index, otherwise LinkedList.get throws.
			TTSPlayListItem pl = mPlayList.get(which);
			initItem(pl);
		}

		@Override
		public void playPause() throws RemoteException {
			// Pausing also saves progress; resuming plays again from the current paragraph and
			// sentence.
			if (mTts != null) {
				if (isTTSSpeaking()) {
					pauseTTS();
					saveProgress();
				} else {
					play(mCurrParagraph, mCurrSentence);
				}
			}
		}

		@Override
		public void nextSentence() throws RemoteException {
			if (mTts != null) {
				mUserAction = ACTION_NEXT_SENTENCE;
				mTts.stop();
			}
		}

		@Override
		public void prevSentence() throws RemoteException {
			if (mTts != null) {
				mUserAction = ACTION_PREVIOUS_SENTENCE;
				mTts.stop();
			}
		}

		@Override
		public void playParagraph(int which) throws RemoteException {
			// Tapping a page marker loads that page instead of playing the marker paragraph.
			boolean nextPage = playNextPage(which);
			if (!nextPage) {
				play(which, 0);
			}
		}

		@Override
		public void nextParagraph() throws RemoteException {
			if (mTts != null) {
				mUserAction = ACTION_NEXT_PARAGRAPH;
				mTts.stop();
			}
		}

		@Override
		public void prevParagraph() throws RemoteException {
			if (mTts != null) {
				mUserAction = ACTION_PREVIOUS_PARAGRAPH;
				mTts.stop();
			}
		}

		@Override
		public void nextItem() throws RemoteException {
			playNextItem(true);
		}

		@Override
		public void prevItem() throws RemoteException {
			playPrevItem();
		}

		@Override
		public void stop() throws RemoteException {
			// Save progress
			mIsStop = true;
			// stopSelf does not destroy the service within this call, so the progress save that
			// follows still runs.
			stopSelf();
			saveProgress();
		}

		@Override
		public void changeLanguage(String lang) throws RemoteException {
			// play() flushes what is spoken, so no stop comes before it.
			mCurrentLocale = LocaleUtils.getLocaleFromString(lang);
			if (mTts != null) {
				mTts.setLanguage(mCurrentLocale);
			}

			// The current item restarts from its beginning in the new language.
			play(0, 0);
		}

		// //////////////////////////////////////////
		// Playlist
		// //////////////////////////////////////////

		@Override
		public boolean isSpeaking() throws RemoteException {
			return isTTSSpeaking();
		}

		@Override
		public List<String> getPlayList() throws RemoteException {
			// Ids in playlist order, as strings.
			List<String> toReturn = new ArrayList<String>();
			for (TTSPlayListItem item : mPlayList) {
				toReturn.add(String.valueOf(item.itemId));
			}
			return toReturn;
		}

		@Override
		public long getCurrentId() throws RemoteException {
			return mCurrentId;
		}

		@Override
		public void drop(int from, int to) throws RemoteException {
			// The moved item ends at index to, as in the dialog's list. When it moves forward, the
			// entries after from up to to shift back by one: with from=1, to=4 and current=3 or 4,
			// current becomes 2 or 3. The current item itself becomes to.
			TTSPlayListItem item = mPlayList.get(from);
			// remove(Object) removes the first entry whose id equals the moved item's id.
			mPlayList.remove(item);
			mPlayList.add(to, item);
			if (from < to) {
				if (mCurrentPosition == from) {
					mCurrentPosition = to;
				} else if (mCurrentPosition > from && mCurrentPosition <= to) {
					mCurrentPosition--;
				}
			} else if (from > to) {
				if (mCurrentPosition == from) {
					mCurrentPosition = to;
				} else if (mCurrentPosition >= to && mCurrentPosition < from) {
					mCurrentPosition++;
				}
			}
		}

		@Override
		public void remove(int which) throws RemoteException {
			// Later entries shift back by one; removing the current entry leaves the position on
			// the entry that followed it.
			mPlayList.remove(which);
			if (mCurrentPosition > which) {
				--mCurrentPosition;
			}
		}

		@Override
		public boolean shouldStop() throws RemoteException {
			// True once initialized when there is no engine, or when nothing is spoken and the
			// playlist is empty or on its last item.
			return mIsInit
					&& (mTts == null || (!isTTSSpeaking() && (mPlayList.size() == 0 || mCurrentPosition >= mPlayList.size() - 1)));
		}
	};

	@Override
	public void onDestroy() {
		// Undoes the registration from onCreate, then shuts the engine down and clears the static
		// fields so a new service instance builds a fresh engine.
		unregisterReceiver(mReceiver);

		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mTts = null;
		}
		mInstance = null;
		super.onDestroy();
	}

}
