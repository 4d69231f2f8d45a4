/*
 * The player screen. Events from TTSService arrive only as local broadcasts (voices, title,
 * paragraphs, the paragraph being read, speaking or not, stop) and update the views; controls go
 * the other way as calls on the TSInterface binder. A new item with no running service first asks
 * the engine to check its voice data, and onActivityResult then starts the service with the voices
 * and binds to it; in every other case the screen binds at once and shows what the service
 * reports. onDestroy unregisters, lets the service decide whether to stop, and unbinds.
 */
package com.lorvivio.android.voicereading.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.Prefs;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.service.TSInterface;
import com.lorvivio.android.voicereading.service.TTSService;
import com.lorvivio.android.voicereading.util.LocaleUtils;

import greendroid.widget.ActionItemChoices;
import greendroid.widget.QuickActionMenu;

import java.util.ArrayList;

/**
 * The player: it starts TTSService for an item once the engine has reported its voices, shows the
 * paragraphs with the one being read marked, and passes the controls on to the service's binder.
 */
public class TTSActivity extends AbstractActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		TTSPlayListDialog.ReadyListener {
	/**
	 * Log tag for binder call failures.
	 */
	public static final String TAG = "TTSActivity";

	/**
	 * Each id gets this activity as its click listener in onCreate, and onClick has a case for
	 * every one.
	 */
	private static final int[] CONTROLS = { R.id.prev_item, R.id.prev_paragraph, R.id.prev_sentence, R.id.next_sentence,
			R.id.next_paragraph, R.id.next_item, R.id.play_pause, R.id.stop, R.id.language, R.id.playlist };

	/**
	 * Null until onServiceConnected and after a disconnect; onClick and onItemClick return early
	 * while it is null.
	 */
	private TSInterface mService;
	/**
	 * True only when bindService succeeded; onDestroy unbinds only then.
	 */
	private boolean mBound = false;
	/**
	 * 0 when the intent has no itemId, and then the screen only binds.
	 */
	private long mItemId;
	private String mTitle;
	private TextView mTitleView;
	private ListView mParagraphList;
	private Button mPlayPause;
	/**
	 * The adapter holds this list, so it is cleared and refilled in place, never replaced.
	 */
	private final ArrayList<String> mParagraphs = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	/**
	 * -1 marks no paragraph; getView compares each position with it.
	 */
	private int mCurrParagraph = -1;
	/**
	 * Replaced on each ACTION_INIT_LANGUAGE; while empty, the language menu has no entries.
	 */
	private ArrayList<String> mLanguages = new ArrayList<String>();

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = TSInterface.Stub.asInterface(binder);
			try {
				// a service that already runs sends its languages, text and position again
				mService.init();
			} catch (RemoteException e) {
				AndroidUtils.onError(TAG, e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The platform calls this when the service's process goes away, not on unbindService.
			mService = null;
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TTSService.ACTION_INIT_LANGUAGE.equals(action)) {
				// A copy, so later changes by the sender do not reach this list.
				mLanguages = new ArrayList<String>(intent.getStringArrayListExtra(TTSService.EXTRA_TTS_AVAILABLE_VOICES));
			} else if (TTSService.ACTION_START_INIT.equals(action)) {
				mTitleView.setText(intent.getStringExtra(TTSService.EXTRA_TTS_TITLE));
			} else if (TTSService.ACTION_NEW_ITEM.equals(action)) {
				// A new item is starting: text and marker are cleared until ACTION_INIT_ITEM
				// brings the paragraphs.
				mParagraphs.clear();
				mCurrParagraph = -1;
				mAdapter.notifyDataSetChanged();
			} else if (TTSService.ACTION_INIT_ITEM.equals(action)) {
				// copied: the service keeps filling its own list
				mParagraphs.clear();
				mParagraphs.addAll(intent.getStringArrayListExtra(TTSService.EXTRA_TTS_TEXT_ARRAY));
				mTitleView.setText(intent.getStringExtra(TTSService.EXTRA_TTS_TITLE));
				mAdapter.notifyDataSetChanged();
			} else if (TTSService.ACTION_STATUS_CHANGED.equals(action)) {
				// With paragraph 3 reported, row 3 is highlighted and scrolled into view; a
				// missing extra gives -1, so nothing is marked or scrolled.
				mCurrParagraph = intent.getIntExtra(TTSService.EXTRA_TTS_CURR_PARAGRAPH, -1);
				showSpeaking(intent.getBooleanExtra(TTSService.EXTRA_TTS_IS_SPEAKING, false));
				mAdapter.notifyDataSetChanged();
				if (mCurrParagraph >= 0) mParagraphList.setSelection(mCurrParagraph);
			} else if (TTSService.ACTION_STOP_SERVICE.equals(action)) {
				// The service stopping also closes the player.
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.tts);

		mTitleView = (TextView) findViewById(R.id.tts_title);
		mPlayPause = (Button) findViewById(R.id.play_pause);
		for (int id : CONTROLS) {
			findViewById(id).setOnClickListener(this);
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mParagraphs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Rows are recycled, so both branches set the background; otherwise a reused row
				// would keep an old highlight.
				v.setBackgroundResource(position == mCurrParagraph ? R.color.highlight : android.R.color.transparent);
				return v;
			}
		};
		mParagraphList = (ListView) findViewById(R.id.paragraphs);
		mParagraphList.setAdapter(mAdapter);
		mParagraphList.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TTSService.ACTION_INIT_LANGUAGE);
		filter.addAction(TTSService.ACTION_START_INIT);
		filter.addAction(TTSService.ACTION_NEW_ITEM);
		filter.addAction(TTSService.ACTION_INIT_ITEM);
		filter.addAction(TTSService.ACTION_STATUS_CHANGED);
		filter.addAction(TTSService.ACTION_STOP_SERVICE);
		// Registered before starting or binding, so the replies to init() in onServiceConnected
		// are not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

		mItemId = getIntent().getLongExtra("itemId", 0);
		mTitle = getIntent().getStringExtra("title");
		mTitleView.setText(mTitle);

		if (mItemId > 0 && !TTSService.hasInstance()) {
			// the voices first; onActivityResult starts the service with them
			startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TTSService.TTS_DATA_CHECK_CODE);
		} else {
			bind();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored.
		if (requestCode != TTSService.TTS_DATA_CHECK_CODE) return;
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			// startService creates the service, which the bind with flags 0 that follows would not
			// do on its own.
			Intent intent = new Intent(this, TTSService.class);
			intent.setAction(TTSService.ACTION_INIT_TTS);
			intent.putExtra("itemId", mItemId);
			intent.putStringArrayListExtra(TTSService.EXTRA_TTS_AVAILABLE_VOICES,
					data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
			intent.putExtra(TTSService.EXTRA_TTS_TITLE, mTitle);
			startService(intent);
			bind();
		} else {
			// Without voice data the user is sent to install it and this screen closes.
			startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
			finish();
		}
	}

	private void bind() {
		// Flags 0 leave out BIND_AUTO_CREATE, so this connects only to a service that runs or is
		// being started.
		mBound = bindService(new Intent(this, TTSService.class), mConnection, 0);
	}

	private void showSpeaking(boolean speaking) {
		// The label names the next action: Pause while speaking, Play otherwise.
		mPlayPause.setText(speaking ? R.string.tts_pause : R.string.tts_play);
	}

	@Override
	public void onClick(View v) {
		if (mService == null) return;
		try {
			switch (v.getId()) {
			case R.id.play_pause:
				mService.playPause();
				// Reads the new state back at once rather than waiting for the status broadcast.
				showSpeaking(mService.isSpeaking());
				break;
			case R.id.prev_sentence:
				mService.prevSentence();
				break;
			case R.id.next_sentence:
				mService.nextSentence();
				break;
			case R.id.prev_paragraph:
				mService.prevParagraph();
				break;
			case R.id.next_paragraph:
				mService.nextParagraph();
				break;
			case R.id.prev_item:
				mService.prevItem();
				break;
			case R.id.next_item:
				mService.nextItem();
				break;
			case R.id.stop:
				// Stops the service and closes; onDestroy then unbinds.
				mService.stop();
				finish();
				break;
			case R.id.language:
				showLanguages(v);
				break;
			case R.id.playlist:
				// The dialog gets a copy of the queue and the current id, and reports changes
				// through drop, play, playPause and remove below.
				new TTSPlayListDialog(this, new ArrayList<String>(mService.getPlayList()), mService.getCurrentId(), this).show();
				break;
			}
		} catch (RemoteException e) {
			AndroidUtils.onError(TAG, e);
		}
	}

	/**
	 * The voices the service found, the one kept in Prefs checked; a choice is kept there too.
	 */
	private void showLanguages(View anchor) {
		String current = Prefs.getTTSDefaultLocale(this);
		String[] names = new String[mLanguages.size()];
		// Stays -1 when the stored locale is not among the found voices.
		int checked = -1;
		for (int i = 0; i < names.length; i++) {
			// Menu positions match the indexes of mLanguages, which onItemClick relies on.
			names[i] = new LocaleUtils.TTSLocale(LocaleUtils.getLocaleFromString(mLanguages.get(i))).toString();
			// Compared without case.
			if (mLanguages.get(i).equalsIgnoreCase(current)) checked = i;
		}
		final QuickActionMenu menu = new QuickActionMenu(this);
		menu.setTheme(AppHelper.isDarkTheme() ? 2 : 1);
		menu.addQuickAction(new ActionItemChoices(names, new ActionItemChoices.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				String language = mLanguages.get(position);
				// Stored before the binder call, so the choice is kept even if that call fails.
				Prefs.setTTSDefaultLocale(TTSActivity.this, language);
				try {
					mService.changeLanguage(language);
				} catch (RemoteException e) {
					AndroidUtils.onError(TAG, e);
				}
				menu.dismiss();
			}
		}, checked));
		menu.show(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mService == null) return;
		try {
			// A row's position is the paragraph index, as the rows are the service's paragraphs in
			// order.
			mService.playParagraph(position);
		} catch (RemoteException e) {
			AndroidUtils.onError(TAG, e);
		}
	}

	// the play queue dialog

	@Override
	public void drop(int from, int to) {
		try {
			// from and to are queue positions as the dialog reports them.
			mService.drop(from, to);
		} catch (RemoteException e) {
			AndroidUtils.onError(TAG, e);
		}
	}

	@Override
	public void play(int position) {
		try {
			mService.playItem(position);
		} catch (RemoteException e) {
			AndroidUtils.onError(TAG, e);
		}
	}

	@Override
	public void playPause() {
		try {
			mService.playPause();
		} catch (RemoteException e) {
			AndroidUtils.onError(TAG, e);
		}
	}

	@Override
	public void remove(int position) {
		try {
			mService.remove(position);
		} catch (RemoteException e) {
			AndroidUtils.onError(TAG, e);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no broadcast reaches views that are being torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		if (mBound) {
			try {
				// The service decides through shouldStop whether leaving the screen ends playback;
				// with no connection this is skipped.
				if (mService != null && mService.shouldStop()) mService.stop();
			} catch (RemoteException e) {
				AndroidUtils.onError(TAG, e);
			}
			// Unbinds even if the calls above failed.
			unbindService(mConnection);
		}
		super.onDestroy();
	}
}
