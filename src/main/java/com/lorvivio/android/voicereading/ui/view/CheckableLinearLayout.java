/*
 * A LinearLayout that implements Checkable, so a ListView in a choice mode can check its rows; the
 * checked flag is added to the drawable state so that selectors can draw it.
 */
package com.lorvivio.android.voicereading.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row that a ListView in a choice mode can check; its drawables get the checked state.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// An unchanged value skips the drawable refresh.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot, which mergeDrawableStates fills with state_checked when the row
		// is checked.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}
}
