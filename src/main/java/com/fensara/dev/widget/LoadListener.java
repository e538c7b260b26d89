package com.fensara.dev.widget;

import com.cyrinex.wikileitner.App;

/**
 * Redraws the widget once DatabaseInitTask has opened the database; a failed open draws nothing,
 * so no new task is started.
 */
final class LoadListener implements Runnable {
    final Leitner_WidgetProvider1 provider;

    LoadListener(Leitner_WidgetProvider1 provider) {
	this.provider = provider;
    }

    @Override
    public final void run() {
	// After a failed open, App.database is still null and the widget keeps its current look.
	if (App.database != null)
	    provider.updateWidget();
    }
}
