/*
 * loadSettings redraws every shown value from preferences, the slot files and, when App.database
 * is open, the word counts, and purchase changes, backups and restores all end by calling it. An
 * action that needs the database and finds it closed is handed to DatabaseInitTask with a runnable
 * instead of running. The static backup methods work on App.database and report through showResult
 * to whichever screen is stored in current, but only when they run on the main thread. A restore
 * that changes levels sets widgetResetPending, and the widget reset broadcast then goes out once,
 * on the next onPause.
 */
package com.cyrinex.wikileitner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrinex.AppUtils;
import com.cyrinex.AppUtils2;
import com.fensara.dev.widget.Leitner_WidgetProvider;
import com.fensara.dev.widget.Leitner_WidgetProvider1;

import ir.pmpdevs.widget504.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ui.popup.menu.ActionMenu;
import util.ArabicTextUtil;
import util.BillingHelper;
import util.BillingListener;

/**
 * The settings screen: learning rate, sound quality, slide-to-share, statistics, reset of the
 * learning plan, backup slots, restore from a file and the purchase of the gold version. It
 * creates and hands on the listeners and tasks that take it in their constructors.
 */
public class SettingsActivity extends Activity {

	/**
	 * onActivityResult tells this code apart from 1923 and from 1234, which is the code
	 * ActivityChooserClickListener uses to start the chosen app.
	 */
	private static final int TTS_CHECK_REQUEST = 4321;
	/**
	 * The index into this array is the slot index, so its order must match slotNames.
	 */
	private static final int[] SLOT_BUTTON_IDS = { R.id.backupSlot0, R.id.backupSlot1, R.id.backupSlot2, R.id.backupSlot3 };
	/**
	 * The order matches the counts built in refreshStatistics: index 0 is new words, indices 1 to
	 * 5 are levels 0 to 4, and index 6 is learned.
	 */
	private static final int[] STATISTICS_IDS = { R.id.statNew, R.id.statLevel0, R.id.statLevel1, R.id.statLevel2,
			R.id.statLevel3, R.id.statLevel4, R.id.statLearned };

	/** The open settings screen, which shows the result of a backup action. */
	private static SettingsActivity current;

	SeekBar learningRateSeekBar, soundQualitySeekBar;
	TextView learningRateDescription, soundQualityDescription;
	String[] learningRateDescriptions, soundQualityDescriptions;
	/**
	 * Set by showResult after a restore and cleared in onPause, so one broadcast covers any number
	 * of restores.
	 */
	boolean widgetResetPending = false;
	WordEntry currentWord;
	// "auto" is written by the daily alarm; the others are the user's own slots.
	String[] slotNames = { "auto", "slot1", "slot2", "slot3" };
	/**
	 * Shared index into slotNames and SLOT_BUTTON_IDS, set by backupSlotClicked; it is 0 until a
	 * slot is clicked.
	 */
	int selectedSlot;
	/**
	 * Null until a slot is clicked, so loadSettings leaves every slot button unchecked.
	 */
	ToggleButton selectedSlotButton;
	/**
	 * One menu serves all slots; backupSlotClicked changes the items' active state before each
	 * show.
	 */
	ActionMenu backupMenu;
	/**
	 * Replaced on each startBilling; onActivityResult hands results to it first.
	 */
	BillingHelper billingHelper;
	/**
	 * Created at field initialization, so it exists before onCreate runs.
	 */
	BillingListener billingListener = new PurchaseResultListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// The static backup methods report to the newest screen through this field.
		current = this;
		// The file chooser of the util library shows its texts through ArabicTextUtil.
		ArabicTextUtil.init(this, App.preferences);

		learningRateSeekBar = (SeekBar) findViewById(R.id.learningRateSeekBar);
		soundQualitySeekBar = (SeekBar) findViewById(R.id.soundQualitySeekBar);
		learningRateDescription = (TextView) findViewById(R.id.learningRateDescription);
		soundQualityDescription = (TextView) findViewById(R.id.soundQualityDescription);
		learningRateDescriptions = getResources().getStringArray(R.array.learningRateDescriptions);
		soundQualityDescriptions = getResources().getStringArray(R.array.soundQualityDescriptions);
		LearningRateSeekListener seekListener = new LearningRateSeekListener(this);
		learningRateSeekBar.setOnSeekBarChangeListener(seekListener);
		soundQualitySeekBar.setOnSeekBarChangeListener(seekListener);
		((SeekBar) findViewById(R.id.shareSeekBar)).setOnSeekBarChangeListener(new ShareSeekListener(this));

		// The actions 1 to 3 go to BackupActionListener, while backupSlotClicked reaches the items
		// by their indices 0 to 2.
		backupMenu = new ActionMenu(this);
		backupMenu.addItem(1, "حذف پشتیبان");
		backupMenu.addItem(2, "ذخیره پشتیبان");
		backupMenu.addItem(3, "بازیابی پشتیبان");
		backupMenu.setOnActionClickListener(new BackupActionListener(this));
		backupMenu.setOnDismissListener(new PopupDismissListener(this));

		((ScrollableWebView) findViewById(R.id.helpWebView)).loadUrl("file:///android_asset/help.html");

		// The database may not be open yet, in which case loadSettings leaves the statistics out.
		loadSettings();
		new DatabaseInitTask(this, new ReloadRunnable(this), true).execute();
		// The answer comes back in onActivityResult, which stores it as isTTSEnabled.
		startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TTS_CHECK_REQUEST);

		// A gold version is checked against the store each time the screen opens.
		if (isGoldUnlocked())
			startBilling(new BillingCheckRunnable(this));
		// The "purchase" extra starts the purchase as if the button were tapped; purchaseClicked
		// does not use its view, so null is accepted.
		if (getIntent().getBooleanExtra("purchase", false))
			purchaseClicked(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both widget providers get the reset, and only when a restore has changed levels since
		// the last pause.
		if (widgetResetPending) {
			widgetResetPending = false;
			sendBroadcast(new Intent(this, Leitner_WidgetProvider.class).setAction("com.fensara.dev.widget.WidgetReset"));
			sendBroadcast(new Intent(this, Leitner_WidgetProvider1.class).setAction("com.fensara.dev.widget.WidgetReset"));
		}
	}

	@Override
	protected void onDestroy() {
		// A newer screen may already have replaced current, and this check leaves that reference
		// in place.
		if (current == this)
			current = null;
		super.onDestroy();
	}

	void loadSettings() {
		// Without gold the widgets use 5 words a day and the offline voice, so the bars show that.
		int learningRate = App.preferences.getInt("learningRate", 5);
		// The rate 5 is the default; for example, with gold and a stored rate of 20 the level is 1
		// and the bar goes to half its max. Rates of 12 to 24 give 1, 25 or more give 2, and
		// without gold the bar always shows 0.
		int level = !isGoldUnlocked() || learningRate < 12 ? 0 : learningRate < 25 ? 1 : 2;
		learningRateSeekBar.setProgress(level * learningRateSeekBar.getMax() / 2);
		learningRateDescription.setText(Html.fromHtml(AppUtils.reshapeArabic(learningRateDescriptions[level])));

		level = App.preferences.getInt("soundQuality", 0);
		// Only quality 2 needs gold; a stored 2 without gold shows as 0, and 1 shows as it is.
		if (level > 1 && !isGoldUnlocked())
			level = 0;
		soundQualitySeekBar.setProgress(level * soundQualitySeekBar.getMax() / 2);
		soundQualityDescription.setText(AppUtils.reshapeArabic(soundQualityDescriptions[level]));

		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		// Each slot's file sits in the files folder under its slotNames entry; a missing file
		// shows the empty label instead of a date.
		for (int i = 0; i < slotNames.length; i++) {
			File file = new File(App.getFilesDirPath(), slotNames[i]);
			String text = (i == 0 ? "پشتیبان خودکار" : "پشتیبان " + i) + ": "
					+ (file.exists() ? AppUtils.formatDate(fileDateFormat.format(new Date(file.lastModified()))) : "خالی");
			ToggleButton slotButton = (ToggleButton) findViewById(SLOT_BUTTON_IDS[i]);
			slotButton.setTextOn(AppUtils.reshapeArabic(text));
			slotButton.setTextOff(AppUtils.reshapeArabic(text));
			// Only the last clicked slot stays checked; all the others are unchecked on each
			// redraw.
			slotButton.setChecked(slotButton == selectedSlotButton);
		}

		if (App.database != null)
			refreshStatistics();
	}

	/** Counts the words that are new, on levels 0 to 4, and learned (level 5 and above). */
	void refreshStatistics() {
		int[] counts = new int[STATISTICS_IDS.length];
		// ifnull turns a word that has never been placed in a box (a null level) into -1.
		Cursor cursor = App.database.rawQuery("select ifnull(CurrentLevel, -1), count(*) from Entities group by 1", null);
		while (cursor.moveToNext())
			counts[Math.max(0, Math.min(cursor.getInt(0), 5) + 1)] += cursor.getInt(1);
		cursor.close();
		for (int i = 0; i < counts.length; i++)
			((TextView) findViewById(STATISTICS_IDS[i])).setText(AppUtils.toArabicDigits(String.valueOf(counts[i])));
	}

	public void resetLeitnerClicked(View view) {
		// No dialog is shown here; the click is handed to DatabaseInitTask with a
		// ResetLeitnerRunnable.
		if (App.database == null) {
			new DatabaseInitTask(this, new ResetLeitnerRunnable(this), true).execute();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("هشدار").setCancelable(true)
				.setMessage("همه خانه های لایتنر خالی و برنامه یادگیری از ابتدا شروع خواهد شد. آیا اطمینان دارید؟")
				.setPositiveButton(getString(R.string.ok), new ResetProgressClickListener(this))
				.setNegativeButton(getString(R.string.cancel), new CancelClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
		// The font goes on after show, because the dialog's content views exist only from then on.
		AppUtils.applyFontWithSizeOffset(alert.findViewById(android.R.id.content), 5);
	}

	public void backupSlotClicked(View view) {
		// A view id that matches no slot leaves the previous selectedSlot in place.
		for (int i = 0; i < SLOT_BUTTON_IDS.length; i++)
			if (SLOT_BUTTON_IDS[i] == view.getId())
				selectedSlot = i;
		selectedSlotButton = (ToggleButton) view;
		// A ToggleButton flips itself on each click, so a second tap would uncheck it without this
		// line.
		selectedSlotButton.setChecked(true);
		boolean hasBackup = new File(App.getFilesDirPath(), slotNames[selectedSlot]).exists();
		// Only the first and third items depend on whether the slot's file exists; the second
		// stays active.
		backupMenu.getItem(0).setActive(hasBackup);
		backupMenu.getItem(2).setActive(hasBackup);
		ScrollView scrollView = (ScrollView) findViewById(R.id.settingsScrollView);
		// Both runnables are posted to the same view, so the scroll runs before the menu appears
		// under the button, after the current layout pass.
		scrollView.post(new ScrollToViewRunnable(this, selectedSlotButton, scrollView));
		scrollView.post(new ShowBackupMenuRunnable(this, view));
	}

	public void restoreFromFileClicked(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The chosen app's answer comes back with request code 1234, which onActivityResult
		// handles.
		intent.setType("file/*");
		util.AppUtils.startAppChooser(this, intent, AppUtils.reshapeArabic("انتخاب فایل پشتیبان"));
	}

	public void purchaseClicked(View view) {
		// When AppUtils2.checkNetworkConnection returns false, this returns and shows no progress
		// dialog.
		if (!AppUtils2.checkNetworkConnection(this))
			return;
		// The user can't cancel the dialog; it is handed to BazaarPurchaseRunnable together with
		// this screen.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(AppUtils.reshapeArabic("در حال ارتباط با کافه بازار..."));
		dialog.setCancelable(false);
		dialog.show();
		startBilling(new BazaarPurchaseRunnable(this, dialog));
	}

	private void startBilling(Runnable onDone) {
		billingHelper = new BillingHelper(this);
		// onDone is handed on with this screen to PurchaseSetupCallback, which receives the setup
		// result.
		billingHelper.startSetup(new PurchaseSetupCallback(this, onDone));
	}

	boolean isPackageInstalled(String packageName) {
		// Only NameNotFoundException counts as not installed.
		try {
			getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The store reported the gold purchase: gold is unlocked on this device. */
	void checkUpgradeStatus() {
		// Gold is tied to the current device UUID, which isGoldUnlocked compares against;
		// loadSettings then redraws the bars with the gold levels.
		App.preferences.edit().putString("goldDevice", AppUtils2.getDeviceUuid().toString()).commit();
		loadSettings();
	}

	/** The store has no gold purchase, or no billing: a gold version is turned off with a warning. */
	void showUpgradeDialog() {
		// There is nothing to take back when gold is already off, so no warning is shown.
		if (!isGoldUnlocked())
			return;
		App.preferences.edit().remove("goldDevice").commit();
		// The dialog is shown through runOnUiThread, so this method may be called off the main
		// thread.
		runOnUiThread(new ShowWarningDialogRunnable(this));
	}

	public static boolean isGoldUnlocked() {
		// A missing preference is null, which never equals the UUID, so the default is false.
		return AppUtils2.getDeviceUuid().toString().equals(App.preferences.getString("goldDevice", null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing results are consumed first; any other code falls through.
		if (billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, data))
			return;
		if (requestCode == TTS_CHECK_REQUEST) {
			// Only CHECK_VOICE_DATA_PASS stores true; any other result, a cancel included, stores
			// false.
			App.preferences.edit().putBoolean("isTTSEnabled", resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS).commit();
		} else if (requestCode == 1923) {
			((SeekBar) findViewById(R.id.shareSeekBar)).setProgress(0);
		} else if (requestCode == 1234 && resultCode == RESULT_OK && data != null) {
			// With the database closed, the same arguments are handed to ActivityResultRunnable
			// through DatabaseInitTask, and no dialog is shown here.
			if (App.database == null) {
				new DatabaseInitTask(this, new ActivityResultRunnable(this, requestCode, resultCode, data), true).execute();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("هشدار").setCancelable(true)
					.setMessage("وضعیت کنونی برنامه یادگیری لایتنر، حذف و اطلاعات فایل انتخابی جایگزین آن خواهد شد. آیا اطمینان دارید؟")
					.setPositiveButton(getString(R.string.ok), new OpenFileClickListener(this, data.getData()))
					.setNegativeButton(getString(R.string.cancel), new CancelDialogListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			AppUtils.applyFontWithSizeOffset(alert.findViewById(android.R.id.content), 5);
		}
	}

	public static void scrollToView(SettingsActivity activity, View view) {
		ScrollView scrollView = (ScrollView) activity.findViewById(R.id.settingsScrollView);
		// Posting lets the scroll wait until the current layout pass is done.
		scrollView.post(new ScrollIntoViewRunnable(activity, scrollView, view));
	}

	/**
	 * Writes the level and entrance date of every word with a Leitner state, a line each, to the
	 * named file in the files folder.
	 */
	public static boolean writeBackup(String name) {
		try {
			// Only words that have a level are written; a restore clears all the others, so they
			// come back as new.
			Cursor cursor = App.database.rawQuery("select _id, CurrentLevel, LevelEntranceDate from Entities where CurrentLevel is not null", null);
			PrintWriter writer = new PrintWriter(new File(App.getFilesDirPath(), name), "utf-8");
			while (cursor.moveToNext())
				writer.println(cursor.getInt(0) + "," + cursor.getInt(1) + "," + (cursor.isNull(2) ? "" : cursor.getString(2)));
			writer.close();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The error is shown through the main looper, because showResult does nothing when
			// called off the main thread.
			new Handler(Looper.getMainLooper()).post(new BackupErrorRunnable());
			return false;
		}
		// Writing a backup changes no levels, so only the slot dates are redrawn.
		showResult(false, null);
		return true;
	}

	public static void restoreBackup(String name) {
		restoreFromFile(new File(App.getFilesDirPath(), name));
	}

	public static void deleteBackup(String name) {
		// The result of delete is ignored, and the message is shown either way.
		new File(App.getFilesDirPath(), name).delete();
		showResult(false, "پشتیبان حذف شد");
	}

	/** Replaces every word's Leitner state by the one in the backup file, or changes nothing. */
	public static void restoreFromFile(File file) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			// Inside the transaction, any exception before setTransactionSuccessful rolls back the
			// clearing and every update, which leaves the old state.
			App.database.beginTransaction();
			try {
				// Clearing comes first, so a word that is missing from the file ends up new.
				App.database.execSQL("update Entities set LevelEntranceDate = null, CurrentLevel = null where CurrentLevel is not null");
				SQLiteStatement statement = App.database.compileStatement("update Entities set CurrentLevel = ?, LevelEntranceDate = ? where _id = ?");
				for (String line; (line = reader.readLine()) != null;) {
					// With limit -1, "42,3," splits into "42", "3" and an empty string; a line
					// with fewer than three fields throws and so rolls everything back.
					String[] fields = line.split(",", -1);
					statement.bindLong(1, Integer.parseInt(fields[1]));
					// An empty date field is stored as SQL null.
					AppUtils2.bindNullableString(statement, 2, fields[2].length() == 0 ? null : fields[2]);
					statement.bindLong(3, Integer.parseInt(fields[0]));
					statement.execute();
				}
				App.database.setTransactionSuccessful();
			} finally {
				App.database.endTransaction();
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showResult(false, "خطا در بازیابی پشتیبان");
			return;
		}
		// levelsChanged true makes the widgets reset on the next pause.
		showResult(true, "بازیابی پشتیبان با موفقیت انجام شد");
	}

	/** On the main thread, shows the message and the new state on the open settings screen. */
	private static void showResult(boolean levelsChanged, String message) {
		// Off the main thread, no toast is shown and no screen is redrawn.
		if (Looper.myLooper() != Looper.getMainLooper())
			return;
		if (message != null)
			AppUtils.showToastWithSizeOffset(App.instance, message, 5);
		if (current != null) {
			// The |= keeps a reset that is already pending.
			current.widgetResetPending |= levelsChanged;
			current.loadSettings();
		}
	}
}
