package com.fensara.dev.widget;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

/**
 * Called when the word has been spoken: the stop icon turns back into the speak icon. Speech and
 * downloads report from their own threads, so the flag and the redraw go to the main thread.
 */
final class SpeechListener implements TextToSpeech.OnUtteranceCompletedListener, Runnable {
    final Leitner_WidgetProvider1 provider;

    SpeechListener(Leitner_WidgetProvider1 provider) {
	this.provider = provider;
    }

    @Override
    public final void onUtteranceCompleted(String utteranceId) {
	new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public final void run() {
	Leitner_WidgetProvider1.speaking = false;
	provider.updateWidget();
    }
}
