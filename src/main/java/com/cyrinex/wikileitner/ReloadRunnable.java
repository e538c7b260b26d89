/*
 * Refreshes the settings screen statistics, but does nothing while App.database is null.
 */
package com.cyrinex.wikileitner;

final class ReloadRunnable implements Runnable
{
    ReloadRunnable(SettingsActivity a) {activity = a;}
    final SettingsActivity activity;

    @Override
    public final void run()
    {
        if (App.database != null)
        {
            activity.refreshStatistics();
        }
    }
}
