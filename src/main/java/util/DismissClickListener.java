/*
 * Dismisses the activation-code dialog on a button press, which triggers its dismiss listener and
 * so returns the code.
 */
package util;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final ActivationBridge owner;

    DismissClickListener(ActivationBridge owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
