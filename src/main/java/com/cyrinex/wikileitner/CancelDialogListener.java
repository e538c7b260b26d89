/*
 * A dialog button listener that only cancels the dialog it is attached to, so any cancel listener
 * on that dialog runs.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
    CancelDialogListener(SettingsActivity a) {activity = a;}
    final SettingsActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {dialog.cancel();}
}
