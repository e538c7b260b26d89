/*
 * Finishes the task's UserInfoActivity when the loading dialog is cancelled.
 */
package util;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	private final ProductInfoTask task;

	FinishOnCancelListener(ProductInfoTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.activity.finish();
	}
}
