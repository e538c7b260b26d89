/*
 * Calls the settings activity's reset handler with a null view, skipping it while App.database is
 * null.
 */
package com.cyrinex.wikileitner;

final class ResetLeitnerRunnable implements Runnable
{
    ResetLeitnerRunnable(SettingsActivity a) {activity = a;}
    final SettingsActivity activity;

    @Override
    public final void run()
    {
        if (App.database != null)
            activity.resetLeitnerClicked(null);
    }
}
