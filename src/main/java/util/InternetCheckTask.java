/*
 * Checks in the background whether the activation server answers a GET within the 5-second connect
 * and read timeouts. Any exception counts as no connection and gives false.
 */
package util;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

final class InternetCheckTask extends AsyncTask<Void, Integer, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
		final HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
		try {
			final HttpResponse httpResponse = client.execute(new HttpGet(SecurityActivity.getServerUrl()));
			// any status line means the server answered
			return httpResponse.getStatusLine() != null;
		} catch (final Exception e) {
			return false;
		} finally {
			// This runs on every path, the returns above included, so the client's connections are
			// always freed.
			client.getConnectionManager().shutdown();
		}
	}
}
