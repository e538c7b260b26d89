/*
 * Drives the payment activity's WebView without a browser: the test fetches pages itself and hands
 * their HTML to the JavaScript bridge registered as HTMLOUT, as the injected script would. Unpaid
 * markup finishes the activity as cancelled with a toast. Markup carrying an activationCode opens
 * a dialog, and the code comes back as a long extra once the positive button is pressed.
 */
package util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PaymentActivityTest extends TestSupport {
	private PaymentActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
		// The lookup assumes the WebView is the first child of the content frame.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private ActivationBridge bridge() {
		return (ActivationBridge) shadowOf(webView).getJavascriptInterface("HTMLOUT");
	}

	@Test
	public void unpaidVerificationCancelsWithToast() throws Exception {
		ShadowWebView web = shadowOf(webView);
		String url = "http://wikibazaar.ir/payment?package=ir.pmpdevs.widget504&deviceId=" + AppUtils.getDeviceId2();
		assertEquals(url, web.getLastLoadedUrl());

		// the browser's part: open the page, follow its link, run the injected script
		Matcher link = Pattern.compile("href=\"(/[^\"]*verifyOnDevice)\"").matcher(fetch(url));
		assertTrue(link.find());
		String verifyUrl = "http://wikibazaar.ir" + link.group(1);
		// Finishing the verify page is expected to load a javascript: URL calling
		// HTMLOUT.processHTML; the test then makes that call itself with the page body, where (?s)
		// lets the pattern span line breaks.
		web.getWebViewClient().onPageFinished(webView, verifyUrl);
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
		bridge().processHTML(fetch(verifyUrl).replaceAll("(?s).*<body>(.*)</body>.*", "$1"));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(com.cyrinex.AppUtils.reshapeArabic("پرداخت انجام نشد"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidCodeIsReturnedWhenTheDialogCloses() throws Exception {
		// A JSON activationCode inside the markup counts as paid; the result is set only after the
		// button click is processed on the main looper.
		bridge().processHTML("<p>{\"activationCode\":42}</p>");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing() && !activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42L, shadowOf(activity).getResultIntent().getLongExtra("activationCode", 0));
		assertTrue(activity.isFinishing());
	}
}
