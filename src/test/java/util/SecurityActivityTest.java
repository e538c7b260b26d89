package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static util.TestSupport.shaped;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import ir.pmpdevs.widget504.R;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;
import server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest {
	@Before
	public void setUp() {
		LoopbackServer.start();
	}

	private static SecurityActivity choose(int item) {
		final SecurityActivity activity = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static String status() {
		return SecurityActivity.prefs.getString("activationStatus", null);
	}

	private static String text(int id) {
		return shaped(RuntimeEnvironment.getApplication().getString(id));
	}

	@Test
	public void onlineActivationIsRefusedAndRemembered() {
		choose(1);
		assertEquals("DeActive", status());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(text(R.string.smsActivationDeactivate), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		Robolectric.buildActivity(SecurityActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.smsActivationDeactivate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerOrCancelledPaymentStoresNothing() {
		LoopbackServer.stop();
		try {
			choose(1);
		} finally {
			LoopbackServer.start();
		}
		assertNull(status());
		assertEquals(text(R.string.smsActivationInternalError), ShadowToast.getTextOfLatestToast());

		final SecurityActivity activity = choose(2);
		final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNull(status());
		// a paid code goes to the licence server, which refuses it here
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("activationCode", 42L));
		assertEquals("DeActive", status());

		assertEquals(UserInfoActivity.class.getName(), shadowOf(choose(3)).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smsActivationSendsDeviceIdAndTrustsOnlyTheActivationNumber() throws Exception {
		assertTrue(Arrays.asList(shadowOf(choose(0)).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.SEND_SMS));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);

		SecurityActivity activity = choose(0);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(SecurityActivity.getSmsNumber(), sms.getDestinationAddress());
		assertEquals(AppUtils.getDeviceId2().toString(), sms.getText());
		// the radio reports a failure
		broadcast(activity, shadowOf(sms.getSentIntent()).getSavedIntent(), 1);
		assertEquals(text(R.string.smsActivationError), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		activity = choose(0);
		sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		broadcast(activity, shadowOf(sms.getSentIntent()).getSavedIntent(), Activity.RESULT_OK);
		deliverSms(activity, "9121234567", "DeActive");
		assertNull(status());
		assertEquals(0, ShadowToast.shownToastCount());
		deliverSms(activity, SecurityActivity.getSmsNumber(), "DeActive");
		assertEquals("DeActive", status());
		assertEquals(text(R.string.smsActivationDeactivate), ShadowToast.getTextOfLatestToast());
	}

	private static void broadcast(Activity activity, Intent intent, int resultCode) {
		activity.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		ShadowLooper.idleMainLooper();
	}

	private static void deliverSms(Activity activity, String from, String body) {
		final Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {deliverPdu(from, body)}).putExtra("format", "3gpp");
		broadcast(activity, intent, Activity.RESULT_OK);
	}

	/** A GSM SMS-DELIVER PDU (3GPP TS 23.040) with a 7-bit body. */
	static byte[] deliverPdu(String from, String body) {
		final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(from.length());
		pdu.write(0x81);
		final String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
		}
		pdu.write(0); // protocol id
		pdu.write(0); // GSM 7-bit alphabet
		pdu.writeBytes(new byte[] {0x52, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00});
		pdu.write(body.length());
		final byte[] septets = new byte[(body.length() * 7 + 7) / 8];
		for (int i = 0; i < body.length(); i++) {
			final int bit = i * 7, c = body.charAt(i) & 0x7f;
			septets[bit / 8] |= c << (bit % 8);
			if (bit % 8 > 1) {
				septets[bit / 8 + 1] |= c >> (8 - bit % 8);
			}
		}
		pdu.writeBytes(septets);
		return pdu.toByteArray();
	}
}
