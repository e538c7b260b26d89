/*
 * Starts playing the first queued speech file when no player is active, and attaches a
 * PartCompletionListener built from this runnable.
 */
package com.cyrinex.wikileitner;

import android.media.MediaPlayer;

import java.io.File;
import java.util.Iterator;

final class PlayNextRunnable implements Runnable
{
    final TextSpeaker speaker;
    PlayNextRunnable(TextSpeaker s) {speaker = s;}
    public final void run()
    {
        // The queue lock is the one TtsDownloader holds when it queues a file and checks player,
        // so the two don't both start a player.
        synchronized (speaker.queue)
        {
            if (speaker.player == null && speaker.queue.size() > 0)
                try
            {
                speaker.player = new MediaPlayer();
                speaker.player.setDataSource(speaker.queue.get(0).getAbsolutePath());
                speaker.player.setOnCompletionListener(new PartCompletionListener(this));
                speaker.player.prepare();
                speaker.player.start();
            }
            catch (Exception e)
            {
                // On any failure, such as a bad or unreadable file, the player is released and
                // every queued file is deleted, which drops the rest of the utterance.
                if (speaker.player != null) speaker.player.release();
                speaker.player = null;
                //clear the queue
                Iterator<File> i = speaker.queue.iterator();
                while(i.hasNext()) i.next().delete();
                speaker.queue.clear();
            }
        }
    }
}
