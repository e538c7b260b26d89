/*
 * show builds the popup afresh from the current items each time, so setActive calls made before it
 * take effect. Items keep the order they were added in; getItem indexes that order, while the
 * listener receives each item's own action id.
 */
package ui.popup.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrinex.AppUtils;

import java.util.ArrayList;

/**
 * A small popup menu of items shown under an anchor view. A click on an active item closes the
 * menu and reports the item's action; an inactive item is shown greyed and can't be clicked.
 */
public class ActionMenu {

	public static final class Item {
		final int action;
		final String title;
		/**
		 * A new item starts out active.
		 */
		boolean active = true;

		Item(int action, String title) {
			this.action = action;
			this.title = title;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}

	final Context context;
	final ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * It may be null, and clicks then only close the menu.
	 */
	OnActionClickListener actionClickListener;
	PopupWindow.OnDismissListener dismissListener;
	/**
	 * Replaced on each show; the click handlers dismiss the latest window.
	 */
	PopupWindow window;

	public ActionMenu(Context context) {
		this.context = context;
	}

	public void addItem(int action, String title) {
		items.add(new Item(action, title));
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	public void setOnActionClickListener(OnActionClickListener listener) {
		actionClickListener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		for (final Item item : items) {
			TextView row = new TextView(context);
			row.setText(AppUtils.reshapeArabic(item.title));
			row.setTypeface(AppUtils.typeface);
			row.setTextSize(18);
			row.setPadding(24, 16, 24, 16);
			row.setTextColor(item.active ? Color.BLACK : Color.LTGRAY);
			// A disabled row takes no clicks, so an inactive item never reaches the listener.
			row.setEnabled(item.active);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
					if (actionClickListener != null)
						actionClickListener.onActionClick(ActionMenu.this, item.action);
				}
			});
			list.addView(row);
		}
		// Being focusable, together with the background drawable set below, lets a tap outside
		// close the popup.
		window = new PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// The dismiss listener may be null, which sets no listener on the window.
		window.setOnDismissListener(dismissListener);
		window.showAsDropDown(anchor);
	}
}
