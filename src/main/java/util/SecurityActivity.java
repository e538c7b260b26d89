/*
 * A list dialog offers four ways to activate: an SMS carrying the device id, an online check of
 * that id, a payment page whose activation code is then checked online, and a product info screen.
 * An online reply counts only when it is one of the three ActivationStatus names; it is then
 * stored under activationStatus in the "security" preferences, and any other reply only shows an
 * error. appContext and prefs are static and set in onCreate, so they stay null until this screen
 * has opened once. The SMS path first needs both permissions, then waits for the sent-result
 * broadcast; showSmsActivationDialog registers SmsActivationReceiver for incoming messages.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;

import java.util.concurrent.TimeUnit;

import ir.pmpdevs.widget504.R;

public class SecurityActivity extends Activity implements DialogInterface.OnClickListener {
	static final String SMS_SENT_ACTION = "ir.pmpdevs.widget504.ACTIVATION_SMS_SENT";
	/**
	 * Request code for PaymentActivity; onActivityResult checks it before reading the activation
	 * code.
	 */
	static final int PAYMENT_REQUEST = 4321;
	static final int SMS_PERMISSION_REQUEST = 4322;
	/**
	 * Both permissions are asked for together, and sendActivationSms goes on only when each one is
	 * granted.
	 */
	static final String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};

	public static Context appContext;
	public static SharedPreferences prefs;

	/**
	 * Kept so that showSmsActivationDialog can drop an old receiver before registering a new one,
	 * and so onDestroy can remove it.
	 */
	private SmsActivationReceiver smsActivationReceiver;

	/**
	 * Base address of the payment page and the target of InternetCheckTask; PaymentActivity
	 * appends "/payment" to it.
	 */
	public static String getServerUrl() {
		return "http://wikibazaar.ir";
	}

	public static String getSmsNumber() {
		return "3000123456";
	}

	/**
	 * These names are compared with the replies of ActivationTask in activateOnline.
	 */
	public static String getStableStatus() {
		return ActivationStatus.StableUse.name();
	}

	public static String getDeactiveStatus() {
		return ActivationStatus.DeActive.name();
	}

	public static String getTransientStatus() {
		return ActivationStatus.TransientUse.name();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		prefs = getSharedPreferences("security", MODE_PRIVATE);
		AppUtils.setContext(appContext);
		ArabicTextUtil.init(appContext, prefs);

		// A stored deactivated status triggers the notice; being posted, it runs after onCreate
		// returns.
		if (getDeactiveStatus().equals(prefs.getString("activationStatus", null))) {
			new Handler().post(new DeactivateNotifier());
		}

		// The order of the items sets the indices 0 to 3 that onClick switches on.
		final String[] items = {getString(R.string.utilActivateBySms), getString(R.string.utilActivateOnline),
				getString(R.string.utilBuy), getString(R.string.utilProductInfo)};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.utilActivationTitle))
		.setItems(items, this)
		.setCancelable(true)
		.setNegativeButton(getString(R.string.cancel), new CancelClickListener(this));
		final AlertDialog dialog = builder.create();
		dialog.show();
		ArabicTextUtil.applyFont(dialog.findViewById(android.R.id.content), 5);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			sendActivationSms();
			break;
		case 1:
			activateOnline(AppUtils.getDeviceId2().toString());
			break;
		case 2:
			startActivityForResult(new Intent(this, PaymentActivity.class), PAYMENT_REQUEST);
			break;
		case 3:
			startActivity(new Intent(this, UserInfoActivity.class));
			break;
		default:
			break;
		}
	}

	private void sendActivationSms() {
		// Runtime permissions apply from API 23; one missing permission requests both and returns,
		// and onRequestPermissionsResult calls back in after a full grant.
		if (Build.VERSION.SDK_INT >= 23) {
			for (String permission : SMS_PERMISSIONS) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(SMS_PERMISSIONS, SMS_PERMISSION_REQUEST);
					return;
				}
			}
		}
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.utilSendingSms));
		progressDialog.setCancelable(false);
		progressDialog.show();
		ArabicTextUtil.applyFont(progressDialog.getWindow().getDecorView(), 10);

		// registered before sending, so the sent result cannot be missed
		registerReceiver(new ActivationResultReceiver(this, progressDialog), new IntentFilter(SMS_SENT_ACTION));
		// setPackage limits the sent-result broadcast to this app.
		final Intent sent = new Intent(SMS_SENT_ACTION).setPackage(getPackageName());
		final PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, sent, 0);
		try {
			// The message body is the device id, and sentIntent fires with the radio's result.
			SmsManager.getDefault().sendTextMessage(getSmsNumber(), null, AppUtils.getDeviceId2().toString(), sentIntent, null);
		} catch (Exception e) {
			e.printStackTrace();
			// the radio never answers, so report the failure the way the receiver does
			sendOrderedBroadcast(sent, null, null, null, RESULT_CANCELED, null, null);
		}
	}

	void showSmsActivationDialog() {
		if (smsActivationReceiver != null) {
			unregisterReceiver(smsActivationReceiver);
		}
		final IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The receiver gets a priority just below SYSTEM_HIGH_PRIORITY.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
		smsActivationReceiver = new SmsActivationReceiver(this);
		registerReceiver(smsActivationReceiver, filter);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.utilActivateBySms))
		.setMessage(getString(R.string.utilWaitingForSms))
		.setCancelable(true)
		.setNegativeButton(getString(R.string.cancel), new CancelOnClickListener(this));
		final AlertDialog dialog = builder.create();
		// A cancel through the back key is handled as well as the cancel button.
		dialog.setOnCancelListener(new DismissOnCancelListener(this));
		dialog.show();
		ArabicTextUtil.applyFont(dialog.findViewById(android.R.id.content), 5);
	}

	private void activateOnline(String data) {
		String reply = null;
		try {
			// get waits up to 30 seconds on the calling thread; a timeout or any failure leaves
			// reply null, which leads to the internal error toast.
			reply = new ActivationTask().execute(data).get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		final int message;
		// For example, a reply of "StableUse" picks the stable-use message and is stored.
		if (getStableStatus().equals(reply)) {
			message = R.string.smsActivationStableUse;
		} else if (getDeactiveStatus().equals(reply)) {
			message = R.string.smsActivationDeactivate;
		} else if (getTransientStatus().equals(reply)) {
			message = R.string.utilActivationTransient;
		} else {
			ArabicTextUtil.showToast(this, getString(R.string.smsActivationInternalError));
			return;
		}
		// Only a recognised reply is stored, and commit writes it before the toast appears.
		prefs.edit().putString("activationStatus", reply).commit();
		ArabicTextUtil.showToast(this, getString(message));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PAYMENT_REQUEST && resultCode == RESULT_OK && data != null && data.hasExtra("activationCode")) {
			// The code is joined to the device id after a colon, so code 987 is sent as the id, a
			// colon and 987; the -1 default is never used, because hasExtra is checked first.
			activateOnline(AppUtils.getDeviceId2().toString() + ":" + data.getLongExtra("activationCode", -1));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != SMS_PERMISSION_REQUEST) {
			return;
		}
		// Any denied permission shows the error and sends nothing.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				ArabicTextUtil.showToast(this, getString(R.string.smsActivationError));
				return;
			}
		}
		// An empty result array, as from a cancelled request, sends nothing.
		if (grantResults.length > 0) {
			sendActivationSms();
		}
	}

	@Override
	protected void onDestroy() {
		if (smsActivationReceiver != null) {
			// The field is cleared together with the unregistering, so the receiver is never
			// unregistered twice.
			unregisterReceiver(smsActivationReceiver);
			smsActivationReceiver = null;
		}
		super.onDestroy();
	}
}
