/*
 * Drives the payment WebView. A cancelable spinner dialog is shown while each page loads, and
 * cancelling it finishes the activity. Pages with certificate errors are refused. When a page
 * whose URL ends in verifyOnDevice finishes, JavaScript passes the body's innerHTML to processHTML
 * on an object exposed as HTMLOUT, the same method ActivationBridge exposes to JavaScript.
 */
package util;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrinex.AppUtils;

final class PaymentWebClient extends WebViewClient
{
	final PaymentActivity activity;
	ProgressDialog progressDialog;
	
	PaymentWebClient(PaymentActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		// never load the payment page over a connection with an invalid certificate
		handler.cancel();
	}

	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The dialog is created and styled once, then reused: each page start shows it again and
        // each page finish dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("لطفا کمی صبر کنید...");
            // Cancelling by back key or outside touch goes through CancelFinishListener and closes
            // the whole payment activity.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new CancelFinishListener(this));
            progressDialog.show();
            AppUtils.applyFontWithSizeOffset(progressDialog.getWindow().getDecorView(), 10);
        } 
        else {
            progressDialog.show();
        }
        super.onPageStarted(view, url, favicon);
    }
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning false keeps every navigation inside this WebView rather than handing it to
		// another app.
		return false;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
        if (progressDialog != null)
            progressDialog.dismiss();
        
        // Only the verification page's body is sent to the bridge; earlier pages in the flow just
        // close the spinner.
        if (url.endsWith("verifyOnDevice"))
            view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML);");
    }
}
