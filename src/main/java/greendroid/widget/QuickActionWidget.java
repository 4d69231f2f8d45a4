package greendroid.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorvivio.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of {@link ActionItem}s shown beside an anchor view. Subclasses build the item views in
 * populateQuickActions and place the popup in onMeasureAndLayout through setWidgetSpecs.
 */
public abstract class QuickActionWidget extends PopupWindow {

	/**
	 * Told which action of the widget was clicked, by position and id.
	 */
	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position, int id);
	}

	private final Context mContext;
	private final List<ActionItem> mQuickActions = new ArrayList<ActionItem>();
	private OnQuickActionClickListener mOnQuickActionClickListener;

	/**
	 * Set when actions were added or cleared: the next show() builds the item views again.
	 */
	protected boolean mIsDirty = false;

	private boolean mDismissOnClick = true;
	private boolean mShowArrow = true;
	private int mTheme = 1;
	private final int mScreenWidth;
	private final int mScreenHeight;
	private final int mArrowOffsetY;

	private int mPopupX;
	private int mPopupY;
	private boolean mIsOnTop;

	public QuickActionWidget(Context context) {
		super(context);
		mContext = context;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		mArrowOffsetY = context.getResources().getDimensionPixelSize(R.dimen.gd_arrow_offset);

		// Wrap content so the popup takes the size of whatever the subclass puts in the content
		// view.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	public Context getContext() {
		return mContext;
	}

	public void setContentView(int layoutId) {
		setContentView(LayoutInflater.from(mContext).inflate(layoutId, null));
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * How far the popup reaches over its anchor, so that the arrow touches it.
	 */
	public int getArrowOffsetY() {
		return mArrowOffsetY;
	}

	public void setShowArrow(boolean showArrow) {
		mShowArrow = showArrow;
	}

	/**
	 * 1 is light, 2 is dark.
	 */
	public void setTheme(int theme) {
		mTheme = theme;
	}

	public int getTheme() {
		return mTheme;
	}

	public void setDismissOnClick(boolean dismissOnClick) {
		mDismissOnClick = dismissOnClick;
	}

	public boolean getDismissOnClick() {
		return mDismissOnClick;
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mOnQuickActionClickListener = listener;
	}

	public OnQuickActionClickListener getOnQuickActionClickListener() {
		return mOnQuickActionClickListener;
	}

	public void addQuickAction(ActionItem action) {
		// A null action is dropped and does not force the item views to be rebuilt.
		if (action != null) {
			mQuickActions.add(action);
			mIsDirty = true;
		}
	}

	public ActionItem getQuickAction(int position) {
		return mQuickActions.get(position);
	}

	public void clearAllQuickActions() {
		// Clearing an empty list does nothing: onClearQuickActions is not called and the next
		// show() does not rebuild.
		if (!mQuickActions.isEmpty()) {
			onClearQuickActions();
			mQuickActions.clear();
			mIsDirty = true;
		}
	}

	/**
	 * Builds the item views again when the actions changed, lets the subclass measure and place
	 * the popup against the anchor's place on screen, then shows it there.
	 */
	public void show(View anchor) {
		final View contentView = getContentView();
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called");
		}

		// The anchor's place is read again on every show, in screen coordinates, because the
		// anchor may have moved since the last one.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// Rebuild before measuring, so that onMeasureAndLayout sees the current item views.
		if (mIsDirty) {
			onClearQuickActions();
			populateQuickActions(mQuickActions);
			mIsDirty = false;
		}

		// The subclass must call setWidgetSpecs here. If it does not, the place from the previous
		// show is used, or 0,0 on the first.
		onMeasureAndLayout(anchorRect, contentView);
		// This must run after onMeasureAndLayout, since it reads mPopupX, mIsOnTop and the arrow's
		// measured width.
		showArrow(anchorRect);
		// With NO_GRAVITY, mPopupX and mPopupY are offsets from the top left of the screen.
		showAtLocation(anchor, Gravity.NO_GRAVITY, mPopupX, mPopupY);
	}

	/**
	 * The arrow on the side that faces the anchor points at the anchor's centre; the other is
	 * hidden. Layouts without arrows are left as they are.
	 */
	private void showArrow(Rect anchorRect) {
		View up = getContentView().findViewById(R.id.gdi_arrow_up);
		View down = getContentView().findViewById(R.id.gdi_arrow_down);
		// Both arrow views must be present, or neither is touched.
		if (up == null || down == null) return;
		// A popup placed above its anchor points down at it, so it uses the lower arrow.
		View shown = mIsOnTop ? down : up;
		// INVISIBLE rather than GONE, so the hidden arrow still takes its space. With mShowArrow
		// off, both arrows are hidden but the margin below is still set.
		up.setVisibility(mShowArrow && shown == up ? View.VISIBLE : View.INVISIBLE);
		down.setVisibility(mShowArrow && shown == down ? View.VISIBLE : View.INVISIBLE);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shown.getLayoutParams();
		// Centres the arrow under the anchor's centre. Example: anchor centre 200, popup x 150,
		// arrow 20 wide gives a margin of 40. It is clamped at 0 when the anchor's centre lies
		// left of the popup.
		params.leftMargin = Math.max(0, anchorRect.centerX() - mPopupX - shown.getMeasuredWidth() / 2);
		shown.setLayoutParams(params);
	}

	protected void setWidgetSpecs(int x, int y, boolean onTop) {
		mPopupX = x;
		mPopupY = y;
		mIsOnTop = onTop;
	}

	/**
	 * Called before the item views are built again; subclasses remove their old views.
	 */
	protected void onClearQuickActions() {
	}

	protected abstract void populateQuickActions(List<ActionItem> quickActions);

	protected abstract void onMeasureAndLayout(Rect anchorRect, View contentView);
}
