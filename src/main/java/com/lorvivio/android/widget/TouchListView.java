package com.lorvivio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvivio.android.R;

/**
 * A ListView whose rows are dragged by their grabber view to a new place, told to the
 * DropListener, and removed as remove_mode says (a fling, or a slide to one side), told to the
 * RemoveListener. While a row is dragged its place stays empty and the row under the finger is
 * expanded_height tall to show where it lands.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	// values of the remove_mode attr
	private static final int REMOVE_NONE = -1;
	private static final int FLING = 0;
	private static final int SLIDE_RIGHT = 1;
	private static final int SLIDE_LEFT = 2;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private GestureDetector mGestureDetector;

	private final int mItemHeightNormal;
	private final int mItemHeightExpanded;
	private final int mGrabberId;
	private final int mDragndropBackgroundColor;
	private final int mRemoveMode;

	private Bitmap mDragBitmap;
	private int mSrcDragPos;
	private int mDragPos;
	private int mDragPointY;
	private int mStartX;
	private int mDragX;
	private int mDragY;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
		// 0 when the attr is missing; layoutRows then leaves every row at the height its layout
		// gave it.
		mItemHeightNormal = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		// Defaults to the normal height, so without the attr no row grows.
		mItemHeightExpanded = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, mItemHeightNormal);
		// Without a grabber id no view is found, the hit rectangle stays empty and no drag ever
		// starts.
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		// Transparent by default, so the floating image shows only what the row draws.
		mDragndropBackgroundColor = a.getColor(R.styleable.TouchListView_dragndrop_background, 0x00000000);
		mRemoveMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
		a.recycle();

		// The gesture detector exists only in fling mode.
		if (mRemoveMode == FLING) {
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// a fast sideways fling of the dragged row removes it
					if (mDragBitmap != null && Math.abs(velocityX) > 1000 && Math.abs(velocityX) > Math.abs(velocityY)) {
						stopDragging();
						// The removed row is the one that was picked up, not the one under the
						// finger.
						if (mRemoveListener != null) mRemoveListener.remove(mSrcDragPos);
						return true;
					}
					return false;
				}
			});
		}
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	/**
	 * A touch that goes down on a row's grabber starts dragging that row.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Nothing is dragged unless a listener is set.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDropListener != null || mRemoveListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// The children hold only the visible rows, so the child index is the position
				// minus the first visible one.
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(mGrabberId);
				// An empty rectangle contains no point, so a row without a grabber does not start
				// a drag.
				Rect hit = new Rect();
				if (grabber != null) {
					grabber.getHitRect(hit);
					// The hit rectangle is relative to the row; the offset puts it into the list's
					// coordinates, as the touch is.
					hit.offset(row.getLeft(), row.getTop());
				}
				if (hit.contains(x, y)) {
					startDragging(row, position, x, y);
					// Returning true takes the gesture away from the rows and from list scrolling.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDragging(View row, int position, int x, int y) {
		// createBitmap refuses a zero size, so a row that has not been laid out still gives a 1 by
		// 1 bitmap.
		mDragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		// The background is drawn first, since the row itself may be transparent.
		canvas.drawColor(mDragndropBackgroundColor);
		row.draw(canvas);
		mSrcDragPos = mDragPos = position;
		// Keeps where the finger holds the row, so the image does not jump to put its top under
		// the finger.
		mDragPointY = y - row.getTop();
		mStartX = mDragX = x;
		mDragY = y;
		layoutRows(true);
	}

	private void stopDragging() {
		// A null bitmap ends the drag: onTouchEvent and dispatchDraw both test it.
		mDragBitmap = null;
		layoutRows(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event, including those of the drag.
		if (mGestureDetector != null) mGestureDetector.onTouchEvent(ev);
		if (mDragBitmap == null) return super.onTouchEvent(ev);

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDragX = x;
			mDragY = y;
			// x is clamped into the list, so a finger slid past a side edge still finds the row at
			// that height.
			int position = pointToPosition(Math.max(0, Math.min(x, getWidth() - 1)), y);
			if (position != INVALID_POSITION) {
				// Between rows or below the last one, the previous target is kept.
				mDragPos = position;
			}
			layoutRows(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Stopped before the listeners run, so the rows are back at their normal state when
			// the data changes.
			stopDragging();
			// In a 400 px wide list, slide right removes when released beyond x 300, slide left
			// before x 100.
			boolean slidOut = (mRemoveMode == SLIDE_RIGHT && x > getWidth() * 3 / 4) || (mRemoveMode == SLIDE_LEFT && x < getWidth() / 4);
			// A cancel ends the drag without a drop or a removal.
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (slidOut) {
					if (mRemoveListener != null) mRemoveListener.remove(mSrcDragPos);
				} else if (mDropListener != null && mDragPos != mSrcDragPos) {
					mDropListener.drop(mSrcDragPos, mDragPos);
				}
			}
			break;
		}
		// While dragging, every event is taken here.
		return true;
	}

	/**
	 * While dragging, the dragged row's place is left empty and the row where it would land is
	 * expanded; otherwise every row is back at normal_height.
	 */
	private void layoutRows(boolean dragging) {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int position = getFirstVisiblePosition() + i;
			// The dragged row's own place is never expanded.
			int height = dragging && position == mDragPos && mDragPos != mSrcDragPos ? mItemHeightExpanded : mItemHeightNormal;
			ViewGroup.LayoutParams params = row.getLayoutParams();
			// Height 0 means normal_height was not set and rows keep their own height; an
			// unchanged height is not set again, which avoids a new layout.
			if (height > 0 && params.height != height) {
				params.height = height;
				row.setLayoutParams(params);
			}
			// INVISIBLE rather than GONE, so the row keeps its space and leaves a gap.
			row.setVisibility(dragging && position == mSrcDragPos ? View.INVISIBLE : View.VISIBLE);
		}
		// Redraws so that the floating image follows.
		invalidate();
	}

	/**
	 * The dragged row is drawn over the list under the finger; in a slide mode it follows the
	 * finger sideways too.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the image lies on top of them.
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// A finger moved from x 50 to x 170 shifts the image 120 px right; in fling or
			// no-remove mode it stays at the left edge.
			int left = mRemoveMode == SLIDE_RIGHT || mRemoveMode == SLIDE_LEFT ? mDragX - mStartX : 0;
			// The image's top is the finger's y less the offset kept in startDragging.
			canvas.drawBitmap(mDragBitmap, left, mDragY - mDragPointY, null);
		}
	}
}
