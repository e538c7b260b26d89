/*
 * When the backup popup closes, unchecks the slot button that opened it and clears the activity's
 * reference to it.
 */
package com.cyrinex.wikileitner;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {
    final SettingsActivity activity;

    PopupDismissListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        if (activity.selectedSlotButton != null)
            activity.selectedSlotButton.setChecked(false);
        // Cleared unconditionally, so a later dismissal finds nothing to uncheck.
        activity.selectedSlotButton = null;
    }
}
