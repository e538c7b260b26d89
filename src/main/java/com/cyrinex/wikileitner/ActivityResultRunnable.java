/*
 * Keeps the three onActivityResult arguments so that the settings activity's result handling can
 * run later as a Runnable, using the values fixed at construction.
 */
package com.cyrinex.wikileitner;

import android.content.Intent;

final class ActivityResultRunnable implements Runnable
{
    ActivityResultRunnable(SettingsActivity a, int rc, int trc, Intent r)
    {
        activity = a;
        requestCode = rc;
        resultCode = trc;
        data = r;
    }

    final SettingsActivity activity;
    final int requestCode;
    final int resultCode;
    final Intent data;

    @Override
    public final void run() {activity.onActivityResult(requestCode, resultCode, data);}
}
