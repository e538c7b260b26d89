/*
 * Negative-button handler of the backup confirmation dialog; it only cancels the dialog, so no
 * backup operation runs.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {

    private final BackupActionListener parent;

    DialogCancelListener(BackupActionListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
