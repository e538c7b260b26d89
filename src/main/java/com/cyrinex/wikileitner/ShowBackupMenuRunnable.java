/*
 * Posted task that shows the activity's backup menu with the given view, delaying the show until
 * the runnable is executed.
 */
package com.cyrinex.wikileitner;

import android.view.View;

final class ShowBackupMenuRunnable implements Runnable {

    private final SettingsActivity activity;
    private final View view;

    ShowBackupMenuRunnable(SettingsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        activity.backupMenu.show(view);
    }
}
