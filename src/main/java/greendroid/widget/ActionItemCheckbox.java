package greendroid.widget;

import android.view.View;
import android.widget.CheckBox;

public class ActionItemCheckbox extends ActionItem {
	
	public interface OnCheckedListener {

		/**
		 * Called when the checkbox of this action item changes its state.
		 * 
		 * @param view
		 *            the checkbox view
		 * @param checked
		 *            the new checked state
		 */
		public void onChecked(View view, boolean checked);
	}
	
	private boolean mChecked = false;
	private OnCheckedListener mCheckedChangeListener = null;
	
	public ActionItemCheckbox(CharSequence title, OnCheckedListener listener, boolean checked) {
		// Every checkbox item has id 0, so listeners must tell them apart by position.
		super(0, title);
		
		mChecked = checked;
		mCheckedChangeListener = listener;
	}
	
	public void setChecked(boolean checked) {
		mChecked = checked;
		// mView is set when the item is populated into a list. Before that, or if the view was
		// collected or is not a CheckBox, only the stored state changes.
		View view = mView == null ? null : mView.get();
		if (view instanceof CheckBox) {
			CheckBox checkbox = ((CheckBox) view);
			checkbox.setChecked(checked);
		}
		
		
	}
	
	public boolean isChecked() {
		return mChecked;
	}

	public OnCheckedListener getCheckedListener() {
		return mCheckedChangeListener;
	}
}
