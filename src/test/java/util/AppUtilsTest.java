package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.Socket;
import java.util.UUID;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Before
	public void setUp() {
		AppUtils.setContext(app);
		ArabicTextUtil.init(app, app.getSharedPreferences("security", Context.MODE_PRIVATE));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Intent shareIntentWithTwoApps() {
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		for (String pkg : new String[] {"com.example.one", "com.example.two"}) {
			final ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = pkg;
			info.activityInfo.applicationInfo.nonLocalizedLabel = pkg;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, info);
		}
		return send;
	}

	@Test
	public void chooserListsMatchingAppsAndStartsThePickedOne() {
		final Intent send = shareIntentWithTwoApps();
		AppUtils.startAppChooser(activity, send, "Share");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final ListAdapter items = dialog.getListView().getAdapter();
		assertEquals(2, items.getCount());
		final TextView row = (TextView) items.getView(1, null, dialog.getListView());
		assertEquals("com.example.two", row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);
		shadowOf(dialog).clickOnItem(1);
		final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1234, started.requestCode);
		assertEquals("com.example.two.Share", started.intent.getComponent().getClassName());

		AppUtils.startAppChooser((Context) activity, send, "Share");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		assertEquals("com.example.one.Share", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		AppUtils.startAppChooser(activity, new Intent("util.test.NOTHING"), "Share");
		assertEquals("No Activity Found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceIdIsStableAcrossRestarts() {
		AppUtils.deviceUuid = null;
		final UUID id = AppUtils.getDeviceId2();
		assertEquals(id, AppUtils.getDeviceId2());
		AppUtils.deviceUuid = null;
		assertEquals(id, AppUtils.getDeviceId2());
		assertEquals(id.toString(), app.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null));
	}

	@Test
	public void networkCheckFollowsTheServer() throws Exception {
		LoopbackServer.start();
		assertTrue(AppUtils.isNetworkAvailable());
		LoopbackServer.stop();
		try {
			boolean portStillOpen;
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				portStillOpen = true;
			} catch (Exception e) {
				portStillOpen = false;
			}
			Assume.assumeFalse("another process serves port 80", portStillOpen);
			assertFalse(AppUtils.isNetworkAvailable());
		} finally {
			LoopbackServer.start();
		}
	}

	@Test
	public void hideKeyboardWorksWithAndWithoutFocus() {
		AppUtils.hideKeyboard(activity);
		final EditText edit = new EditText(activity);
		activity.setContentView(edit);
		assertTrue(edit.requestFocus());
		AppUtils.hideKeyboard(activity);
	}
}
