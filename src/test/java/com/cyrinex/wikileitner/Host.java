package com.cyrinex.wikileitner;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.android.internal.appwidget.IAppWidgetService;

import com.fensara.dev.widget.Leitner_WidgetProvider;
import com.fensara.dev.widget.Leitner_WidgetProvider1;

import ir.pmpdevs.widget504.R;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device and the home screen do for the app under Robolectric, and no more: free space
 * for the databases folder, media that plays, a widget service that draws a provider's views on
 * its placed widgets, placing widgets, sending their broadcasts and letting tasks finish.
 */
public final class Host {
	/** A device's toasts (target SDK 25) have a text view, which the toast helpers style; Robolectric's have none. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			toast.setView(ToastPresenter.getTextToastView(context, text));
			return toast;
		}
	}

	/**
	 * Never reset, so ids keep growing across tests in the same JVM and no two placed widgets
	 * share an id.
	 */
	private static int nextWidgetId = 1;

	/** Each test starts as a new process of the app: no open database, widgets or speech engine. */
	public static void prepare() {
		if (App.database != null)
			App.database.close();
		App.database = null;
		// Reset to null, as at process start.
		for (String field : new String[] { "databasesDirPath", "filesDirPath" })
			ReflectionHelpers.setStaticField(App.class, field, null);
		ReflectionHelpers.setStaticField(TextSpeaker.class, "ttsEngine", null);
		ReflectionHelpers.setStaticField(SettingsActivity.class, "current", null);
		for (Class<?> provider : new Class<?>[] { Leitner_WidgetProvider.class, Leitner_WidgetProvider1.class }) {
			for (String field : new String[] { "appWidgetManager", "cardIds" })
				ReflectionHelpers.setStaticField(provider, field, null);
			for (String field : new String[] { "speaking", "showHelp0", "showHelp1", "showHelp2", "showHelp3" })
				ReflectionHelpers.setStaticField(provider, field, false);
			ReflectionHelpers.setStaticField(provider, "cardSide", 0);
		}
		// Ample free space by default. A test can register less afterwards, as the no-space test
		// does.
		ShadowStatFs.registerStats(App.getDatabasesDirPath(), 100000, 100000, 100000);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
		AppWidgetManager manager = AppWidgetManager.getInstance(App.instance);
		// The proxy stands in for the widget service. updateAppWidgetProvider becomes an update of
		// every bound widget of that provider; every other call returns false, 0 or null.
		ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] { IAppWidgetService.class }, (proxy, method, args) -> {
					if (method.getName().equals("updateAppWidgetProvider"))
						manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
					return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
				}));
	}

	/** Places a widget of the provider as the launcher does: binds an id, then sends the update. */
	public static int placeWidget(Class<?> provider) {
		int id = nextWidgetId++;
		shadowOf(AppWidgetManager.getInstance(App.instance)).bindAppWidgetId(id, new ComponentName(App.instance, provider));
		App.instance.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(App.instance, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// The result is ignored, so a widget that never leaves the placeholder still gets its id
		// after twenty seconds.
		idleUntil(() -> shown(id));
		return id;
	}

	/** The widget shows a card or the finished screen, not the loading placeholder. */
	public static boolean shown(int widgetId) {
		View view = shadowOf(AppWidgetManager.getInstance(App.instance)).getViewFor(widgetId);
		return view != null && (view.findViewById(R.id.finishedLayout).getVisibility() == View.VISIBLE
				|| !widgetText(widgetId, R.id.front_word).matches("|Loading\\.\\.\\."));
	}

	/** Sends one of the widget's own broadcasts, as a tap on it does, and lets it finish. */
	public static void tap(Class<?> provider, String action) {
		App.instance.sendBroadcast(new Intent(App.instance, provider).setAction("com.fensara.dev.widget." + action));
		// Idles the main looper once. Work on other threads may still be running afterwards.
		ShadowLooper.idleMainLooper();
	}

	public static View widgetView(int widgetId, int viewId) {
		return shadowOf(AppWidgetManager.getInstance(App.instance)).getViewFor(widgetId).findViewById(viewId);
	}

	public static String widgetText(int widgetId, int viewId) {
		return ((TextView) widgetView(widgetId, viewId)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for at most twenty seconds. */
	public static boolean idleUntil(BooleanSupplier condition) {
		// Checks after every idle and sleeps 20 ms between rounds so background threads can
		// progress. An interrupt returns false.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
