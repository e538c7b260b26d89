/*
 * Receives the action id of the ActionMenu item that was clicked.
 */
package ui.popup.menu;

public interface OnActionClickListener {
	void onActionClick(ActionMenu actionMenu, int action);
}
