/*
 * Shows a playlist of item ids, held as strings, in a dialog and passes each user action to a
 * ReadyListener while editing the list in place. The list passed to the constructor is handed
 * straight to the adapter, so rows, drags and removals all work on that same list by position.
 * onCreate registers a local receiver for TTSService.ACTION_NEW_ITEM and onStop unregisters it, so
 * while the dialog is running the play icon follows the id the service reports.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;
import com.lorvivio.android.voicereading.service.TTSService;
import com.lorvivio.android.widget.TouchListView;

import java.util.ArrayList;

public class TTSPlayListDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ReadyListener readyListener;
    private ItemsAdapter mAdapter;
    private ArrayList<String> mItems;
    private TouchListView mListView;
    /**
     * Id of the row drawn with the play icon, set by the constructor, a broadcast or a row click.
     */
    private long mCurrId = 0;

    public TTSPlayListDialog(Context context, ArrayList<String> items, long currId, ReadyListener readyListener) {
        super(context);
        mItems = items;
        mCurrId = currId;
        this.readyListener = readyListener;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.tts_play_list);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TTSService.ACTION_NEW_ITEM);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);

        setContentView(R.layout.tts_playlist_dialog);

        mListView = (TouchListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);

        mAdapter = new ItemsAdapter(getContext());
        mListView.setAdapter(mAdapter);

        findViewById(R.id.ok_button).setOnClickListener(this);
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(TTSService.ACTION_NEW_ITEM)) {
                // The new current id comes from the "itemId" extra, or 0 when the extra is
                // missing.
                mCurrId = intent.getLongExtra("itemId", 0);
                refresh();
            }
        }
    };


    /**
     * Rebinds every row, so the play icon moves to the row whose id now equals mCurrId.
     */
    private void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = view.getTag();
        if (obj instanceof Long) {
            long itemId = (Long) obj;

            // Clicking the row that is already current toggles playback instead of restarting it.
            // Any other row is started by position and marked current at once, without waiting for
            // the service broadcast.
            if (mCurrId == itemId) readyListener.playPause();
            else {
                readyListener.play(position);
                mCurrId = itemId;
                refresh();
            }
        }
    }

    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The insert index counts positions after the removal. For example, moving from 0 to 2
            // in [a,b,c] removes a to give [b,c], then inserts it to give [b,c,a].
            String item = mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.insert(item, to);
            readyListener.drop(from, to);
        }
    };

    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // Reached by the list's own remove gesture. The delete button in each row takes a
            // separate path in getView that edits mItems directly.
            mAdapter.remove(mAdapter.getItem(which));
            readyListener.remove(which);
        }
    };

    @Override
    public void onClick(View v) {
        // Only the OK button is given this listener, so a click here dismisses the dialog.
        switch (v.getId()) {
            case R.id.ok_button:
                dismiss();
                break;
        }
    }


    @Override
    public void onStop() {
        // Undoes the registration made in onCreate, so broadcasts no longer refresh rows after the
        // dialog stops.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    private class ItemsAdapter extends ArrayAdapter<String> {

        private ItemsAdapter(Context c) {
            // Backed by mItems, so edits made through the adapter and direct edits to mItems
            // change the same data.
            super(c, R.layout.tts_playlist_row, mItems);
        }

        public View getView(final int position, View v, ViewGroup parent) {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.tts_playlist_row, null);
            }
            String strId = mItems.get(position);
            // Each entry must parse as a long, or Long.parseLong throws NumberFormatException.
            long itemId = Long.parseLong(strId);
            // Ids of zero or less, or ids with no stored item, get an empty title; the rest of the
            // row is bound as for any other, so a recycled view keeps nothing of the previous row.
            Item item = itemId <= 0 ? null : Item.getItemById(getContext(), itemId, true);
            ((TextView) v.findViewById(R.id.title)).setText(item == null ? "" : item.getTitle());

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            // Both branches set an icon, so a recycled view never keeps a stale play icon.
            if (itemId == mCurrId) icon.setImageResource(R.drawable.ic_media_play);
            else icon.setImageResource(R.drawable.ic_playlist);

            // A fresh listener is set on each bind and captures this row's position. After a
            // removal, refresh rebinds the rows so the remaining buttons capture the shifted
            // positions.
            v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mItems.remove(position);
                    readyListener.remove(position);
                    refresh();
                }

            });

            // The id tag is what onItemClick reads.
            v.setTag(Long.valueOf(itemId));
            return v;
        }
    }

    /**
     * Callbacks through which the owner applies the dialog's edits to playback. Positions are
     * indexes into the constructor's list as it stands after earlier edits.
     */
    public interface ReadyListener {
        /**
         * 条目顺序改变
         */
        void drop(int from, int to);

        /**
         * 播放一个主动选择的条目
         */
        void play(int position);

        /**
         * 播放或暂停当前条目
         */
        void playPause();

        /**
         * 删除一个条目
         */
        void remove(int position);
    }

}
