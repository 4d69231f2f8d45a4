package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The Class ActionItem.
 * Represents an object of a {@link QuickActionWidget}.
 */
public class ActionItem {
	
	/** The icon drawable. */
	public Drawable mDrawable;
	
	/** The title of the action item. */
	public CharSequence mTitle;
	
	/** The id of the action item. */
	public int mId;
	
	/** Weak reference to the view of the ActionItem. */
	WeakReference<View> mView;

	/**
	 * Instantiates a new action item.
	 * 
	 * @param id
	 *            the id of the action item
	 */
	public ActionItem(int id) {
		// Title and drawable stay null here. The list view passes them straight to setText and
		// setImageDrawable.
		mId = id;
	}

	/**
	 * Instantiates a new action item.
	 * 
	 * @param id
	 *            the id of the action item
	 * @param title
	 *            the title of the action item
	 */
	public ActionItem(int id, CharSequence title) {
		mId = id;
		mTitle = title;
	}

	/**
	 * Instantiates a new action item.
	 * 
	 * @param id
	 *            the id of the action item
	 * @param drawable
	 *            the drawable of the action item
	 * @param title
	 *            the title of the action item
	 */
	public ActionItem(int id, Drawable drawable, CharSequence title) {
		mId = id;
		mDrawable = drawable;
		mTitle = title;
	}

	/**
	 * Instantiates a new action item.
	 * 
	 * @param context
	 *            the context in which the action item is created
	 * @param drawableId
	 *            the resource id of the action item drawable
	 * @param title
	 *            the title of the action item
	 */
	public ActionItem(Context context, int drawableId, CharSequence title) {
		// The id is the drawable resource id. Two items built from the same drawable report the
		// same id to the click listener.
		mId = drawableId;
		mDrawable = context.getResources().getDrawable(drawableId);
		mTitle = title;
	}

	/**
	 * Instantiates a new action item.
	 * 
	 * @param context
	 *            the context in which the action item is created
	 * @param drawable
	 *            the drawable of the action item
	 * @param titleId
	 *            the resource id of the title of the action item
	 */
	public ActionItem(Context context, Drawable drawable, int titleId) {
		// The id is the title resource id, so items sharing a title string resource share an id.
		mId = titleId;
		mDrawable = drawable;
		mTitle = context.getResources().getString(titleId);
	}

	/**
	 * Instantiates a new action item.
	 * 
	 * @param context
	 *            the context in which the action item is created
	 * @param drawableId
	 *            the resource id of the action item drawable
	 * @param titleId
	 *            the resource id of the title of the action item
	 */
	public ActionItem(Context context, int drawableId, int titleId) {
		// The id comes from drawableId, not titleId. titleId only supplies the text.
		mId = drawableId;
		mDrawable = context.getResources().getDrawable(drawableId);
		mTitle = context.getResources().getString(titleId);
	}
}
