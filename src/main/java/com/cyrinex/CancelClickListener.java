/*
 * Dialog button handler that cancels the dialog it belongs to when pressed.
 */
package com.cyrinex;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
