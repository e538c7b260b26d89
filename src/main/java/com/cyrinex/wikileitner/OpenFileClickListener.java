/*
 * Handles a dialog button by restoring data from the file at the stored Uri, then dismissing the
 * dialog.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;
import android.net.Uri;

import java.io.File;
import java.net.URI;

final class OpenFileClickListener implements
		DialogInterface.OnClickListener {
	final SettingsActivity activity;
	final Uri uri;

	OpenFileClickListener(SettingsActivity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// File(URI) needs an absolute file: URI; any other scheme makes it throw
		// IllegalArgumentException.
		SettingsActivity.restoreFromFile(new File(URI.create(uri.toString())));
		dialog.dismiss();
	}
}
