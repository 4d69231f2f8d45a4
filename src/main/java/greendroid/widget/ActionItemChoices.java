package greendroid.widget;

import android.view.View;

public class ActionItemChoices extends ActionItem {
	
	public interface OnItemClickListener {

		/**
		 * Called when one of the choices is clicked.
		 * 
		 * @param view
		 *            the clicked view
		 * @param position
		 *            the position of the clicked choice
		 */
		public void onItemClick(View view, int position);
	}
	
	private String[] mItems = null;
	/**
	 * -1 means no choice is checked.
	 */
	public int mCheckedPosition = -1;
	private OnItemClickListener mClickListener = null;
	
	public ActionItemChoices(String[] items, OnItemClickListener listener, int checkedPosition) {
		// Id 0 with no title or drawable. Only the items array describes this entry.
		super(0);
		
		mItems = items;
		mClickListener = listener;
		mCheckedPosition = checkedPosition;
	}

	public String[] getItems() {
		return mItems;
	}

	public OnItemClickListener getClickListener() {
		return mClickListener;
	}

}
