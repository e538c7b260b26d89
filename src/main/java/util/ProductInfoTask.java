/*
 * Loads this app's product record from a web API in the background and fills four text views of a
 * UserInfoActivity with name, price, discount and final price. onPreExecute shows a cancelable
 * spinner kept in progressDialog, doInBackground returns the raw response text or null, and
 * onPostExecute closes the spinner and parses the text on the UI thread. Cancelling the spinner
 * finishes the activity.
 */
package util;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import ir.pmpdevs.widget504.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

final class ProductInfoTask extends AsyncTask<Object, Integer, String> {
	final UserInfoActivity activity;
	ProgressDialog progressDialog;

	ProductInfoTask(UserInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;

		final String url = "http://wikibazaar.ir/api/products?package="+ activity.getPackageName();

		final HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 7000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 7000);
		final HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200 || statusCode == 206) {
				final HttpEntity httpEntity = httpResponse.getEntity();
				final InputStream is = httpEntity.getContent();
				final byte[] data = new byte[30000];
				int readLen = 0;
				// Reads until the stream ends or the 30000-byte array is full; a longer response
				// is cut at that size.
				for (int i = 0; (readLen = is.read(data, i, data.length - i)) > 0; i += readLen);
				is.close();
				Thread.sleep(300);
				result = new String(data, "utf-8");
			} else {
				// Any status other than 200 or 206 leads to the catch below and a null result.
				throw new Exception("network not found");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		String json = result;

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// nothing to show when the download failed
		if (json == null) {
			return;
		}

		TextView productNameTextView = (TextView) activity.findViewById(R.id.productNameTextView);
		TextView priceTextView = (TextView) activity.findViewById(R.id.priceTextView);
		TextView discountTextView = (TextView) activity.findViewById(R.id.discountTextView);
		TextView finalPriceTextView = (TextView) activity.findViewById(R.id.finalPriceTextView);

		try {
			// Escaped double quotes inside values are turned into single quotes before parsing.
			json = json.replace("\\\"", "'");
			JSONObject jsonObject = new JSONObject(json);
			jsonObject = jsonObject.getJSONObject("data");
			productNameTextView.setText("نام محصول: "+ jsonObject.getString("name"));
			priceTextView.setText("قیمت: "+ jsonObject.getString("price") +" ریال");
			discountTextView.setText("درصد تخفیف: "+ jsonObject.getString("discount") +"%");
			double discountPercentage = jsonObject.getDouble("discount");
			// Example: price 120000 and discount 15 give 120000 × 0.85 = 102000; the cast to int
			// drops any fraction.
			finalPriceTextView.setText("قیمت نهایی: "+ ((int) (jsonObject.getInt("price") * (1.0 - (discountPercentage / 100.0)))) +"ریال");
			// The views are shown only after all four texts are set, so a missing key or bad JSON
			// leaves them as they were.
			productNameTextView.setVisibility(View.VISIBLE);
			priceTextView.setVisibility(View.VISIBLE);
			discountTextView.setVisibility(View.VISIBLE);
			finalPriceTextView.setVisibility(View.VISIBLE);

			ArabicTextUtil.applyFont(activity, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		// Created here on the UI thread; onPostExecute checks it for null before dismissing.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("لطفا کمی صبر کنید...");
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new FinishOnCancelListener(this));
		progressDialog.show();
		ArabicTextUtil.applyFont(progressDialog.getWindow().getDecorView(), 10);
	}
}
