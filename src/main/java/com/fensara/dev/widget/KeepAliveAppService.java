package com.fensara.dev.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by App.onCreate so that the process, and with it the widgets' static state, stays
 * alive. It does no work of its own.
 */
public class KeepAliveAppService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to restart the service after the process is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
