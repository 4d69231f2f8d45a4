/*
 * Lists the labels from R.array.tts_labels and, when one is picked, sends the item id and URL from
 * the launch extras to TTSService with the matching action, then closes itself.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.service.TTSService;

public class AppendItemActivity extends AbstractListActivity
{
	private ArrayAdapter<String> mAdapter;
	protected ProgressDialog mBusy;
	private String[] mArray = new String[0];
	private long mItemId = 0;
	private String mUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// Without extras the defaults stay, so item id 0 and a null URL are passed on to the
			// service.
			mItemId = extra.getLong("itemId");
			mUrl = extra.getString("url");
		}

		setTitle(R.string.tts_new_item);
		// set the main application view, consisting of a single list view
		setContentView(R.layout.append_item);

		// get list of all items
		mArray = getResources().getStringArray(R.array.tts_labels);

		// assign list values to the adapter and assign the adapter to the list
		// view
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mArray);
		setListAdapter(mAdapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		// Positions follow the order of the string array: 0 appends, 1 plays now, 2 plays next;
		// any other position only finishes the activity.
		switch (position) {
		case 0:
			AppHelper.startTTS(this, TTSService.ACTION_APPEND, mItemId, mUrl, null);
			break;

		case 1:
			AppHelper.startTTS(this, TTSService.ACTION_PlAY_NOW, mItemId, mUrl, null);
			break;
			
		case 2:
			AppHelper.startTTS(this, TTSService.ACTION_PlAY_NEXT, mItemId, mUrl, null);
			break;

		default:
			break;
		}
		
		finish();
	}

}
