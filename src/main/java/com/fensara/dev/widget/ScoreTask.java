package com.fensara.dev.widget;

/**
 * Draws the score prompt. It stays until one of its buttons restores the mode.
 */
final class ScoreTask implements Runnable {
    final Leitner_WidgetProvider1 provider;

    ScoreTask(Leitner_WidgetProvider1 provider) {
	this.provider = provider;
    }

    @Override
    public final void run() {
	// Redraws only once and schedules no later change of mode.
	provider.updateWidget();
    }
}
