package com.fensara.dev.widget;

/**
 * Counts the encourage screen down from 5 to 1, about once a second, then puts back the mode it
 * interrupted.
 */
final class EncourageTask implements Runnable {
    final Leitner_WidgetProvider1 provider;

    EncourageTask(Leitner_WidgetProvider1 provider) {
	this.provider = provider;
    }

    @Override
    public final void run() {
	try {
	    // From 5 this makes four decrements, then one last sleep: about five seconds. An interrupt
	    // cuts it short but still restores the mode.
	    while (Leitner_WidgetProvider1.countdown > 1) {
		Thread.sleep(1000);
		Leitner_WidgetProvider1.countdown--;
		provider.updateWidget();
	    }
	    Thread.sleep(1000);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
	Leitner_WidgetProvider1.viewMode = Leitner_WidgetProvider1.previousMode;
	provider.updateWidget();
    }
}
