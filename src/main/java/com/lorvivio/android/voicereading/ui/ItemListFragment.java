/*
 * Shows stored items as a multi-choice list fed by a CursorLoader built from the shared
 * AppHelper.itemFilter; refresh() restarts it under loader id 3. Refreshes come from the host
 * activity, from onActivityCreated and from a local ACTION_REFRESH_ITEM_LIST broadcast, whose
 * receiver is registered in onCreate and unregistered in onDestroy. ItemsAdapter binds each row
 * through an ItemViewHolder, building a summary, a reading-progress label and a day separator. It
 * tags the star and read buttons with the cursor position so onClick can map a tap back to an
 * item. Tapping a row opens the TTS dialog, and the context menu offers deletion.
 */
package com.lorvivio.android.voicereading.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;
import com.lorvivio.android.voicereading.provider.ItemManager;
import com.lorvivio.android.voicereading.provider.ItemProvider;
import com.lorvivio.android.voicereading.ui.view.CheckableLinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ItemListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private TextView emptyMessage;
	private ProgressBar loadingBar;

	private ItemsAdapter mAdapter;
	protected ProgressDialog mBusy;

	/**
	 * List position to restore after the next load. The value -1 means none, and it is reset to -1
	 * once applied.
	 */
	private int mCurrPosition = -1;

	/**
	 * Read only when ItemsAdapter is constructed in onActivityCreated, so it must be set before
	 * then to take effect. When true, the summary limit doubles from 200 to 400 characters.
	 */
	public boolean isHoneyCombTablet = false;
	public long mSavedFirstId = -1;
	public long mSavedCount = -1;

	public boolean mMarkAllAsRead = false;

	/**
	 * Reloads the list on the local refresh broadcast. The filter registered in onCreate admits
	 * only that action, so the equality check is a guard.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AppHelper.ACTION_REFRESH_ITEM_LIST)) {
				refresh();
			}
		}
	};

	/**
	 * When set, the next finished load jumps to the first row instead of restoring mCurrPosition,
	 * and the flag is then cleared.
	 */
	boolean scrollToTop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction(AppHelper.ACTION_REFRESH_ITEM_LIST);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.item_list_fragment, container, false);
		loadingBar = (ProgressBar) v.findViewById(R.id.loading);
		emptyMessage = (TextView) v.findViewById(R.id.empty_message);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getListView());

		mAdapter = new ItemsAdapter(getActivity(), null);

		setListAdapter(mAdapter);

		// Multiple choice mode is what lets bindView mirror each row's checked state from the
		// ListView.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		refresh();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object tag = v.getTag();
		if (tag instanceof ItemViewHolder) {
			long itemId = ((ItemViewHolder) tag).itemId;
			// itemId stays 0 until the row has been bound, so clicks on such a row are ignored.
			if (itemId > 0) {
				AppHelper.showTTSDialog(getActivity(), itemId, null, null);
			}
		}
	}

	public void refresh() {
		// restartLoader discards any running query and builds a new one from the current filter,
		// so filter changes take effect.
		getLoaderManager().restartLoader(3, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns no loader while the fragment is detached from its activity.
		if (getActivity() == null) {
			return null;
		}
		Context c = getActivity().getApplicationContext();
		return Item.getItemLoader(c, AppHelper.itemFilter);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
		if (getActivity() == null || csr == null) {
			return;
		}
                
		int count = csr.getCount();
		// a full page was loaded, so more items may follow
		if (count > 0 && count >= (AppHelper.itemFilter.page + 1) * ItemProvider.LIMIT_ITEM_LIST) {
			mAdapter.restartAppending();
		}

		// swapCursor leaves the previous cursor open, because the loader owns and closes it.
		mAdapter.swapCursor(csr);
		loadingBar.setVisibility(View.GONE);
		// The empty text depends on the filter: 1 means unread, 2 means starred, and any other
		// value means all items.
		if (count == 0) {
			if (AppHelper.itemFilter.view == 1) {
				emptyMessage.setText(getText(R.string.msg_no_item_unread));
			} else if (AppHelper.itemFilter.view == 2) {
				emptyMessage.setText(getText(R.string.msg_no_item_starred));
			} else {
				emptyMessage.setText(getText(R.string.msg_no_item));
			}
		}
		if (scrollToTop) { 
			getListView().setSelection(0); 
			scrollToTop = false;
		} else if (mCurrPosition > -1) {
			getListView().setSelection(mCurrPosition);
	        mCurrPosition = -1; 
	    }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor before the loader closes it, so the list stops reading from it.
		mAdapter.swapCursor(null);
	}

	// progress format: pages-currPage-paragraphs-currParagraph
	private int getProgress(String progress) {
		// With more than one page, the percent is currPage of pages; otherwise it is currParagraph
		// of paragraphs, using integer division. For example, "5-2-10-3" gives 2*100/5 = 40 and
		// "1-0-8-6" gives 6*100/8 = 75. Empty, non-numeric or too-short input, or a zero paragraph
		// count, throws inside the try and yields 0.
		int percent = 0;
		boolean empty = TextUtils.isEmpty(progress);
		try {
			if (!empty) {
				String[] parts = progress.split("-");
				int pages = Integer.valueOf(parts[0]);
				if (pages > 1) {
					int currPage = Integer.valueOf(parts[1]);
					percent = (currPage * 100) / pages;
				} else {
					int paragraphs = Integer.valueOf(parts[2]);
					int currParagraph = Integer.valueOf(parts[3]);
					percent = (currParagraph * 100) / paragraphs;
				}				
			}
		} catch (Exception ex) {
			
		}
		return percent;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is the only entry, and onContextItemSelected matches that id to delete.
		menu.add(0, 1, 0, getText(R.string.menu_remove));
	}

	@Override
	public boolean onContextItemSelected(MenuItem mItem) {
		if (getActivity() == null) {
			return false;
		}
		Context c = getActivity().getApplicationContext();
		boolean handled = false;
		long itemId = 0;

		try {
			// With a cursor adapter, the menu info's id is the row's _id. If the menu info is
			// missing or of another type, the id stays 0 and nothing is handled.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) mItem.getMenuInfo();
			itemId = info.id;
		} catch (Exception ex) {

		}

		if (itemId != 0) {
			switch (mItem.getItemId()) {
			case 1:
				ItemManager.deleteItem(c, itemId);
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(mItem);
			}
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the cursor position set in bindView, not the item id.
		Integer posistion = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.left_action: {
			// The left button toggles starred (action 2); the right button toggles read (action
			// 1).
			doQuickAction(posistion, 2, v);
			break;
		}
		case R.id.right_action: {
			doQuickAction(posistion, 1, v);
			break;
		}
		}
	}

	/**
	 * Looks up the item behind the tapped row by its id, writes the opposite of the button's
	 * selected state, then flips the selection to match. For example, tapping a selected read
	 * button marks the item unread. Nothing happens if the fragment is detached or the item is not
	 * found.
	 */
	public void doQuickAction(int position, int action, View v) {
		if (getActivity() == null) {
			return;
		}
		Context c = getActivity().getApplicationContext();
		long itemId = mAdapter.getItemId(position);
		Item item = Item.getItemById(c, itemId, true);
		if (item != null) {
			switch (action) {
			case 1:
				if (v.isSelected()) {
					item.updateReadStatus(getActivity(), false);
				} else {
					item.updateReadStatus(getActivity(), true);
				}
				v.setSelected(!v.isSelected());
				break;
			case 2:
				if (v.isSelected()) {
					item.updateStarredStatus(getActivity(), false);
				} else {
					item.updateStarredStatus(getActivity(), true);
				}
				v.setSelected(!v.isSelected());
				break;
			}
		}
	}

	/**
	 * Sets the theme's icon for action 1 (read) or 2 (star) and selects it from the item's current
	 * flag. Any other action value leaves the view untouched.
	 */
	public void initQuickActionImage(Item item, int action, ImageView v) {
		switch (action) {
		case 1:
			v.setImageResource(AppHelper.isDarkTheme() ? R.drawable.btn_read_selector_dark : R.drawable.btn_read_selector);
			v.setSelected(item.read);
			break;
		case 2:
			v.setImageResource(AppHelper.isDarkTheme() ? R.drawable.btn_star_selector_dark : R.drawable.btn_star_selector);
			v.setSelected(item.starred);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();  
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The filter's saveReadingTime is given outState first, and the bundle it returns is what
		// the superclass saves.
		super.onSaveInstanceState(AppHelper.itemFilter.saveReadingTime(outState));
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, while getActivity() still returns the host,
		// matching the registration in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
		refreshReceiver = null;
		super.onDestroy();
	}

	/**
	 * Cached child views of one row, stored as that row's tag. itemId is overwritten on every
	 * bind.
	 */
	private class ItemViewHolder {
		public CheckableLinearLayout row;
		public TextView separator;
		public TextView time;
		public TextView channel;
		public TextView summary;
		public ImageView iconCached;
		public ImageView leftAction;
		public ImageView rightAction;
		public long itemId = 0;
	}

	private class ItemsAdapter extends ResourceCursorAdapter {
		/**
		 * The pattern covers weekday, day, month and year, so two rows share a separator exactly
		 * when their formatted strings are equal.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE, dd. MMMMM yyyy");
		/**
		 * builder, spanBuilder and mItem are reused across bindView calls and reset or
		 * reinitialized at the start of each call, so every bind reuses the same objects and
		 * binding must stay on one thread.
		 */
		StringBuilder builder = new StringBuilder();
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
		int maxChars = 200;
		/**
		 * Set by restartAppending when a finished load filled the whole current page.
		 */
		AtomicBoolean keepOnAppending = new AtomicBoolean(false);
		private Item mItem = null;
		private String mBuffer = null;
		private String mSeparator = null;
		
		private ItemsAdapter(Context c, Cursor csr) {
			super(c, R.layout.item_list_row, csr, FLAG_REGISTER_CONTENT_OBSERVER);
			
			if (isHoneyCombTablet) {
				maxChars = 400;
			}
		}

		public void restartAppending() {
			keepOnAppending.set(true);
		}

		@Override
		public View newView(Context c, Cursor cursor, ViewGroup parent) {
			View view = super.newView(c, cursor, parent);

			ItemViewHolder holder = new ItemViewHolder();
			holder.row = (CheckableLinearLayout) view.findViewById(R.id.row);

			holder.separator = (TextView) view.findViewById(R.id.separator);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.channel = (TextView) view.findViewById(R.id.channel);
			holder.summary = (TextView) view.findViewById(R.id.summary);
			holder.iconCached = (ImageView) view.findViewById(R.id.icon_cached);
			holder.leftAction = (ImageView) view.findViewById(R.id.left_action);
			holder.leftAction.setOnClickListener(ItemListFragment.this);

			holder.rightAction = (ImageView) view.findViewById(R.id.right_action);
			holder.rightAction.setOnClickListener(ItemListFragment.this);

			view.setTag(holder);
			
			return view;
		}

		@Override
		public void bindView(View v, Context c, Cursor csr) {
			if (mItem == null) {
				mItem = new Item(csr);
			} else {
				mItem.init(csr);
			}

			ItemViewHolder holder = (ItemViewHolder) v.getTag();

			holder.itemId = mItem.id;
			// Both buttons get the theme's selector drawable and show the item's current flag.
			// Their tags carry the cursor position for onClick.
			holder.leftAction.setImageResource(AppHelper.isDarkTheme() ? R.drawable.btn_star_selector_dark : R.drawable.btn_star_selector);
			holder.leftAction.setSelected(mItem.starred);
			holder.leftAction.setTag(Integer.valueOf(csr.getPosition()));

			
			holder.rightAction.setImageResource(AppHelper.isDarkTheme() ? R.drawable.btn_read_selector_dark : R.drawable.btn_read_selector);
			holder.rightAction.setSelected(mItem.read);
			holder.rightAction.setTag(Integer.valueOf(csr.getPosition()));			

			holder.iconCached.setVisibility(mItem.cached ? View.VISIBLE : View.GONE);

			// The channel line is the reading progress followed by the link. For example, 40%
			// progress gives "40% " plus the link, while at 0% only the link is shown.
			holder.time.setText(Utils.formatTimeAgo(c, mItem.updatedTime));
			String channel = "";
			int progress = getProgress(mItem.progress);
			if (progress > 0) {
				channel = progress + "% ";
			}
			channel += !TextUtils.isEmpty(mItem.link) ? mItem.link : "";
			holder.channel.setText(channel);

			// Read rows are grey #888888 in both themes. Unread rows are light on the dark theme
			// and dark on the light theme.
			String color = null;
			if (AppHelper.isDarkTheme()) {
				if (mItem.read) {
					color = "#888888";
				} else {
					color = "#dddddd";
				}
			} else {
				if (mItem.read) {
					color = "#888888";
				} else {
					color = "#444444";
				}
			}
			
			builder.setLength(0);			
			spanBuilder.clear();
			
			if (!TextUtils.isEmpty(mItem.title)) {
				// The title is HTML-escaped before being wrapped in bold and font markup, so
				// characters in the title cannot add tags of their own.
				spanBuilder.append(Html.fromHtml(builder.append("<b><font color='").append(color).append("'>").append(TextUtils.htmlEncode(mItem.title)).append("</font></b>").toString()));
			}

			if (!TextUtils.isEmpty(mItem.content)) {
				// Content is first cut to 1500 characters to bound tag stripping. It is then cut
				// to maxChars and passed through stripWhitespaces. For example, 3000 characters
				// become 1500, and if 900 remain after stripping, 200 are shown on a phone.
				String content = mItem.content.length() > 1500 ? mItem.content.substring(0, 1500) : mItem.content;
				content = HtmlUtils.stripTags(content);
				if (content.length() > 0) {
					content = content.length() > maxChars ? content.substring(0, maxChars) : content;
					content = HtmlUtils.stripWhitespaces(content);
					// The " - " joiner is added only when a title is already in the summary.
					spanBuilder.append(spanBuilder.length() > 0 ? " - " : "").append(content);
				}
			}

			holder.summary.setText(spanBuilder);

			mSeparator = dateFormat.format(new Date(mItem.updatedTime));

			// show a date separator when the day differs from the previous row
			boolean needSeparator = false;
			int position = csr.getPosition();
			if (position == 0) {
				needSeparator = true;
			} else {
				// The cursor is moved to the previous row only to read its time, then moved back,
				// because the rest of this bind uses the current row. Rows at 23:50 and 00:10 on
				// consecutive days format differently and so get a separator.
				csr.moveToPosition(position - 1);
				mBuffer = dateFormat.format(new Date(csr.getLong(csr.getColumnIndex(Item._UPDATED_TIME))));
				if (mBuffer != null && !mBuffer.equals(mSeparator)) {
					needSeparator = true;
				}
				csr.moveToPosition(position);
			}
			if (needSeparator) {
				holder.separator.setText(mSeparator);
				holder.separator.setVisibility(View.VISIBLE);
			} else {
				holder.separator.setVisibility(View.GONE);
			}			

			// Row views are recycled, so the checked state is read from the ListView's choice
			// state on every bind instead of being kept in the view.
			holder.row.setChecked(getListView().isItemChecked(position));			

		}
	}
}
