/*
 * Completion callback AlarmReceiver hands to DatabaseInitTask; it writes the "auto" backup only if
 * a database is open by then.
 */
package com.cyrinex.wikileitner;

final class AutoBackupRunnable implements Runnable {
    private final AlarmReceiver receiver;

    AutoBackupRunnable(AlarmReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (App.database != null) SettingsActivity.writeBackup("auto");
    }
}
