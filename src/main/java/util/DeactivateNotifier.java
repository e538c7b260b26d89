/*
 * Shows the deactivation message as a toast through SecurityActivity's static application context
 * when run.
 */
package util;

import ir.pmpdevs.widget504.R;

final class DeactivateNotifier implements Runnable {
	@Override
	public void run() {
		ArabicTextUtil.showToast(SecurityActivity.appContext, SecurityActivity.appContext.getString(R.string.smsActivationDeactivate));
	}
}
