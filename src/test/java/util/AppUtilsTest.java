/*
 * Checks AppUtils helpers under Robolectric against a plain Activity: the app chooser built from
 * package-manager matches, the persisted device id, the network check against the loopback server,
 * and hiding the soft keyboard. setUp hands AppUtils and ArabicTextUtil the application context
 * before any helper runs.
 */
package util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.LoopbackServer;

public class AppUtilsTest extends TestSupport {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Before
	public void setUp() {
		AppUtils.setContext(app);
		ArabicTextUtil.init(app, app.getSharedPreferences("security", Context.MODE_PRIVATE));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Two share targets are registered for one intent, and the dialog lists them in registration
	 * order, each row with its label and a left-hand icon. Picking a row from an Activity starts
	 * it for result with code 1234, while the Context overload starts it plainly; an intent with
	 * no match shows a toast instead of a dialog.
	 */
	@Test
	public void chooserListsMatchingAppsAndStartsThePickedOne() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		for (String pkg : new String[] {"com.example.one", "com.example.two"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.nonLocalizedLabel = pkg;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, info);
		}
		AppUtils.startAppChooser(activity, send, "Share");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("com.example.two", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);
		shadowOf(dialog).clickOnItem(1);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1234, started.requestCode);
		assertEquals("com.example.two.Share", started.intent.getComponent().getClassName());

		AppUtils.startAppChooser((Context) activity, send, "Share");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("com.example.one.Share", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		AppUtils.startAppChooser(activity, new Intent("util.test.NOTHING"), "Share");
		assertEquals("No Activity Found!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clearing the cached deviceUuid forces a fresh read, so equal ids afterwards show the id is
	 * stored, not only held in memory.
	 */
	@Test
	public void deviceIdIsStableAcrossRestarts() {
		AppUtils.deviceUuid = null;
		UUID id = AppUtils.getDeviceId2();
		assertEquals(id, AppUtils.getDeviceId2());
		AppUtils.deviceUuid = null;
		assertEquals(id, AppUtils.getDeviceId2());
	}

	/**
	 * The check tracks the loopback server; restarting it in finally keeps later tests seeing a
	 * network even if the assertion fails.
	 */
	@Test
	public void networkCheckFollowsTheServer() {
		assertTrue(AppUtils.isNetworkAvailable());
		LoopbackServer.stop();
		try {
			assertFalse(AppUtils.isNetworkAvailable());
		} finally {
			LoopbackServer.start();
		}
	}

	/**
	 * Called once with nothing focused and once with a focused EditText; the test passes if
	 * neither call throws.
	 */
	@Test
	public void hideKeyboardWorksWithAndWithoutFocus() {
		AppUtils.hideKeyboard(activity);
		activity.setContentView(new EditText(activity));
		assertTrue(activity.findViewById(android.R.id.content).requestFocus());
		AppUtils.hideKeyboard(activity);
	}
}
