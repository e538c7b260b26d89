/*
 * When a recorded word sound finishes, releases the player and nulls the speaker's reference so
 * the next speakWord starts fresh. Then it calls the speaker's listener with a null id.
 */
package com.cyrinex.wikileitner;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
    final TextSpeaker speaker;
    PlaybackCompletionListener(TextSpeaker s) {speaker = s;}
    public final void onCompletion(MediaPlayer mp) {mp.release(); speaker.player = null; if (speaker.listener != null) speaker.listener.onUtteranceCompleted(null);}
}
