/*
 * Opens the app's SQLite database on a worker thread, first installing or upgrading it from a
 * zipped raw resource. initDatabase returns an error message or null, and onPostExecute shows any
 * message as a toast and then runs the finish callback. The handle lives in App.database, and each
 * phase locks App.instance, so once one task has opened it, later tasks return at once. On an
 * upgrade, user data is saved to an "upgrade" backup before the old file is deleted, and restored
 * into the fresh copy.
 */
package com.cyrinex.wikileitner;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;

import com.cyrinex.AppUtils;

import ir.pmpdevs.widget504.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DatabaseInitTask extends
		AsyncTask<Object, Object, Object> {

	/**
	 * Kept as a field so copyBundledDatabase can close it after extraction.
	 */
	InputStream resourceStream = null;
	Runnable onFinished;
	/**
	 * Set by initDatabase before copyBundledDatabase runs, since extraction writes into this
	 * directory.
	 */
	File databaseDir = null;
	Context context;
	boolean showProgress = false;
	/**
	 * Created in onPreExecute only when showProgress is true and no database is open yet;
	 * otherwise it stays null.
	 */
	ProgressDialog progressDialog = null;

	public DatabaseInitTask(Context ctx, Runnable onFinished, boolean showPd) {
		this.onFinished = onFinished;
		this.context = ctx;
		this.showProgress = showPd;
	}

	private String initDatabase() {

		// Holding the lock makes the check and the open one step. An already open database returns
		// null, which means no error.
		synchronized (App.instance) {
			if (App.database != null) {
				return null;
			}

			this.databaseDir = new File(App.getDatabasesDirPath());
			// Below API level 8 the directory comes from the files dir path with "files" replaced
			// by "databases", and it is created if missing.
			if (Build.VERSION.SDK_INT < 8) {
				this.databaseDir = new File(context.getFilesDir().toString()
						.replace("files", "databases"));
				if (!this.databaseDir.exists())
					this.databaseDir.mkdirs();
			}

			File dbFileName = new File(this.databaseDir, "WikiLeitnerdb.s3db");

			int databaseVersion = Integer.parseInt(context
					.getString(R.string.databaseVersion));

			// Default installed version: 0 if a database file exists without a version file, and
			// -1 if no database file exists. Example: target 3 with a file but no version file
			// gives 0, so the file is upgraded, and its backup later restored.
			int installedDatabaseVersion = (dbFileName.exists() ? 0 : -1);
			try {
				File f = new File(this.databaseDir, "databaseVersion.txt");
				byte[] buffer = null;
				if (!f.exists()) {
					buffer = null;
				} else {
					FileInputStream stream = new FileInputStream(f);
					buffer = new byte[stream.available()];
					stream.read(buffer);
					stream.close();
				}
				// A version file overrides the default. A parse or read error lands in the catch
				// and keeps the default.
				installedDatabaseVersion = buffer != null ? Integer
						.parseInt(new String(buffer, "utf-8"))
						: installedDatabaseVersion;
			} catch (Exception e) {
				// an unreadable version file keeps the default version
			}

			try {
				String errMessage = null;
				boolean oldDatabaseKept = false;
				if (dbFileName.exists()) {
					// For an older install, App.database is opened read-only before writeBackup
					// and closed after it. If the backup succeeds, the file is deleted to force a
					// fresh copy; if it fails, the old file is kept.
					if (databaseVersion > installedDatabaseVersion) {
						App.database = SQLiteDatabase.openDatabase(
								dbFileName.getPath(), null,
								SQLiteDatabase.OPEN_READONLY);

						if (SettingsActivity.writeBackup("upgrade")) {
							App.database.close();
							dbFileName.delete();
						} else {
							App.database.close();
							oldDatabaseKept = true;
						}
					}
				}
				// Reached on a first install or after the old file was deleted. The version file
				// is written only after a successful extract.
				if (!dbFileName.exists()) {

					errMessage = copyBundledDatabase();

					if (errMessage != null) {
						return errMessage;
					}
					this.writeFile(new File(dbFileName.getParent(),
							"databaseVersion.txt"), String
							.valueOf(databaseVersion).getBytes("utf-8"));
				}

				App.database = SQLiteDatabase.openDatabase(dbFileName.getPath(),
						null,
						SQLiteDatabase.OPEN_READWRITE);

				// User data is restored only on an upgrade from an existing install (installed
				// version 0 or higher), never on a first install, nor onto an old file that was
				// kept because its backup failed.
				if (!oldDatabaseKept && installedDatabaseVersion >= 0
						&& databaseVersion > installedDatabaseVersion) {
					SettingsActivity.restoreBackup("upgrade");
				}

				// Always null here, because a copy error has already returned above.
				return errMessage;

			} catch (Exception ex) {
				// Any failure in the normal path falls back to extracting the bundled database
				// again over the same file, then reopening it.
				ex.printStackTrace();
				try {
					String errMessage = copyBundledDatabase();
					if (errMessage == null) {
						this.writeFile(new File(dbFileName.getParent(),
								"databaseVersion.txt"), String
								.valueOf(databaseVersion).getBytes("utf-8"));
						App.database = SQLiteDatabase.openDatabase(
								dbFileName.getPath(), null,
								SQLiteDatabase.OPEN_READWRITE);

						if (installedDatabaseVersion >= 0
								&& databaseVersion > installedDatabaseVersion) {
							SettingsActivity.restoreBackup("upgrade");
						}
					} else
						return errMessage;
				} catch (Exception ex2) {
					// If the fallback also fails, App.database is cleared and the first
					// exception's message is returned.
					ex2.printStackTrace();
					AppUtils.showToastWithSizeOffset(context, ex2.getMessage(), 5);
					App.database = null;
					return ex.getMessage();
				}
			}

			return null;
		}
	}

	/**
	 * Extracts only the first zip entry, under its entry name, into databaseDir. It returns null
	 * on success, or a message when there is no entry, space is short, or an exception occurs.
	 */
	private static String extractDatabaseZip(InputStream is,
			File databaseDir) {
		// Create a buffer for input stream
		byte[] buffer = new byte[16384];
		ZipInputStream zstream = null;
		FileOutputStream file = null;
		try {
			// Open zip file for reading

			zstream = new ZipInputStream(new BufferedInputStream(
					is, 256 * 1024));
			File extractedFile = null;

			// Get first entry of zip file. ZipEntry contains some information about a file in zip file
			ZipEntry entry = zstream.getNextEntry();
			if (entry == null)
				return "دیتا بیس یافت نشد!";

			extractedFile = new File(databaseDir, entry.getName());
			StatFs f = new StatFs(databaseDir.getPath());
			// The values are cast to long before multiplying so large volumes do not overflow int.
			// For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000, which is beyond the int
			// range.
			long sdAvailSize = (long)f.getAvailableBlocks() * (long)f.getBlockSize();
			
			// getSize() returns -1 when the entry size is unknown, and -1 always passes this
			// check.
			if (sdAvailSize >= entry.getSize()) {
				extractedFile.createNewFile();
				file = new FileOutputStream(extractedFile);
				BufferedOutputStream ostream = new BufferedOutputStream(file, 256 * 1024);

				int count;
				// read returns -1 at the end of the entry, which ends the loop.
				while ((count = zstream.read(buffer)) > 0) {
					// Write the data read from the zip entry to the file
					ostream.write(buffer, 0, count);
				}

				// Close output stream of file
				ostream.close();
				file.close();
			} else {
				return "فضای کافی بر روی کارت حافظه موجود نیست!";
			}

			// Close zip input stream
			zstream.close();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			// After an error the streams are still open; closing them again is harmless.
			try {
				if (file != null)
					file.close();
				if (zstream != null)
					zstream.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * Overwrites the file with the given bytes. createNewFile does nothing if the file exists, and
	 * FileOutputStream truncates it.
	 */
	private void writeFile(File destFilePath, byte[] buffer) throws IOException {
		destFilePath.createNewFile();

		FileOutputStream stream = new FileOutputStream(destFilePath);
		stream.write(buffer);
		stream.close();
	}

	/**
	 * Opens the raw resource and extracts it into databaseDir, which must already be set. Returns
	 * null or an error message.
	 */
	private String copyBundledDatabase() {
		String errMessage;
		try {
			this.resourceStream = this.context.getResources().openRawResource(
					R.raw.wikileitnerdb);

			errMessage = extractDatabaseZip(resourceStream,
					this.databaseDir);

			resourceStream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			errMessage = ex.getMessage();
		}
		return errMessage;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return this.initDatabase();
	}

	@Override
	protected final void onPostExecute(Object data) {

		// This is initDatabase's result: an error message, or null on success.
		String errMessage = (String) data;
		synchronized (App.instance) {
			// The spinner is dismissed before the callback runs, so it is gone by then.
			if (this.showProgress && this.progressDialog != null) {
				this.progressDialog.dismiss();
			}

			if (errMessage != null)
				AppUtils.showToastWithSizeOffset(App.instance, errMessage, 5);

			if (this.onFinished != null) {
				this.onFinished.run();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		synchronized (App.instance) {
			// The spinner is shown only when a database still has to be opened. It is not
			// cancelable, so the user waits for the result.
			if (App.database == null) {
				if (this.showProgress) {
					progressDialog = new ProgressDialog(this.context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(context
							.getString(R.string.initMessageText));
					progressDialog.setCancelable(false);
					progressDialog.show();
					AppUtils.applyFontWithSizeOffset(
							progressDialog.getWindow().getDecorView(), 10);
				}
			}
		}
	}
}
