package com.fensara.dev.widget;

import android.speech.tts.TextToSpeech;

/**
 * Called when the word has been spoken: the stop icon turns back into the speak icon.
 */
final class WidgetUpdateCallback implements TextToSpeech.OnUtteranceCompletedListener {
	final Leitner_WidgetProvider provider;

	WidgetUpdateCallback(Leitner_WidgetProvider provider) {
		this.provider = provider;
	}

	@Override
	public final void onUtteranceCompleted(String utteranceId) {
		Leitner_WidgetProvider.speaking = false;
		provider.updateWidget();
	}
}
