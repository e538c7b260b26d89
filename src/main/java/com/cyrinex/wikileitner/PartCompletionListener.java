/*
 * When a queued audio part ends, this deletes its file at the head of the speaker's queue and
 * releases the player. It then starts the next part on a new thread or, once the queue is empty,
 * tells the speaker's listener with a null id.
 */
package com.cyrinex.wikileitner;

import android.media.MediaPlayer;

import java.io.File;

final class PartCompletionListener implements MediaPlayer.OnCompletionListener {

	final PlayNextRunnable playNext;

	PartCompletionListener(PlayNextRunnable playNext) {
		this.playNext = playNext;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		synchronized (playNext.speaker.queue) {
			File tmpFile = playNext.speaker.queue.get(0);
			tmpFile.delete();
			playNext.speaker.queue.remove(0);
			mp.release();
			playNext.speaker.player = null;
			if (playNext.speaker.queue.size() > 0) {
				new Thread(playNext.speaker.playNextRunnable).start();
			} else {
				if (playNext.speaker.listener != null) {
					playNext.speaker.listener.onUtteranceCompleted(null);
				}
			}
		}
	}
}
