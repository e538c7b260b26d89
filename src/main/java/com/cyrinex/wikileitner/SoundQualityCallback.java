/*
 * Holds the level, snapped position and step chosen on the sound-quality bar until the sample
 * utterance ends. It then runs a SoundQualityRunnable on the UI thread, because completion can be
 * reported from the download thread.
 */
package com.cyrinex.wikileitner;

import android.speech.tts.TextToSpeech;

final class SoundQualityCallback implements TextToSpeech.OnUtteranceCompletedListener
{
    final int level;
    final int progress;
    final double step;
    SoundQualityCallback(LearningRateSeekListener listener, int level, int progress, double step)
    {owner = listener; this.level = level; this.progress = progress; this.step = step;}
    public final void onUtteranceCompleted(String utteranceId) {owner.activity.runOnUiThread(new SoundQualityRunnable(this));}
    final LearningRateSeekListener owner;
}
