/*
 * Static helpers shared across the app: a persistent per-device UUID, soft keyboard hiding, an app
 * chooser dialog listing every activity that can handle an intent, and a network check that goes
 * beyond the connectivity state. setContext must run before getDeviceId2 or isNetworkAvailable,
 * since both use the stored context and fail without it.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class AppUtils {
	/**
	 * Set only through setContext; serves as the lock in getDeviceId2 and the source of system
	 * services.
	 */
	private static Context appContext;
	/**
	 * Cached device UUID; volatile so the unlocked first check in getDeviceId2 sees a fully
	 * published value.
	 */
	protected volatile static UUID deviceUuid;
	public static Random random = new Random();

	/**
	 * Returns the same UUID on every call and across runs: the first call reads it from the
	 * device_id preference or derives and stores it. Derived IDs are name-based UUIDs of the
	 * ANDROID_ID, or of the telephony device ID when ANDROID_ID is null or the one excluded value,
	 * and random only when both are missing; equal input strings always give equal UUIDs.
	 */
	public static UUID getDeviceId2() {
		if (deviceUuid == null) {
			// The second null check inside the lock stops two threads that both saw null from
			// computing and storing different IDs.
			synchronized (appContext) {
				if (deviceUuid == null) {
					final SharedPreferences sharedPrefs = appContext.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
					final String id = sharedPrefs.getString("device_id", null);
					if (id != null) {
						// Use the ids previously computed and stored in the prefs file
						deviceUuid = UUID.fromString(id);
					} else {
						final String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						// Use the Android ID unless it's broken, in which case fallback on deviceId,
						// unless it's not available, then fallback on a random number which we store
						// to a prefs file
						try {
							if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
								deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
							} else {
								final String deviceId = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
								deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						// Write the value out to the prefs file
						sharedPrefs.edit().putString("device_id", deviceUuid.toString()).commit();
					}
				}
			}
		}
		return deviceUuid;
	}

	/**
	 * Without a focused view there is no window token to pass, so the window is told to keep the
	 * soft keyboard hidden instead.
	 */
	public static void hideKeyboard(final Activity activity) {
		if (activity.getCurrentFocus() == null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Zero matching activities shows a toast, exactly one is launched directly with request code
	 * 1234 so its result returns to the activity, and two or more fill a dialog whose rows each
	 * carry a copy of the intent aimed at one activity.
	 */
	public static void startAppChooser(final Activity activity, final Intent intent, final String prompt) {
		final ArrayList<AppChooserItem> infoList = new ArrayList<AppChooserItem>();
		final PackageManager manager = activity.getPackageManager();
		final List<ResolveInfo> queryIntentActivities = manager.queryIntentActivities(intent, 0);

		final int size = queryIntentActivities.size();
		if (size == 0) {
			ArabicTextUtil.showToast(activity, "No Activity Found!");
		} else if (size == 1) {
			activity.startActivityForResult(intent, 1234);
		} else {
			for (final ResolveInfo resolveInfo : queryIntentActivities) {
				final AppChooserItem appInfo = new AppChooserItem();

				appInfo.label = activity.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo);
				appInfo.icon = activity.getPackageManager().getApplicationIcon(resolveInfo.activityInfo.applicationInfo);
				// Each row gets its own Intent copy so setting the component does not change the
				// caller's intent or the other rows.
				appInfo.intent = new Intent(intent);
				appInfo.intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				appInfo.intent.setFlags(intent.getFlags());
				appInfo.intent.setDataAndType(intent.getData(), intent.getType());
				infoList.add(appInfo);
			}
			final AppChooserAdapter arrayAdapter = new AppChooserAdapter(activity, infoList);
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(prompt);
			builder.setAdapter(arrayAdapter, new ActivityChooserClickListener(activity, infoList));
			final AlertDialog dialog = builder.create();
			dialog.show();
			ArabicTextUtil.applyFont(dialog.findViewById(android.R.id.content), 5);
		}
	}

	public static void setContext(final Context context) {
		appContext = context;
	}

	/**
	 * Same flow as the Activity version, but a single match is started with startActivity, so no
	 * result comes back, and clicks go to ContextChooserClickListener.
	 */
	public static void startAppChooser(final Context context, final Intent intent, final String prompt) {
		final ArrayList<AppChooserItem> infoList = new ArrayList<AppChooserItem>();
		final PackageManager manager = context.getPackageManager();
		final List<ResolveInfo> queryIntentActivities = manager.queryIntentActivities(intent, 0);

		final int size = queryIntentActivities.size();
		if (size == 0) {
			ArabicTextUtil.showToast(context, "No Activity Found!");
		} else if (size == 1) {
			context.startActivity(intent);
		} else {
			for (final ResolveInfo resolveInfo : queryIntentActivities) {
				final AppChooserItem appInfo = new AppChooserItem();

				appInfo.label = context.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo);
				appInfo.icon = context.getPackageManager().getApplicationIcon(resolveInfo.activityInfo.applicationInfo);
				appInfo.intent = new Intent(intent);
				appInfo.intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				appInfo.intent.setFlags(intent.getFlags());
				appInfo.intent.setDataAndType(intent.getData(), intent.getType());
				infoList.add(appInfo);
			}
			final AppChooserAdapter arrayAdapter = new AppChooserAdapter(context, infoList);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(prompt);
			builder.setAdapter(arrayAdapter, new ContextChooserClickListener(context, infoList));
			final AlertDialog dialog = builder.create();
			dialog.show();
			ArabicTextUtil.applyFont(dialog.findViewById(android.R.id.content), 5);
		}
	}

	/**
	 * Returns false at once when no active network is reported; otherwise runs InternetCheckTask
	 * and waits for its answer, blocking the caller for up to 30 seconds. A timeout, interruption
	 * or task failure is printed and yields false.
	 */
	public static boolean isNetworkAvailable() {
		boolean status = ((ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
		if (status) {
			// check for network availability, has a test timer
			status = false;
			final InternetCheckTask task = new InternetCheckTask();
			try {
				// check it up to 30 seconds long
				task.execute();
				status = task.get(30000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}
}
