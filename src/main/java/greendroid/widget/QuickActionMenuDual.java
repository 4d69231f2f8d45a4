/*
 * Builds the same kinds of quick action rows as the single-column menu, but splits them between
 * two containers. The inherited list fills the left column during populateQuickActions, and
 * actions added through addQuickActionRight fill the right column after it. Each row's item gets a
 * weak reference to its view, and the shared click handler searches the left list, then the right
 * one, to turn a clicked plain row back into an index and id. Right-column actions live only in
 * this class's own list, which keeps its items when the views are cleared. setTheme must come
 * before population for rows to take the matching variant.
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
import java.util.ArrayList;
import java.util.List;

/**
 * Two-column variant of the quick action menu. The inherited list fills the left column and
 * addQuickActionRight fills the right one. Both columns share one scroll view.
 */
public class QuickActionMenuDual extends QuickActionWidget {
    /**
     * Set on each population; its size is the offset added to right-column indices.
     */
    private List<ActionItem>    mQuickActions;
    /**
     * Filled only by addQuickActionRight; nothing in this class removes items from it.
     */
    private List<ActionItem>    mQuickActionsRight = new ArrayList<ActionItem>();
    private ViewGroup           mQuickActionItemsLeft;
    private ViewGroup           mQuickActionItemsRight;
    private ScrollView          mScrollView;

    /**
     * Looks through the left-column list, then the right one, so a right-column action reports a
     * position after the left ones.
     */
    private View.OnClickListener mClickHandlerInternal = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final QuickActionWidget.OnQuickActionClickListener listener = getOnQuickActionClickListener();

            if (listener != null) {
                final int itemCount = mQuickActions.size();
                for (int i = 0; i < itemCount + mQuickActionsRight.size(); i++) {
                    // Indices past the left list map into the right list: with 3 left items, i = 4
                    // reads right item 1 and reports position 4.
                    final ActionItem action = i < itemCount ? mQuickActions.get(i) : mQuickActionsRight.get(i - itemCount);
                    // Row views are matched by identity through the weak references set during
                    // population.
                    if (view == action.mView.get()) {
                        listener.onQuickActionClicked(QuickActionMenuDual.this, i, action.mId);
                        break;
                    }
                }
            }

            // Dismissal follows getDismissOnClick alone, whether or not a listener found the row.
            if (getDismissOnClick()) {
                dismiss();
            }
        }
    };

    public QuickActionMenuDual(Context context) {
        super(context);

        // The dual layout must contain both column containers and the scroll view wrapping them.
        setContentView(R.layout.gd_quick_action_menu_dual);

        final View view = getContentView();
        mQuickActionItemsLeft = (ViewGroup)view.findViewById(R.id.gdi_quick_action_items_left);
        mQuickActionItemsRight = (ViewGroup)view.findViewById(R.id.gdi_quick_action_items_right);
        mScrollView = (ScrollView)view.findViewById(R.id.gdi_scroll);

        setShowArrow(false);
    }

    public void setTheme(int theme) {
        // The background changes at once; rows already built keep the theme that createView read
        // when they were inflated.
        super.setTheme(theme);
        
        // theme 2 is the dark theme
        super.setBackgroundDrawable( getContext().getResources().getDrawable(theme == 2 ? R.drawable.gd_quick_action_menu_background_dark : R.drawable.gd_quick_action_menu_background_light) );
    }
    
    /**
     * Add a new quick action to the bottom of the right column
     */
    public void addQuickActionRight(ActionItem action) {
        if (action != null) {
            mQuickActionsRight.add(action);
            // Null actions are skipped without touching the inherited mIsDirty flag.
            mIsDirty = true;
        }
    }
    
    /**
     * Return the right column quick action at the specified position
     */
    public ActionItem getQuickActionRight(int pos) {
        // ArrayList.get throws IndexOutOfBoundsException for a position outside the right list.
        return mQuickActionsRight.get(pos);
    }
    
    
    @Override
    protected void populateQuickActions(List<ActionItem> quickActions) {
        // The caller's list is kept as is; the click handler uses its size when offsetting
        // right-column indices.
        mQuickActions = quickActions;

        for (ActionItem action : quickActions) {
            final View view = createView(action);

            // Rows are added in list order, so each left row sits at its item's index.
            mQuickActionItemsLeft.addView(view);

            action.mView = new WeakReference<View>(view);
        }
        
        // Right rows are built from the local list after the left ones, which is the same order
        // the click handler uses for numbering.
        for (ActionItem action : mQuickActionsRight) {
            final View view = createView(action);

            mQuickActionItemsRight.addView(view);

            action.mView = new WeakReference<View>(view);
        }
    }

    /**
     * Every kind inflates against the left container, even for right-column rows. With
     * attachToRoot false, that parent only supplies layout params, and populateQuickActions places
     * the row in its column.
     */
    private View createView(ActionItem action) {
        View view = null;

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        if (action instanceof ActionItemHeader) {
            view = inflater.inflate(getTheme() == 2 ? R.layout.gd_quick_action_menu_item_header_dark : R.layout.gd_quick_action_menu_item_header_light, mQuickActionItemsLeft, false);
            // An empty or null title hides the header text.
            if (TextUtils.isEmpty(action.mTitle)) {
                ((TextView)view.findViewById(R.id.title)).setVisibility(View.GONE);
            } else {
                ((TextView)view.findViewById(R.id.title)).setText(action.mTitle);
            }
        } 
        
        else if (action instanceof ActionItemCheckbox) {
            view = inflater.inflate(R.layout.gd_quick_action_menu_item_checkbox, mQuickActionItemsLeft, false);
            ((CheckBox)view.findViewById(R.id.checkbox)).setText(action.mTitle);
            ((CheckBox)view.findViewById(R.id.checkbox)).setChecked(((ActionItemCheckbox)action).isChecked());
            
            // Item and listener are captured when the row is built; the model is updated before
            // the listener is told.
            final ActionItemCheckbox actionCheckbox = (ActionItemCheckbox) action;
            final ActionItemCheckbox.OnCheckedListener checkedListener = actionCheckbox.getCheckedListener();
            ((CheckBox)view.findViewById(R.id.checkbox)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    actionCheckbox.setChecked(isChecked);
                    checkedListener.onChecked(buttonView, isChecked);
                }
            } );
        }
        
        else if (action instanceof ActionItemChoices) {
            view = inflater.inflate(R.layout.gd_quick_action_menu_item_choices, mQuickActionItemsLeft, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
            
            final ActionItemChoices.OnItemClickListener clickListener = ((ActionItemChoices) action).getClickListener();
            
            // Items are numbered from 0 because pos starts at -1. Only the entry equal to
            // mCheckedPosition starts checked, and none does if it is out of range.
            final int checkedPos = ((ActionItemChoices) action).mCheckedPosition;
            final String[] items = ((ActionItemChoices) action).getItems();
            int pos = -1;
            for (String string : items) {
                pos += 1;
                final View v = inflater.inflate(R.layout.gd_quick_action_menu_item_choice_item, mQuickActionItemsLeft, false);
                ((CheckedTextView) v.findViewById(R.id.choice)).setText(string);
                ((CheckedTextView) v.findViewById(R.id.choice)).setChecked(checkedPos == pos);
                
                final ActionItemChoices actionChoices = (ActionItemChoices) action;
                v.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Position is the clicked view's index in its parent. Clearing every
                        // sibling first leaves only the clicked choice checked, and the model is
                        // updated before the listener runs.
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
            view = inflater.inflate(R.layout.gd_quick_action_menu_item, mQuickActionItemsLeft, false);
            
            // The selector follows the theme current when the row is built.
            if (getTheme() == 2) {
                view.setBackgroundResource(R.drawable.gd_quick_action_menu_selector_dark);
            } else {
                view.setBackgroundResource(R.drawable.gd_quick_action_menu_selector);
            }
            
            ((TextView)view.findViewById(R.id.title)).setText(action.mTitle);
            ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(action.mDrawable);
            
            // Only plain rows report through the shared handler, from either column.
            view.setOnClickListener(mClickHandlerInternal);
        }
        
        return view;
    }

    @Override
    protected void onClearQuickActions() {
        // Inherited clearing runs first, then both columns lose their views. mQuickActionsRight
        // keeps its items, so the next populateQuickActions builds them again.
        super.onClearQuickActions();

        mQuickActionItemsLeft.removeAllViews();
        mQuickActionItemsRight.removeAllViews();
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);

        // Scroll resets after showing, so both columns open at the top.
        mScrollView.scrollTo(0, 0);
    }

    @Override
    protected void onMeasureAndLayout(final Rect anchorRect, final View contentView) {
        // The whole two-column content is measured at wrap size; its combined size drives the
        // placement.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootWidth = contentView.getMeasuredWidth();
        final int rootHeight = contentView.getMeasuredHeight();
        final int idealX;
        // Shifted left when it would pass the right edge, else centred on the anchor: screen 1080,
        // left 900 and width 600 give 900 - 420 = 480.
        if (anchorRect.left + rootWidth > getScreenWidth()) {
            idealX = anchorRect.left - ((anchorRect.left + rootWidth) - getScreenWidth());
        } else {
            idealX = anchorRect.centerX() - rootWidth / 2;
        }
        
        final int yMargin = 0;
        final int dyTop = anchorRect.top;
        final int dyBottom = getScreenHeight() - anchorRect.bottom;
        // The side with more room wins. Top 200 and bottom 300 on a 1920 screen give 200 above
        // against 1620 below, so the menu opens below, starting 10 dp above the anchor's bottom.
        final boolean onTop = dyTop > dyBottom;
        int idealY = onTop ? anchorRect.top - rootHeight + yMargin : anchorRect.bottom - yMargin - AndroidUtils.dipToPixel(getContext(), 10.0f);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height wraps content; position and side go to the inherited setWidgetSpecs.
        setWidgetSpecs(idealX, idealY, onTop);
    }

}
