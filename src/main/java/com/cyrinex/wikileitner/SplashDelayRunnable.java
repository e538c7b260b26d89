/*
 * Blocks its thread for two seconds, then starts the settings activity and finishes the splash. If
 * the sleep is interrupted, both steps are skipped and only the stack trace is printed.
 */
package com.cyrinex.wikileitner;

import android.content.Intent;

final class SplashDelayRunnable implements Runnable
{
    final SplashActivity activity;
    SplashDelayRunnable(SplashActivity a) {activity = a;}

    public void run()
    {
        try
        {
            Thread.sleep(2000);
            Intent intent = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
        catch (Exception e) {e.printStackTrace();}
    }
}
