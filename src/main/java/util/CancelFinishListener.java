/*
 * Finishes the payment activity when the page-load progress dialog is cancelled, for example with
 * the back key.
 */
package util;

import android.content.DialogInterface;

final class CancelFinishListener implements DialogInterface.OnCancelListener {
    final PaymentWebClient owner;

    CancelFinishListener(PaymentWebClient owner){
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.activity.finish();
    }
}
