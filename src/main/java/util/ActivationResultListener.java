/*
 * Ends the payment activity with RESULT_OK once the activation-code dialog closes, passing the
 * code back as a long extra.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class ActivationResultListener implements DialogInterface.OnDismissListener {
    final ActivationBridge owner;
    final long activationCode;

    ActivationResultListener(ActivationBridge owner,
            long activationCode) {
        this.owner = owner;
        this.activationCode = activationCode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent result = new Intent();
        // Callers read this key with a long getter; the value is the code parsed from the page
        // JSON.
        result.putExtra("activationCode", activationCode);
        owner.activity.setResult(Activity.RESULT_OK, result);
        owner.activity.finish();
    }
}
