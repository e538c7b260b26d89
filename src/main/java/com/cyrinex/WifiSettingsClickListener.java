/*
 * Dialog button handler that starts the system Wi-Fi settings screen through the context given at
 * construction, then dismisses the dialog that was clicked.
 */
package com.cyrinex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener {

    private final Context context;

    WifiSettingsClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        dialog.dismiss();
    }
}
