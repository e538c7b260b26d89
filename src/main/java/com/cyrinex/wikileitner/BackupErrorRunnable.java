/*
 * Runnable that shows a backup-creation error toast, its text enlarged by five.
 */
package com.cyrinex.wikileitner;

import com.cyrinex.AppUtils;

final class BackupErrorRunnable implements Runnable {

    @Override
    public final void run() {
        AppUtils.showToastWithSizeOffset(App.instance, "خطا در تهیه پشتیبان", 5);
    }
}
