/*
 * Finishes a sound-quality change after the sample has played: it stores the level, shows its
 * description and animates the bar to the matching stop.
 */
package com.cyrinex.wikileitner;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

import com.cyrinex.AppUtils;

import ir.pmpdevs.widget504.R;

final class SoundQualityRunnable implements Runnable
{
    SoundQualityRunnable(SoundQualityCallback c) {callback = c;}
    final SoundQualityCallback callback;

    @Override
    public final void run()
    {
        int level = callback.level;
        int progress = callback.progress;
        // Level 2 needs the gold unlock. The seek listener has already stored the new level, so
        // the value read back here is 2, becomes 0, and the position is recomputed as 0 times the
        // step.
        if ((level > 1) && !SettingsActivity.isGoldUnlocked())
        {
            SettingsActivity.scrollToView(callback.owner.activity, callback.owner.activity.findViewById(R.id.soundQualityPurchaseLayout));
            level = App.preferences.getInt("soundQuality", 0);
            if (level > 1) level = 0;
            progress = (int) (level * callback.step);
        }
        App.preferences.edit().putInt("soundQuality", level).commit();
        callback.owner.activity.soundQualityDescription.setText(AppUtils.reshapeArabic(callback.owner.activity.soundQualityDescriptions[level]));
        // The bar animates from its current position, which the seek listener may still be
        // animating, to the final stop.
        ObjectAnimator anim = ObjectAnimator.ofInt(callback.owner.activity.soundQualitySeekBar, "progress", callback.owner.activity.soundQualitySeekBar.getProgress(), progress);
        anim.setInterpolator(new DecelerateInterpolator(1.4f));
        anim.setDuration(300L);
        anim.start();
    }
}
