/*
 * Builds a popup menu that shows quick actions as one vertical list of rows inside a scroll view.
 * Each action kind gets its own row layout: header, checkbox, single-choice group, or plain
 * icon-and-title row. populateQuickActions turns each ActionItem into a row and stores a weak
 * reference to that row on the item. The shared click handler later matches the clicked view
 * against those references to report the item's index and id. onMeasureAndLayout places the popup
 * beside the anchor, shifting it left when it would pass the right screen edge and opening on the
 * side with more room.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvivio.android.R;
import com.lorvivio.android.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class QuickActionMenu extends QuickActionWidget {
    /**
     * Set by populateQuickActions; its order gives the index reported to the listener, so it
     * matches the order in which rows were added.
     */
    private List<ActionItem>    mQuickActions;
    private ViewGroup           mQuickActionItems;
    private ScrollView          mScrollView;

    /**
     * Finds the clicked row by identity against each item's weak view reference and reports the
     * first match's index and id. Dismissal depends only on getDismissOnClick, so it happens even
     * when there is no listener or no match.
     */
    private View.OnClickListener mClickHandlerInternal = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final QuickActionWidget.OnQuickActionClickListener listener = getOnQuickActionClickListener();

            if (listener != null) {
                final int itemCount = mQuickActions.size();
                for (int i = 0; i < itemCount; i++) {
                    if (view == mQuickActions.get(i).mView.get()) {
                        listener.onQuickActionClicked(QuickActionMenu.this, i, mQuickActions.get(i).mId);
                        break;
                    }
                }
            }

            if (getDismissOnClick()) {
                dismiss();
            }
        }
    };

    public QuickActionMenu(Context context) {
        super(context);

        // The layout must hold the items container and the scroll view looked up below; both are
        // cached for population and for the scroll reset in show.
        setContentView(R.layout.gd_quick_action_menu);

        final View view = getContentView();
        mQuickActionItems = (ViewGroup)view.findViewById(R.id.gdi_quick_action_items);
        mScrollView = (ScrollView)view.findViewById(R.id.gdi_scroll);

        // The menu is shown without the pointing arrow.
        setShowArrow(false);
    }

    /**
     * The background changes at once, but rows already built keep the theme they were inflated
     * with; createView reads getTheme() only while building rows.
     */
    public void setTheme(int theme) {
        super.setTheme(theme);
        
        // theme 2 is the dark theme
        super.setBackgroundDrawable( getContext().getResources().getDrawable(theme == 2 ? R.drawable.gd_quick_action_menu_background_dark : R.drawable.gd_quick_action_menu_background_light) );
    }
    
    @Override
    protected void populateQuickActions(List<ActionItem> quickActions) {
        // The caller's list itself is kept, not a copy, so the click handler's indices follow that
        // list.
        mQuickActions = quickActions;

        for (ActionItem action : quickActions) {
            final View view = createView(action);

            // Every top-level row, whatever its kind, gets the shared handler here, so a tap on
            // the row itself reports its index; inner checkbox and choice views keep their own
            // listeners.
            view.setOnClickListener(mClickHandlerInternal);
            mQuickActionItems.addView(view);

            // A weak reference lets the handler identify the row without the item itself keeping
            // the view reachable.
            action.mView = new WeakReference<View>(view);
        }
    }

    /**
     * Picks the layout by the item's runtime type, tested in order; anything that is not a header,
     * checkbox or choices item falls through to the plain row. The parent is passed with
     * attachToRoot false, so it only supplies layout params and populateQuickActions adds the row.
     */
    private View createView(ActionItem action) {
        View view = null;

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        if (action instanceof ActionItemHeader) {
            view = inflater.inflate(getTheme() == 2 ? R.layout.gd_quick_action_menu_item_header_dark : R.layout.gd_quick_action_menu_item_header_light, mQuickActionItems, false);
            // An empty or null title hides the header's text view, so the header shows no title
            // text.
            if (TextUtils.isEmpty(action.mTitle)) {
                ((TextView)view.findViewById(R.id.title)).setVisibility(View.GONE);
            } else {
                ((TextView)view.findViewById(R.id.title)).setText(action.mTitle);
            }
        } 
        
        else if (action instanceof ActionItemCheckbox) {
            view = inflater.inflate(R.layout.gd_quick_action_menu_item_checkbox, mQuickActionItems, false);
            ((CheckBox)view.findViewById(R.id.checkbox)).setText(action.mTitle);
            ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(((ActionItemCheckbox)action).isChecked());
            
            // Item and listener are captured now, so a listener set on the item after the row is
            // built is not used by this row.
            final ActionItemCheckbox actionCheckbox = (ActionItemCheckbox) action;
            final ActionItemCheckbox.OnCheckedListener checkedListener = actionCheckbox.getCheckedListener();
            ((CheckBox)view.findViewById(R.id.checkbox)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The model is updated first, so the listener sees isChecked() already
                    // matching the box.
                    actionCheckbox.setChecked(isChecked);
                    checkedListener.onChecked(buttonView, isChecked);
                }
            } );
        }
        
        else if (action instanceof ActionItemChoices) {
            view = inflater.inflate(R.layout.gd_quick_action_menu_item_choices, mQuickActionItems, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
            
            final ActionItemChoices.OnItemClickListener clickListener = ((ActionItemChoices) action).getClickListener();
            
            // pos starts at -1 and is bumped before use, so items are numbered from 0. With
            // mCheckedPosition 2, only the third item starts checked, and a value outside the
            // range checks none.
            final int checkedPos = ((ActionItemChoices) action).mCheckedPosition;
            final String[] items = ((ActionItemChoices) action).getItems();
            int pos = -1;
            for (String string : items) {
                pos += 1;
                final View v = inflater.inflate(R.layout.gd_quick_action_menu_item_choice_item, mQuickActionItems, false);
                ((CheckedTextView) v.findViewById(R.id.choice)).setText(string);
                ((CheckedTextView) v.findViewById(R.id.choice)).setChecked(checkedPos == pos);
                
                final ActionItemChoices actionChoices = (ActionItemChoices) action;
                v.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Position is the clicked view's index in its parent, which matches its
                        // index in items as long as the layout holds only these choice rows. Every
                        // sibling is unchecked before the clicked one is checked, leaving one
                        // checked, and the model is updated before the listener runs.
                        ViewGroup parent = (ViewGroup) v.getParent();
                        int position = parent.indexOfChild(v);
                        for (int i = 0; i < parent.getChildCount(); i +=1) {
                            View child = parent.getChildAt(i);
                            ((CheckedTextView) child).setChecked(false);
                        }
                        actionChoices.mCheckedPosition = position;
                        ((CheckedTextView) v).setChecked(true);
                        
                        clickListener.onItemClick(v, position);
                    }
                    
                });
                
                layout.addView(v);
            }
        }
        
        else {
            view = inflater.inflate(R.layout.gd_quick_action_menu_item, mQuickActionItems, false);
            
            // Plain rows pick their background selector from the theme current at build time.
            if (getTheme() == 2) {
                view.setBackgroundResource(R.drawable.gd_quick_action_menu_selector_dark);
            } else {
                view.setBackgroundResource(R.drawable.gd_quick_action_menu_selector);
            }
            
            ((TextView)view.findViewById(R.id.title)).setText(action.mTitle);
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(action.mDrawable);
            
            view.setOnClickListener(mClickHandlerInternal);
        }
        
        return view;
    }

    @Override
    protected void onClearQuickActions() {
        // Inherited clearing runs first, then every row view is dropped so the next population
        // starts from an empty container.
        super.onClearQuickActions();

        mQuickActionItems.removeAllViews();
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);

        // Scroll resets after super.show, so each showing starts at the first row rather than the
        // last scroll position.
        mScrollView.scrollTo(0, 0);
    }

    @Override
    protected void onMeasureAndLayout(final Rect anchorRect, final View contentView) {
        // Content is measured at wrap size so its width and height can drive the placement below.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootWidth = contentView.getMeasuredWidth();
        final int rootHeight = contentView.getMeasuredHeight();
        final int idealX;
        // Past the right edge, the menu is shifted left so its right edge sits on the screen edge:
        // screen 1080, left 900 and width 400 give 900 - 220 = 680. Otherwise it is centred on the
        // anchor: centreX 300 and width 400 give 100.
        if (anchorRect.left + rootWidth > getScreenWidth()) {
            idealX = anchorRect.left - ((anchorRect.left + rootWidth) - getScreenWidth());
        } else {
            idealX = anchorRect.centerX() - rootWidth / 2;
        }
        
        final int yMargin = 0;
        final int dyTop = anchorRect.top;
        final int dyBottom = getScreenHeight() - anchorRect.bottom;
        // Opens on the side with more room. Anchor top 1500 and bottom 1600 on a 1920 screen give
        // 1500 above against 320 below, so the menu's bottom meets the anchor's top. When opening
        // below, it starts 10 dp above the anchor's bottom; yMargin is 0 and changes nothing.
        final boolean onTop = dyTop > dyBottom;
        int idealY = onTop ? anchorRect.top - rootHeight + yMargin : anchorRect.bottom - yMargin - AndroidUtils.dipToPixel(getContext(), 10.0f);

        // Height wraps content; the chosen position and side go to the inherited setWidgetSpecs.
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidgetSpecs(idealX, idealY, onTop);
    }

}
