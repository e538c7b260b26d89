package com.cyrinex.wikileitner;

import android.app.Activity;
import android.os.Bundle;

import ir.pmpdevs.widget504.R;

/**
 * The launcher's splash screen; SplashDelayRunnable opens the settings after its delay.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The delay runs on its own thread, so onCreate returns and the splash layout draws.
		new Thread(new SplashDelayRunnable(this)).start();
	}
}
