/*
 * Receives the text-to-speech init result. On success it speaks through speakWithTts; on failure
 * it calls the engine's completion listener with a null utterance id.
 */
package com.cyrinex.wikileitner;

import android.speech.tts.TextToSpeech;

final class TtsInitListener implements TextToSpeech.OnInitListener {

	final TextSpeaker engine;

	TtsInitListener(TextSpeaker engine) {
		this.engine = engine;
	}

	@Override
	public final void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			engine.speakWithTts();
		} else {
			// When no listener is set, an init failure produces no callback.
			if (engine.listener != null) {
				engine.listener.onUtteranceCompleted(null);
			}
		}
	}
}
