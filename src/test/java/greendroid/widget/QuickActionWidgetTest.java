/*
 * Exercises three quick action popups anchored to the decor view of an AboutActivity window. The
 * three are a plain list, a menu that mixes a header, a checkbox, a choice row and a plain action,
 * and a two-column menu. Each widget's clicks reach the shared listener as position:id strings in
 * clicks, so a test checks both the row tapped and its action id. Rows are found under the popup's
 * content view by container id, so they exist only after show has built them.
 */
package greendroid.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lorvivio.android.R;
import com.lorvivio.android.voicereading.ui.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickActionWidgetTest {
	/**
	 * position:id strings from the click listener of every widget under test.
	 */
	private final List<String> clicks = new ArrayList<String>();
	private Activity activity;
	private View anchor;

	@Before
	public void anchor() {
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The decor view of a live window serves as the anchor that popups show against.
		anchor = activity.getWindow().getDecorView();
	}

	private void listen(QuickActionWidget widget) {
		widget.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			public void onQuickActionClicked(QuickActionWidget w, int position, int id) {
				// Tapping the second row of the list, with id 9, records 1:9.
				clicks.add(position + ":" + id);
			}
		});
	}

	private static ViewGroup items(QuickActionWidget widget, int id) {
		return (ViewGroup) widget.getContentView().findViewById(id);
	}

	@Test
	public void aListReportsTheClickedActionAndCloses() {
		QuickActionList list = new QuickActionList(activity);
		listen(list);
		// ActionItem takes the action id first and the title second.
		list.addQuickAction(new ActionItem(7, "Seven"));
		list.addQuickAction(new ActionItem(9, "Nine"));
		list.show(anchor);
		assertTrue(list.isShowing());
		ViewGroup rows = items(list, R.id.gdi_quick_action_items);
		assertEquals("Nine", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());

		rows.getChildAt(1).performClick();
		assertEquals("1:9", clicks.get(0));
		// A list closes after a click by default.
		assertFalse(list.isShowing());

		// new actions are shown in place of the old ones at the next show
		list.clearAllQuickActions();
		list.addQuickAction(new ActionItem(3, "Three"));
		list.show(anchor);
		// Showing again builds rows from the current actions, so after the clear only Three
		// remains.
		assertEquals(1, items(list, R.id.gdi_quick_action_items).getChildCount());
	}

	@Test
	public void aMenuHasHeadersCheckboxesChoicesAndRows() {
		QuickActionMenu menu = new QuickActionMenu(activity);
		listen(menu);
		final List<String> changes = new ArrayList<String>();
		menu.addQuickAction(new ActionItemHeader("Voice"));
		ActionItemCheckbox checkbox = new ActionItemCheckbox("Slow", new ActionItemCheckbox.OnCheckedListener() {
			public void onChecked(View view, boolean checked) {
				changes.add("checked " + checked);
			}
		}, true);
		// not shown yet: only the stored state changes
		checkbox.setChecked(false);
		assertFalse(checkbox.isChecked());
		menu.addQuickAction(checkbox);
		// The choices start with position 0 checked.
		ActionItemChoices choices = new ActionItemChoices(new String[] { "en", "fr", "de" }, new ActionItemChoices.OnItemClickListener() {
			public void onItemClick(View view, int position) {
				changes.add("choice " + position);
			}
		}, 0);
		menu.addQuickAction(choices);
		menu.addQuickAction(new ActionItem(5, "Stop"));
		// With dismiss on click turned off, the menu stays open after a plain action, as the last
		// assertion shows.
		menu.setDismissOnClick(false);
		menu.show(anchor);
		ViewGroup rows = items(menu, R.id.gdi_quick_action_items);

		assertEquals("Voice", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// The checkbox row is itself a CheckBox. Clicking it flips both the view and the item's
		// stored state, and the listener gets true.
		rows.getChildAt(1).performClick();
		assertTrue(checkbox.isChecked());
		assertTrue(((CheckBox) rows.getChildAt(1)).isChecked());

		// The choice row holds its options under R.id.layout as CheckedTextViews. Clicking one
		// moves the check and sets mCheckedPosition.
		ViewGroup options = (ViewGroup) rows.getChildAt(2).findViewById(R.id.layout);
		options.getChildAt(2).performClick();
		assertEquals(2, choices.mCheckedPosition);
		assertFalse(((CheckedTextView) options.getChildAt(0)).isChecked());
		assertTrue(((CheckedTextView) options.getChildAt(2)).isChecked());

		rows.getChildAt(3).performClick();
		assertEquals("[checked true, choice 2]", changes.toString());
		// The Stop action reports position 3, so the header, checkbox and choice rows count toward
		// positions.
		assertEquals("3:5", clicks.get(clicks.size() - 1));
		assertTrue(menu.isShowing());
	}

	@Test
	public void aDualMenuFillsBothColumns() {
		QuickActionMenuDual menu = new QuickActionMenuDual(activity);
		listen(menu);
		menu.setTheme(2);
		menu.addQuickAction(new ActionItem(1, "Left"));
		// addQuickActionRight puts the action in the right column.
		menu.addQuickActionRight(new ActionItem(2, "Right"));
		menu.show(anchor);
		ViewGroup left = items(menu, R.id.gdi_quick_action_items_left);
		ViewGroup right = items(menu, R.id.gdi_quick_action_items_right);
		assertEquals("Right", ((TextView) right.getChildAt(0).findViewById(R.id.title)).getText().toString());
		left.getChildAt(0).performClick();
		right.getChildAt(0).performClick();
		// Positions run on across the columns: the right column's first row reports 1, after the
		// left column's 0.
		assertEquals("[0:1, 1:2]", clicks.toString());
	}
}
