/*
 * Tests of the splash and settings screens, driven as a user would through the widget's broadcasts
 * and the screen's views. The shared helpers are also used by BillingTest. start() builds
 * SettingsActivity and polls until a database is open and no connecting dialog shows. know()
 * answers a widget card, stop() releases a seek bar, menu() and pick() work a backup slot's popup,
 * tapAfter() presses the button after a row, and confirm() accepts the latest alert. levelled()
 * counts the rows that have a level, so each backup, restore and reset can be checked against the
 * database.
 */
package com.cyrinex.wikileitner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrinex.AppUtils;
import com.fensara.dev.widget.Leitner_WidgetProvider;

import ir.pmpdevs.widget504.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import util.BillingHelper;

/** The splash, the settings screen, its backups and its action menu, tried as a new user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
	/**
	 * The widget provider that know() and the taps address.
	 */
	static final Class<?> W = Leitner_WidgetProvider.class;

	@Before
	public void setUp() {
		Host.prepare();
		reset();
	}

	@After
	public void tearDown() {
		reset();
	}

	/** Leaves no closed database or recorded purchase to later tests. */
	static void reset() {
		// A database a test left closed is nulled, so later code does not treat it as usable.
		if (App.database != null && !App.database.isOpen())
			App.database = null;
		BillingHelper.clearPurchases();
	}

	static ActivityController<SettingsActivity> start(Intent intent) {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		// The result of the poll is ignored, so after twenty seconds the caller goes on even if
		// the screen never settled.
		Host.idleUntil(() -> App.database != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return c;
	}

	static SettingsActivity open() {
		return start(new Intent(App.instance, SettingsActivity.class)).get();
	}

	/** Gold comes only one way: the store reports the purchase that the test recorded. */
	static void gold() {
		// The store must be installed and the purchase recorded before the tap, or the purchase
		// fails.
		BillingTest.installStore();
		BillingHelper.recordPurchase("Widget504SKU");
		BillingTest.buy(open());
		assertTrue(SettingsActivity.isGoldUnlocked());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String n(int count) {
		// The screen prints counts in Arabic digits, so expected numbers are converted the same
		// way.
		return AppUtils.toArabicDigits(String.valueOf(count));
	}

	static int levelled() {
		Cursor c = App.database.rawQuery("select count(*) from Entities where CurrentLevel is not null", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/** Answers the widget's card with Know, past the first-time help. */
	static void know() {
		// Flips the card before Know. While help2 is unseen, the first Know only shows the help,
		// so Help2 and a second Know follow.
		Host.tap(W, "Rotate");
		Host.tap(W, "KnowClicked");
		if (!App.preferences.getBoolean("help2", false)) {
			Host.tap(W, "Help2Clicked");
			Host.tap(W, "KnowClicked");
		}
	}

	static void stop(SeekBar bar, int progress) {
		// setProgress alone does not trigger the stop handler, so the listener is called as
		// releasing the thumb would, and a second of looper time follows.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Taps the slot and returns the rows of the action menu it pops up. */
	static ViewGroup menu(SettingsActivity a, int slot) {
		a.findViewById(slot).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(App.instance).getLatestPopupWindow().isShowing());
		// Cleared so that callers can tell whether a pick opened a dialog.
		ShadowAlertDialog.reset();
		return (ViewGroup) shadowOf(App.instance).getLatestPopupWindow().getContentView();
	}

	static void pick(ViewGroup rows, int row) {
		// checkedPerformClick returns false on a disabled row, so this also asserts that the row
		// is enabled.
		assertTrue(shadowOf(rows.getChildAt(row)).checkedPerformClick());
		ShadowLooper.idleMainLooper();
	}

	/** Taps the button that follows the view's row in the screen's list. */
	static void tapAfter(SettingsActivity a, int id) {
		View row = a.findViewById(id);
		// statLearned sits one level deeper than the other rows, so its parent is the row.
		if (id == R.id.statLearned)
			row = (View) row.getParent();
		ViewGroup list = (ViewGroup) row.getParent();
		// Past the last child this gets null and throws.
		list.getChildAt(list.indexOfChild(row) + 1).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void assertToast(String text) {
		// Toast text is reshaped, so the expected text is reshaped too.
		assertEquals(AppUtils.reshapeArabic(text), ShadowToast.getTextOfLatestToast());
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launcherShowsTheSplashThenTheSettings() {
		Intent launch = App.instance.getPackageManager().getLaunchIntentForPackage(App.instance.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// Waits in real time for the splash delay to pass.
		assertTrue(Host.idleUntil(splash::isFinishing));
		assertEquals(SettingsActivity.class.getName(), shadowOf(App.instance).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void learningRateAboveFiveWantsGold() {
		SettingsActivity a = open();
		ScrollView scroll = a.findViewById(R.id.settingsScrollView);
		View purchase = a.findViewById(R.id.learningRatePurchaseLayout);
		// Scrolls to the bottom first, so the jump back to the purchase layout can be seen.
		scroll.scrollTo(0, 100000);
		assertTrue(scroll.getScrollY() > purchase.getTop());
		// Without gold, 70 is refused: the view scrolls to the purchase layout, 5 is stored and
		// the bar returns to 0.
		stop(a.learningRateSeekBar, 70);
		assertEquals(purchase.getTop(), scroll.getScrollY());
		assertEquals(5, App.preferences.getInt("learningRate", 0));
		assertEquals(0, a.learningRateSeekBar.getProgress());

		// Even over a stored 25, stopping at 0 writes 5.
		App.preferences.edit().putInt("learningRate", 25).commit();
		stop(a.learningRateSeekBar, 0);
		assertEquals(5, App.preferences.getInt("learningRate", 0));
	}

	@Test
	public void learningRateBarSnapsToThreeLevelsWithGold() {
		SettingsActivity a = open();
		gold();
		// Each case is {released, shown, stored}. 70 snaps to 50 and stores 12, 80 to 100 and 25,
		// 20 to 0 and 5, which matches snapping to the nearest of 0, 50 and 100.
		int[][] cases = { { 70, 50, 12 }, { 80, 100, 25 }, { 20, 0, 5 } };
		for (int[] c : cases) {
			stop(a.learningRateSeekBar, c[0]);
			assertEquals(c[1], a.learningRateSeekBar.getProgress());
			assertEquals(c[2], App.preferences.getInt("learningRate", 0));
		}
	}

	@Test
	public void statisticsFollowAWordAnsweredOnTheWidget() {
		assertEquals(n(14), text(open(), R.id.statNew));
		int id = Host.placeWidget(W);
		Host.tap(W, "TitleClicked");
		Host.tap(W, "Rotate");
		Host.tap(W, "KnowClicked");
		// The first Know only shows help2, so the new count stays at 14.
		assertEquals(View.VISIBLE, Host.widgetView(id, R.id.help2Layout).getVisibility());
		assertEquals(n(14), text(open(), R.id.statNew));
		Host.tap(W, "Help2Clicked");
		Host.tap(W, "KnowClicked");
		SettingsActivity a = open();
		// The second Know moves one word out of new: 13 new and 1 at level 0.
		assertEquals(n(13), text(a, R.id.statNew));
		assertEquals(n(1), text(a, R.id.statLevel0));
	}

	@Test
	public void resetAsksThenClearsEveryLevelAndTheWidgetStartsOver() {
		ActivityController<SettingsActivity> c = start(new Intent(App.instance, SettingsActivity.class));
		int id = Host.placeWidget(W);
		Host.tap(W, "TitleClicked");
		know();
		// One known card takes the deck from 5 to 4.
		assertEquals("4", Host.widgetText(id, R.id.lesson_no));
		tapAfter(c.get(), R.id.statLearned);
		// Nothing is cleared until the dialog is confirmed.
		assertEquals(1, levelled());
		confirm();
		assertEquals(0, levelled());
		assertEquals(n(14), text(c.get(), R.id.statNew));
		// Once settings pauses, the widget starts over at 5 cards, with "abandon", the first
		// title, in front.
		c.pause();
		assertTrue(Host.idleUntil(() -> Host.widgetText(id, R.id.lesson_no).equals("5")));
		assertEquals("abandon", Host.widgetText(id, R.id.front_word));
	}

	@Test
	public void backupSlotsWriteRestoreReplaceAndDelete() {
		SettingsActivity a = open();
		File slot1 = new File(App.getFilesDirPath(), "slot1");
		Host.placeWidget(W);
		Host.tap(W, "TitleClicked");
		know();
		// Row 0 deletes, row 1 writes and row 2 restores. Writing to an empty slot asks nothing.
		pick(menu(a, R.id.backupSlot1), 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(slot1.exists());
		know();
		assertEquals(2, levelled());

		// Restoring asks first, then brings back the one level that was saved.
		pick(menu(a, R.id.backupSlot1), 2);
		assertEquals(2, levelled());
		confirm();
		assertEquals(1, levelled());
		assertEquals(n(1), text(a, R.id.statLevel0));

		know();
		long length = slot1.length();
		// Writing over a full slot asks first. The file grows only after confirming, now holding
		// two levelled rows.
		pick(menu(a, R.id.backupSlot1), 1);
		assertEquals(length, slot1.length());
		confirm();
		assertTrue(slot1.length() > length);

		pick(menu(a, R.id.backupSlot1), 0);
		assertTrue(slot1.exists());
		confirm();
		assertFalse(slot1.exists());
		assertToast("پشتیبان حذف شد");

		ViewGroup rows = menu(a, R.id.backupSlot1);
		// An empty slot enables only writing.
		assertFalse(rows.getChildAt(0).isEnabled());
		assertTrue(rows.getChildAt(1).isEnabled());
		assertFalse(rows.getChildAt(2).isEnabled());
	}

	@Test
	public void backupDatesReadInTheJalaliCalendar() {
		// 1403 begins on 20 March 2024, after a 29-day February, and lasts 366 days
		assertEquals(AppUtils.toArabicDigits("03/01/01 10:30"), AppUtils.formatDate("2024-03-20 10:30:00.000"));
		// The year prints as its last two digits, so 1403 shows as 03.
		assertEquals(AppUtils.toArabicDigits("03/10/12 10:30"), AppUtils.formatDate("2025-01-01 10:30:00.000"));
	}

	@Test
	public void chosenBackupFileIsRestoredAfterConfirming() throws Exception {
		SettingsActivity a = open();
		File file = new File(App.getFilesDirPath(), "chosen");
		// Lines are id, level, date. The second line has no date.
		Files.write(file.toPath(), "1,3,2020-01-01 10:00:00\n2,1,\n".getBytes("utf-8"));
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("file/*");
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "files";
		chooser.activityInfo.name = "files.Pick";
		// Registers a picker for the GET_CONTENT intent, so the request resolves. receiveResult is
		// then given the same intent.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(pick, chooser);
		// The button after the third slot opens the file picker.
		tapAfter(a, R.id.backupSlot3);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(0, levelled());
		confirm();
		assertEquals(2, levelled());
		// The file leaves one word at level 3, one at level 1, and 12 of the 14 new.
		assertEquals(n(1), text(a, R.id.statLevel3));
		assertEquals(n(1), text(a, R.id.statLevel1));
		assertEquals(n(12), text(a, R.id.statNew));
	}

	@Test
	public void backupWithTheDatabaseClosedFailsWithAToast() {
		open();
		App.database.close();
		// The failing backup posts its toast, so the looper is idled before checking it.
		assertFalse(SettingsActivity.writeBackup("slot2"));
		ShadowLooper.idleMainLooper();
		assertToast("خطا در تهیه پشتیبان");
	}

	@Test
	public void resetWithoutADatabaseOpensItFirst() {
		SettingsActivity a = open();
		App.database.execSQL("update Entities set CurrentLevel = 2 where _id = 1");
		App.database.close();
		App.database = null;
		// Called directly with a null view while no database exists. The handler opens the
		// database and then asks for confirmation.
		a.resetLeitnerClicked(null);
		assertTrue(Host.idleUntil(() -> App.database != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertEquals(1, levelled());
		confirm();
		assertEquals(0, levelled());
	}
}
