/*
 * Action item that carries only a title, with id 0 and no icon.
 */
package greendroid.widget;

public class ActionItemHeader extends ActionItem {
	

	public ActionItemHeader(CharSequence title) {
		super(0, title);
	}



}
