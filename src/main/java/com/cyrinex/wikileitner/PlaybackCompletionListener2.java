package com.cyrinex.wikileitner;

import android.media.MediaPlayer;

import java.io.File;

final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {

	final PlayNextRunnable speechQueue;

	PlaybackCompletionListener2(PlayNextRunnable speechQueue) {
		this.speechQueue = speechQueue;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		// Holding the queue lock keeps the head removal and the empty check together with
		// producers adding clips.
		synchronized (speechQueue.speaker.queue) {
			File tmpFile = speechQueue.speaker.queue.get(0);
			tmpFile.delete();
			speechQueue.speaker.queue.remove(0);
			mp.release();
			speechQueue.speaker.player = null;
			// Only the last clip in the queue reports completion to the listener; a non-empty
			// queue hands off to a new thread instead.
			if (speechQueue.speaker.queue.size() > 0) {
				new Thread(speechQueue.speaker.playNextRunnable).start();
			} else {
				if (speechQueue.speaker.listener != null) {
					speechQueue.speaker.listener.onUtteranceCompleted(null);
				}
			}
		}
	}
}
