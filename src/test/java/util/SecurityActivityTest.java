/*
 * Drives SecurityActivity's activation chooser under Robolectric. Each test builds the activity,
 * clicks one item of its latest alert dialog through choose, then checks the saved
 * activationStatus preference and the latest toast. Item 1 asks the licence server, item 2 starts
 * PaymentActivity for a result, item 3 opens UserInfoActivity and item 0 activates by SMS. The
 * loopback server answers every activation with DeActive, so that is the only saved status these
 * tests can see. The SMS path is driven by hand-built broadcasts from broadcast, deliverSms and
 * deliverPdu.
 */
package util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;

import ir.pmpdevs.widget504.R;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;
import server.LoopbackServer;

public class SecurityActivityTest extends TestSupport {
	/**
	 * setup() brings the activity to resumed, which shows the chooser; idling the main looper
	 * after the click lets the work and toasts the click causes finish before the caller asserts.
	 */
	private static SecurityActivity choose(int item) {
		SecurityActivity activity = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Null means no activation result has been saved in the activity's static preferences.
	 */
	private static String status() {
		return SecurityActivity.prefs.getString("activationStatus", null);
	}

	/**
	 * Expected toast text is passed through the same shaping the app applies, so a raw resource
	 * string would not match what the toast holds.
	 */
	private static String toast(int id) {
		return shaped(RuntimeEnvironment.getApplication().getString(id));
	}

	@Test
	public void onlineActivationIsRefusedAndRemembered() {
		choose(1);
		assertEquals("DeActive", status());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(toast(R.string.smsActivationDeactivate), ShadowToast.getTextOfLatestToast());

		// A second, fresh activity shows the deactivated toast again after setup, which shows the
		// refusal was kept in preferences and not only in the first instance.
		ShadowToast.reset();
		Robolectric.buildActivity(SecurityActivity.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(toast(R.string.smsActivationDeactivate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerOrCancelledPaymentStoresNothing() {
		// With the server stopped the request cannot connect; restarting in finally keeps later
		// steps and tests working even if choose throws.
		LoopbackServer.stop();
		try {
			choose(1);
		} finally {
			LoopbackServer.start();
		}
		assertNull(status());
		assertEquals(toast(R.string.smsActivationInternalError), ShadowToast.getTextOfLatestToast());

		SecurityActivity activity = choose(2);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		// A cancelled payment saves nothing, so status stays null until the RESULT_OK reply below.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertNull(status());
		// a paid code goes to the licence server, which refuses it here
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("activationCode", 42L));
		assertEquals("DeActive", status());

		assertEquals(UserInfoActivity.class.getName(), shadowOf(choose(3)).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smsActivationSendsDeviceIdAndTrustsOnlyTheActivationNumber() {
		// While SEND_SMS is not granted, item 0 only asks for that permission.
		assertEquals(Manifest.permission.SEND_SMS, shadowOf(choose(0)).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);

		SecurityActivity activity = choose(0);
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(SecurityActivity.getSmsNumber(), sms.getDestinationAddress());
		assertEquals(AppUtils.getDeviceId2().toString(), sms.getText());
		// Replaying the sent PendingIntent's intent with a failure code stands for a failed send,
		// which must end in the error toast.
		broadcast(activity, shadowOf(sms.getSentIntent()).getSavedIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(toast(R.string.smsActivationError), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		activity = choose(0);
		broadcast(activity, shadowOf(sms.getSentIntent()).getSavedIntent(), Activity.RESULT_OK);
		// A reply from any number other than getSmsNumber() is ignored: no status and no toast.
		deliverSms(activity, "9121234567", "DeActive");
		assertNull(status());
		assertEquals(0, ShadowToast.shownToastCount());
		deliverSms(activity, SecurityActivity.getSmsNumber(), "DeActive");
		assertEquals("DeActive", status());
		assertEquals(toast(R.string.smsActivationDeactivate), ShadowToast.getTextOfLatestToast());
	}

	private static void broadcast(Activity activity, Intent intent, int resultCode) {
		// The ordered broadcast starts with resultCode as its result code; idling the main looper
		// runs the receivers before the caller asserts.
		activity.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
		ShadowLooper.idleMainLooper();
	}

	private static void deliverSms(Activity activity, String from, String body) {
		// The pdus and format extras are what the platform's SMS parsing reads from an
		// SMS_RECEIVED intent.
		broadcast(activity, new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] {deliverPdu(from, body)}), Activity.RESULT_OK);
	}

	// GSM SMS-DELIVER (3GPP TS 23.040): no SMSC, 10-digit sender, PID 0, 7-bit text, time stamp, body
	static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The address length counts digits, not bytes; from must be all digits with an even count,
		// since each pass of the loop below reads two characters.
		pdu.writeBytes(new byte[] {0, 0x04, (byte) from.length(), (byte) 0x81});
		for (int i = 0; i < from.length(); i += 2) {
			// Digits are packed low nibble first, so 9121234567 becomes 0x19 0x12 0x32 0x54 0x76.
			pdu.write((from.charAt(i + 1) - '0') << 4 | (from.charAt(i) - '0'));
		}
		// The final byte is the user data length, counted in characters (septets) for 7-bit text,
		// not in bytes.
		pdu.writeBytes(new byte[] {0, 0, 0x52, 0x21, 0x21, 0x01, 0, 0, 0, (byte) body.length()});
		// The bit count n*7 is rounded up to whole bytes: 8 characters need 56 bits, and (56+7)/8
		// = 7 bytes.
		byte[] septets = new byte[(body.length() * 7 + 7) / 8];
		for (int i = 0; i < body.length(); i++) {
			int bit = i * 7, c = body.charAt(i) & 0x7f;
			septets[bit / 8] |= c << (bit % 8);
			// A 7-bit value shifted by more than 1 spills into the next byte. For i = 1 (bit 7),
			// the compound |= keeps only the value's lowest bit at the top of byte 0, and c >> 1
			// puts the other six bits in byte 1. For i = 7 (bit 49, shift 1), all seven bits fit
			// in byte 6.
			if (bit % 8 > 1) {
				septets[bit / 8 + 1] |= c >> (8 - bit % 8);
			}
		}
		pdu.writeBytes(septets);
		return pdu.toByteArray();
	}
}
