package greendroid.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvivio.android.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The Class QuickActionList creates a vertical list of {@link ActionItem}s.
 */
public class QuickActionList extends QuickActionWidget {

	/** The view which holds the quick actions. */
	private ViewGroup mQuickActionItems;

	/** The list of quick actions to display. */
	private List<ActionItem> mQuickActions;

	private ScrollView mScrollView;

	/** Internal click handler, which dismisses the quick action list and calls the user specified click handler. */
	private View.OnClickListener mClickHandlerInternal = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			OnQuickActionClickListener clickListener = getOnQuickActionClickListener();
			if (clickListener != null) {
				int quickActionSize = mQuickActions.size();
				for (int i = 0; i < quickActionSize; i++) {
					// Views are matched by identity against those stored in populateQuickActions.
					// If none matches, no callback fires, but the list can still be dismissed.
					if (v == mQuickActions.get(i).mView.get()) {
						clickListener.onQuickActionClicked(QuickActionList.this, i, mQuickActions.get(i).mId);
						break;
					}
				}
			}
			// Runs after the callback, and also when no listener is set.
			if (getDismissOnClick()) {
				dismiss();
			}
		}
	};

	/**
	 * Instantiates a new Quickaction ListView.
	 * 
	 * @param context
	 *            the context the quick action list is created in
	 */
	public QuickActionList(Context context) {
		super(context);

		setContentView(R.layout.gd_quick_action_list);

		View contentView = getContentView();
		mQuickActionItems = (ViewGroup) contentView.findViewById(R.id.gdi_quick_action_items);
		mScrollView = (ScrollView) contentView.findViewById(R.id.gdi_scroll);
	}

	/**
	 * Creates the quick action items and adds the respective views to the list.
	 */
	@Override
	protected void populateQuickActions(List<ActionItem> quickActions) {
		// Kept by reference; callback positions index into this list.
		mQuickActions = quickActions;

		final LayoutInflater inflater = LayoutInflater.from(getContext());

		for (final ActionItem action : quickActions) {
			// Not attached here, so the parent only supplies layout params. addView below does the
			// attaching.
			final View quickActionView = inflater.inflate(R.layout.gd_quick_action_list_item, mQuickActionItems, false);

			TextView title = (TextView) quickActionView.findViewById(R.id.title);
			title.setText(action.mTitle);
			ImageView icon = (ImageView) quickActionView.findViewById(R.id.icon);
			icon.setImageDrawable(action.mDrawable);

			quickActionView.setOnClickListener(mClickHandlerInternal);
			mQuickActionItems.addView(quickActionView);
			// A weak reference lets the item outlive its row view without keeping the view alive.
			action.mView = new WeakReference<View>(quickActionView);
		}
	}

	@Override
	protected void onClearQuickActions() {
		super.onClearQuickActions();
		// Without this, the next populate would append to the old rows.
		mQuickActionItems.removeAllViews();
	}

	/**
	 * Resets the background of the popup, calls the super class behavior and scrolls the list to the top.
	 * 
	 * @param anchor
	 *            the anchor
	 * @see QuickActionWidget#show(android.view.View)
	 */
	@Override
	public void show(View anchor) {
		// Replaces any background with a transparent one before the base class shows the popup.
		super.setBackgroundDrawable(new ColorDrawable(0x00000000));
		super.show(anchor);
		// Done after showing, so a reopened list starts at the top.
		mScrollView.scrollTo(0, 0);
	}

	/**
	 * Measures the popup view and computes its position and height.
	 * 
	 * @see QuickActionWidget#onMeasureAndLayout(android.graphics.Rect, android.view.View)
	 */
	@Override
	protected void onMeasureAndLayout(Rect anchorRect, View contentView) {
		// Temporally set the content view LayoutParams
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = contentView.getMeasuredWidth();
		int rootHeight = contentView.getMeasuredHeight();

		// set X
		int xPos = 0;
		// Shifted left so the right edge meets the screen edge. With screen 480, left 400 and
		// width 200: 400 - (600 - 480) = 280.
		if (anchorRect.left + rootWidth > getScreenWidth()) {
			xPos = anchorRect.left - (anchorRect.left + rootWidth - getScreenWidth());
		} else {
			xPos = anchorRect.centerX() - (rootWidth / 2);
		}

		// Arrow Y offset
		int arrowOffsetY = getArrowOffsetY();

		// show above the anchor if there is more room there
		boolean onTop = true;
		int dyTop = anchorRect.top;
		int dyBottom = getScreenHeight() - anchorRect.bottom;
		// A tie places the popup below the anchor.
		if (dyTop > dyBottom) {
			onTop = true;
		} else {
			onTop = false;
		}

		// set Y
		int yPos = 0;
		if (onTop) {
			// The arrow offset makes the popup overlap the anchor by that amount.
			yPos = anchorRect.top - rootHeight + arrowOffsetY;
		} else {
			yPos = anchorRect.bottom - arrowOffsetY;
		}

		// set Height
		int totalHeight = rootHeight;
		// This clamp only holds when neither overflow branch below replaces it.
		if (rootHeight > getScreenHeight()) {
			totalHeight = getScreenHeight();
		}

		int screenMargin = 40;
		if (onTop) {
			if (yPos < 0) {
				// With rootHeight 600, yPos -100, arrow offset 10: 600 - 100 - 40 - 10 = 450,
				// placed at y 40.
				totalHeight = rootHeight - Math.abs(yPos) - screenMargin - arrowOffsetY;
				yPos = screenMargin;
			}
		} else {
			if (yPos + rootHeight > getScreenHeight()) {
				// With screen 800 and yPos 500: 800 - 500 - 40 = 260.
				totalHeight = getScreenHeight() - yPos - screenMargin;
			}
		}
		setHeight(totalHeight);

		setWidgetSpecs(xPos, yPos, onTop);
	}

}
