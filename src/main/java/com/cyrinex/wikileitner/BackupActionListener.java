/*
 * Handles choices from the backup slot action menu in SettingsActivity. Action 2 with its menu
 * item not active writes at once; every other choice first shows a confirmation dialog whose
 * buttons pass the action to DialogConfirmListener or cancel through DialogCancelListener.
 */
package com.cyrinex.wikileitner;

import android.app.AlertDialog;

import com.cyrinex.AppUtils;

import ir.pmpdevs.widget504.R;

import ui.popup.menu.ActionMenu;
import ui.popup.menu.OnActionClickListener;

final class BackupActionListener implements OnActionClickListener {
    final SettingsActivity activity;

    BackupActionListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActionClick(final ActionMenu actionSheet, final int action) {
        // Action 2 writes to the currently selected slot; only this case skips the dialog.
        if ((action == 2) && !actionSheet.getItem(2).isActive()) {
            SettingsActivity.writeBackup(activity.slotNames[activity.selectedSlot]);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("هشدار").setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.ok), new DialogConfirmListener(this, action))
                    .setNegativeButton(activity.getString(R.string.cancel), new DialogCancelListener(this));
            // Messages match DialogConfirmListener: 1 deletes the slot's backup, 2 overwrites it,
            // 3 restores from it; any other action gets a dialog with no message.
            switch (action) {
                case 1:
                    builder.setMessage("پشتیبان انتخابی حذف خواهد شد. آیا هنوز برای این کار اطمینان دارید؟");
                    break;
                case 2:
                    builder.setMessage("پشتیبان جدید جایگزین پشتیبان قبلی خواهد شد. آیا هنوز برای این کار اطمینان دارید؟");
                    break;
                case 3:
                    builder.setMessage("وضعیت کنونی برنامه یادگیری لایتنر، حذف و اطلاعات پشتیبان جایگزین آن خواهد شد. آیا هنوز برای این کار اطمینان دارید؟");
                    break;
            }

            AlertDialog alert = builder.create();
            alert.show();
            AppUtils.applyFontWithSizeOffset(alert.findViewById(android.R.id.content), 5);
        }
    }
}
