/*
 * Shows the server's payment page for this package and device in a full-screen WebView with
 * JavaScript on. An ActivationBridge is exposed to the page as HTMLOUT, and PaymentWebClient
 * handles navigation.
 */
package util;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PaymentActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is set before getDeviceId2 is called below.
		AppUtils.setContext(getApplicationContext());

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ActivationBridge(this), "HTMLOUT");
		webView.setWebViewClient(new PaymentWebClient(this));
		setContentView(webView);
		webView.loadUrl(SecurityActivity.getServerUrl() + "/payment?package=" + getPackageName() + "&deviceId=" + AppUtils.getDeviceId2().toString());
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity goes away, which frees its resources.
		webView.destroy();
		super.onDestroy();
	}
}
