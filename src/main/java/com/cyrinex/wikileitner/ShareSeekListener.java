/*
 * A slide-to-share control. When released, the bar bounces back to zero unless it was pushed past
 * 80% of its range. In that case it snaps to the end and opens a send chooser offering the app's
 * own package file.
 */
package com.cyrinex.wikileitner;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.view.animation.BounceInterpolator;
import android.widget.SeekBar;

import com.cyrinex.AppUtils;

import java.io.File;

final class ShareSeekListener implements SeekBar.OnSeekBarChangeListener
{
    ShareSeekListener(SettingsActivity a) {activity = a;}
    final SettingsActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        double step = seekBar.getMax() * 0.8;
        // With a max of 100 the step is 80. Progress 85 gives floor(1.06)=1 and snaps to 100,
        // while progress 79 gives floor(0.99)=0 and snaps back to 0.
        int progress = (int) (Math.floor((double) seekBar.getProgress() / step) * seekBar.getMax());
        ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), progress);
        anim.setInterpolator(new BounceInterpolator());
        anim.setDuration(500L);
        anim.start();
        if (progress == seekBar.getMax())
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("application/zip");
                // The file at getPackageCodePath is shared as a zip file stream.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(activity.getPackageCodePath())));
                // Request code 1923 identifies this chooser when its result returns. Any exception
                // shows its message in a toast.
                activity.startActivityForResult(Intent.createChooser(intent, AppUtils.reshapeArabic("ارسال برنامه با")), 1923);
            }
            catch (Exception e) {AppUtils.showToastWithSizeOffset(activity, "خطا:\n"+e.getMessage(), 5);}
        }
    }
}
