package com.cyrinex.wikileitner;

import android.speech.tts.TextToSpeech;

/**
 * Carries the level, position and step chosen on the sound quality bar until the preview utterance
 * ends.
 */
final class SoundQualityCallback implements TextToSpeech.OnUtteranceCompletedListener
{
    final int quality;
    final int progress;
    final double scale;
    SoundQualityCallback(LearningRateSeekListener listener, int _level, int _progress, double _step)
    {owner = listener; quality = _level; progress = _progress; scale = _step;}
    /**
     * Utterance callbacks can come from a non-UI thread, so the follow-up work is posted to the UI
     * thread.
     */
    public final void onUtteranceCompleted(String utteranceId) {owner.activity.runOnUiThread(new SoundQualityRunnable(this));}
    final LearningRateSeekListener owner;
}
