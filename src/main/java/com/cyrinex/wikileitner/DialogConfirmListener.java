/*
 * Positive-button handler of the backup confirmation dialog; it takes the selected slot from the
 * owning SettingsActivity, runs the confirmed backup operation on it, then dismisses the dialog.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {
    private final BackupActionListener parent;
    private final int action;

    DialogConfirmListener(BackupActionListener parent, int action) {
        this.parent = parent;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The slot is read at click time, so it is whatever selectedSlot holds when confirmed;
        // actions other than 1 to 3 only dismiss.
        switch (action) {
            case 1:
                SettingsActivity.deleteBackup(parent.activity.slotNames[parent.activity.selectedSlot]);
                break;
            case 2:
                SettingsActivity.writeBackup(parent.activity.slotNames[parent.activity.selectedSlot]);
                break;
            case 3:
                SettingsActivity.restoreBackup(parent.activity.slotNames[parent.activity.selectedSlot]);
                break;
        }
        dialog.dismiss();
    }
}
