package com.fensara.dev.widget;

/**
 * Draws the score prompt. It stays until one of its buttons restores the mode.
 */
final class ScorePopupTask implements Runnable {
	final Leitner_WidgetProvider provider;

	ScorePopupTask(Leitner_WidgetProvider provider) {
		this.provider = provider;
	}

	@Override
	public final void run() {
		// Redraws only once and schedules no later change of mode.
		provider.updateWidget();
	}
}
