/*
 * Shows the play queue dialog over three newly inserted items, with the first one as current, and
 * records each ReadyListener callback as a string in calls. This lets each test compare the exact
 * sequence of callbacks. Gestures go to the TouchListView as down, move and up events, and the
 * main looper is idled after each so the rows are laid out again before titles() reads them. The
 * tests cover dragging to reorder, sliding right or pressing delete to remove, and tapping to
 * pause or play.
 */
package com.lorvivio.android.voicereading.ui;

import static com.lorvivio.android.voicereading.TestSupport.insertItem;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.widget.TouchListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play queue dialog over its TouchListView, with the player's listener recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSPlayListDialogTest {
	/**
	 * The callback log in arrival order, with entries such as drop 0 2 or play 1.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The ids, as strings, that are handed to the dialog. One test later changes an entry to see
	 * how a missing item is drawn.
	 */
	private final ArrayList<String> queue = new ArrayList<String>();
	private TouchListView list;

	@Before
	public void show() {
		// insertItem's ids fill the queue in the order A, B, C.
		for (String title : new String[] { "A", "B", "C" }) queue.add(String.valueOf(insertItem(title, title + ".", null, null)));
		AboutActivity owner = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The third argument makes queue entry 0, item A, the current one. The tapping test relies
		// on that.
		TTSPlayListDialog dialog = new TTSPlayListDialog(owner, queue, Long.parseLong(queue.get(0)), new TTSPlayListDialog.ReadyListener() {
			public void drop(int from, int to) {
				calls.add("drop " + from + " " + to);
			}

			public void play(int position) {
				calls.add("play " + position);
			}

			public void playPause() {
				calls.add("playPause");
			}

			public void remove(int position) {
				calls.add("remove " + position);
			}
		});
		dialog.show();
		// Idling lets the dialog lay out its rows so that getChildAt finds them.
		shadowOf(Looper.getMainLooper()).idle();
		list = (TouchListView) dialog.findViewById(android.R.id.list);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Only rows laid out as children are read. All three short rows are present, as the first
		// assertion shows.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** A finger that goes down on a row's grabber, moves and lifts. */
	private void drag(int row, float toX, float toY) {
		View grabber = list.getChildAt(row).findViewById(R.id.grabber);
		// x assumes the grabber starts at the row's left edge. y is the grabber's centre offset by
		// the row's top in list coordinates.
		float x = grabber.getWidth() / 2f;
		float y = list.getChildAt(row).getTop() + grabber.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		// The events are stamped 100 ms apart, so the move and the lift belong to the same gesture
		// as the down.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRowDraggedByItsGrabberMovesInTheQueue() {
		assertEquals(Arrays.asList("A", "B", "C"), titles());
		View last = list.getChildAt(2);
		// Dragging row 0 to the middle of row 2 reports drop 0 2, and A then shows last.
		drag(0, 10, last.getTop() + last.getHeight() / 2f);
		assertEquals(Arrays.asList("drop 0 2"), calls);
		assertEquals(Arrays.asList("B", "C", "A"), titles());
	}

	@Test
	public void aRowSlidOutToTheRightOrDeletedLeavesTheQueue() {
		// A horizontal slide to the list's right edge, started 5 pixels below row 1's top so it
		// stays on that row, removes the row instead of moving it.
		drag(1, list.getWidth() - 1, list.getChildAt(1).getTop() + 5);
		assertEquals(Arrays.asList("remove 1"), calls);
		assertEquals(Arrays.asList("A", "C"), titles());

		// After the first removal the rows are A and C. Delete on row 0 then reports remove 0.
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("remove 1", "remove 0"), calls);
		assertEquals(Arrays.asList("C"), titles());
	}

	@Test
	public void tappingTheCurrentRowPausesAndAnotherPlaysIt() {
		// Row 0 is current, so tapping it only toggles pause. Tapping row 2 plays it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		// the tapped row is now the current one
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(Arrays.asList("playPause", "play 2", "playPause"), calls);

		// a queued id whose item is gone, drawn into the current row's view, keeps nothing of it
		queue.set(1, "9999");
		// 9999 is assumed to match no inserted item. Drawing it into the recycled row-0 view
		// clears the title instead of leaving A.
		View row = list.getAdapter().getView(1, list.getChildAt(0), list);
		assertEquals("", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// A row whose item is gone still reports play with its position.
		list.performItemClick(row, 1, 1);
		assertEquals("play 1", calls.get(3));
	}
}
