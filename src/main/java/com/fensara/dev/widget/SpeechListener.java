package com.fensara.dev.widget;

import android.speech.tts.TextToSpeech;

/**
 * Called when the word has been spoken: the stop icon turns back into the speak icon.
 */
final class SpeechListener implements TextToSpeech.OnUtteranceCompletedListener {
    final Leitner_WidgetProvider1 provider;

    SpeechListener(Leitner_WidgetProvider1 provider) {
	this.provider = provider;
    }

    @Override
    public final void onUtteranceCompleted(String utteranceId) {
	Leitner_WidgetProvider1.speaking = false;
	provider.updateWidget();
    }
}
