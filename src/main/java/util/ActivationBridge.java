/*
 * Receives the body HTML of the payment result page from JavaScript, parses it as JSON and ends
 * the payment activity with the outcome. A negative activationCode cancels the activity and shows
 * a toast. Any other code is shown in a dialog, and ActivationResultListener returns it as
 * RESULT_OK once that dialog closes. Pages without an activationCode key are ignored.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JavascriptInterface;

import ir.pmpdevs.widget504.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyrinex.AppUtils;
import com.cyrinex.AppUtils2;

public final class ActivationBridge
{
    final PaymentActivity activity;
    
    public ActivationBridge(PaymentActivity activity)
    {
       this.activity = activity;
    }
        
    @JavascriptInterface
    public void processHTML(String html) throws JSONException
    {
        // The stripped text must form a JSON object; anything else throws a JSONException out to
        // the JavaScript caller.
        JSONObject jobj = new JSONObject(AppUtils2.stripHtml(html));
        if (jobj.has("activationCode"))
        {
            long activationCode = jobj.getLong("activationCode");
            // A negative code marks a failed purchase: the page's message field is shown and no
            // code is returned.
            if (activationCode < 0)
            {
                activity.setResult(Activity.RESULT_CANCELED);
                AppUtils.showToast(activity, jobj.getString("message"));
                activity.finish();
                return;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("تبریک")
            .setMessage("خرید شما با موفقیت ثبت گردید!\nکد فعالسازی شما "+activationCode+" می باشد.\nلطفا این کد را یادداشت کرده و نزد خود نگهدارید")
            .setCancelable(true)
            .setPositiveButton(activity.getString(R.string.ok), new DismissClickListener(this));
            AlertDialog alert = builder.create();
            // A cancelable dialog also dismisses when cancelled, so the OK button and the back key
            // both reach this listener and deliver the code.
            alert.setOnDismissListener(new ActivationResultListener(this, activationCode));
            alert.show();
            AppUtils.applyFontWithSizeOffset(alert.findViewById(android.R.id.content), 5);
        }
    }
}
