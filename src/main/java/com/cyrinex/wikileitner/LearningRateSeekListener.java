/*
 * Snaps the learning-rate and sound-quality seek bars to one of three stops when the user lets go,
 * stores the chosen level in preferences and updates the matching description text. Learning-rate
 * stops above the first need the gold unlock. They map to stored rates of 5, 12 or 25. The
 * sound-quality bar also plays the current word through a TextSpeaker, loading entity 1 if no word
 * is set yet. The speaker's callback rechecks that level after the sample finishes. In every case
 * the bar animates to its snapped position.
 */
package com.cyrinex.wikileitner;

import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.text.Html;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import com.cyrinex.AppUtils;

import ir.pmpdevs.widget504.R;

final class LearningRateSeekListener implements SeekBar.OnSeekBarChangeListener
{
    LearningRateSeekListener(SettingsActivity a) {activity = a;}
    final SettingsActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        // getMax()/2 is integer division, so a max of 100 gives a step of 50. Progress 70 gives
        // 70/50=1.4, which rounds to 1, so progress snaps to 50 and the level is 1.
        double step = seekBar.getMax() / 2;
        int progress = (int) (Math.round((double) seekBar.getProgress() / step) * step);
        int level = (int) (progress / step);
        if (seekBar == activity.learningRateSeekBar)
        {
            // Without the unlock, the screen scrolls to the purchase area and the bar falls back
            // to the first stop before the rate is stored.
            if ((level > 0) && !SettingsActivity.isGoldUnlocked())
            {
                SettingsActivity.scrollToView(activity, activity.findViewById(R.id.learningRatePurchaseLayout));
                level = 0;
                progress = 0;
            }
            if (level == 0) App.preferences.edit().putInt("learningRate", 5).commit();
            else if (level == 1) App.preferences.edit().putInt("learningRate", 12).commit();
            else App.preferences.edit().putInt("learningRate", 25).commit();
            activity.learningRateDescription.setText(Html.fromHtml(AppUtils.reshapeArabic(activity.learningRateDescriptions[level])));
            // Flags that the widget must be rebuilt to pick up the new rate.
            activity.widgetResetPending = true;
        }
        else if (seekBar == activity.soundQualitySeekBar)
        {
            // The level is stored before the sample plays, and SoundQualityRunnable reads this
            // stored value back when it checks the unlock.
            App.preferences.edit().putInt("soundQuality", level).commit();
            activity.soundQualityDescription.setText(AppUtils.reshapeArabic(activity.soundQualityDescriptions[level]));
            if (App.database != null)
            {
                // A word is needed to play a sample, so entity 1 is loaded once and kept on the
                // activity for later changes.
                if (activity.currentWord == null)
                {
                    //get first entry of the leitner
                    Cursor currentWordCursor = App.database.rawQuery("select * from Entities where _id=1", null);
                    if (currentWordCursor.getCount() == 1)
                    {
                        currentWordCursor.moveToFirst();
                        activity.currentWord = new WordEntry();
                        EntityRecord.populateFromCursor(activity.currentWord, currentWordCursor);
                    }
                    currentWordCursor.close();
                }
                // forceToPlayAudio is true so that quality 2 plays the recorded sound even without
                // the unlock. The callback carries the level and the snapped position so the
                // unlock check can run after playback.
                new TextSpeaker(new SoundQualityCallback(this, level, progress, step)).speakWord(activity.currentWord, true);
            }
        }

        // The bar moves from where the finger left it to the snapped stop. For the sound bar,
        // SoundQualityRunnable may animate it again afterwards.
        ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), progress);
        anim.setInterpolator(new DecelerateInterpolator(1.4f));
        anim.setDuration(300L);
        anim.start();
    }
}
