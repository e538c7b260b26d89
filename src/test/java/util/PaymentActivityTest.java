package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	private PaymentActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		LoopbackServer.start();
		activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void unpaidVerificationCancelsWithToast() throws Exception {
		final ShadowWebView web = shadowOf(webView);
		final String url = "http://wikibazaar.ir/payment?package=ir.pmpdevs.widget504&deviceId=" + AppUtils.getDeviceId2();
		assertEquals(url, web.getLastLoadedUrl());

		// the browser's part: open the page, follow its link, run the injected script
		final Matcher link = Pattern.compile("href=\"(/[^\"]*verifyOnDevice)\"").matcher(TestSupport.fetch(url));
		assertTrue(link.find());
		final String verifyUrl = "http://wikibazaar.ir" + link.group(1);
		final String page = TestSupport.fetch(verifyUrl);
		web.getWebViewClient().onPageFinished(webView, verifyUrl);
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
		final String body = page.replaceAll("(?s).*<body>(.*)</body>.*", "$1");
		((ActivationBridge) web.getJavascriptInterface("HTMLOUT")).processHTML(body);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(com.cyrinex.AppUtils.reshapeArabic("پرداخت انجام نشد"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidCodeIsReturnedWhenTheDialogCloses() throws Exception {
		((ActivationBridge) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML("<p>{\"activationCode\":42}</p>");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing() && !activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(42L, shadowOf(activity).getResultIntent().getLongExtra("activationCode", 0));
	}
}
