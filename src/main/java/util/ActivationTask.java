/*
 * Sends activation data to the activation server in the background and returns the response body
 * as a string, or null on any failure. The single String parameter is posted as the form field
 * ActivationData to the server URL from SecurityActivity, and the body is read up to the length
 * announced in the Content-Length header.
 */
package util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

final class ActivationTask extends AsyncTask<String, Integer, String> {
	@Override
	protected String doInBackground(String... params) {
		String data = params[0];
		String result = null;

		try {
			HttpPost httppost = new HttpPost(SecurityActivity.getServerUrl() + "/Activation.aspx");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("ActivationData", data));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpClient client = new DefaultHttpClient();
			// A zero connection timeout means the connect step never times out; reads time out
			// after 320 seconds.
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 0);
			HttpConnectionParams.setSoTimeout(client.getParams(), 320000);
			HttpResponse httpResponse = null;
			httpResponse = client.execute(httppost);
			// A missing Content-Length header throws here, and the catch below turns that into a
			// null result.
			int responseLength = Integer.parseInt(httpResponse.getFirstHeader("Content-Length").getValue());
			if (httpResponse.getStatusLine().getStatusCode() == 200 || responseLength > 0) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				if (responseLength < 0) {
					throw new IllegalArgumentException("Content-Length");
				}
				final ByteArrayOutputStream postedData = new ByteArrayOutputStream();
				final byte[] chunk = new byte[4096];

				// a single read may return only part of the body
				int offset = 0;
				int readLen;
				// Each read asks for at most the bytes still missing, so a Content-Length of 10000
				// is read as 4096, 4096 and 1808; a read returning zero or end of stream stops
				// early.
				while (offset < responseLength && (readLen = is.read(chunk, 0, Math.min(chunk.length, responseLength - offset))) > 0) {
					postedData.write(chunk, 0, readLen);
					offset += readLen;
				}
				result = new String(postedData.toByteArray());
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
