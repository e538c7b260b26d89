/*
 * Tests of buying gold, with the store faked by installing its package in the shadow
 * PackageManager. BillingHelper.recordPurchase and clearPurchases decide what the store reports.
 * The helpers statically imported from SettingsActivityTest open settings and wait for it to
 * settle (start, open), buy gold (gold), and check toasts and confirm dialogs (assertToast,
 * confirm). buy() taps the purchase button and started() searches the activities the app launched.
 * reset() runs before and after each test, so a recorded purchase or a closed database never
 * carries into the next test.
 */
package com.cyrinex.wikileitner;

import static com.cyrinex.wikileitner.SettingsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.cyrinex.AppUtils;

import ir.pmpdevs.widget504.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import util.BillingHelper;

/** Buying the gold version through the store, and what stays shut without it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
	/**
	 * Package name the app looks for. Installing or removing it decides which purchase path runs.
	 */
	static final String STORE = "com.farsitel.bazaar";

	@Before
	public void setUp() {
		Host.prepare();
		// Host.prepare does not clear recorded purchases, so reset does.
		reset();
	}

	@After
	public void tearDown() {
		reset();
	}

	/**
	 * Registers only the package info, nothing else. A purchase with nothing recorded therefore
	 * fails.
	 */
	static void installStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = STORE;
		shadowOf(App.instance.getPackageManager()).installPackage(store);
	}

	/** Taps the purchase button under the learning rate. */
	static void buy(SettingsActivity a) {
		((ViewGroup) a.findViewById(R.id.learningRatePurchaseLayout)).getChildAt(0).performClick();
		// Lets the work posted by the click run before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Consumes started-activity intents until one has the action. Intents skipped on the way are
	 * lost, and null means the queue ran empty.
	 */
	static Intent started(String action) {
		for (Intent i; (i = shadowOf(App.instance).getNextStartedActivity()) != null;)
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	static void assertConnectingDismissed() {
		// In every outcome the latest dialog must be the connecting ProgressDialog, and it must be
		// dismissed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void buyingWithoutTheStoreSendsToItsWebPage() {
		// The purchase extra starts buying straight from the intent, with no button tap.
		start(new Intent(App.instance, SettingsActivity.class).putExtra("purchase", true));
		assertConnectingDismissed();
		assertToast("آخرین نسخه کافه بازار نصب نیست! لطفا آنرا نصب نمایید");
		// Without the store, the app opens the store's web page through ACTION_VIEW.
		assertEquals("http://cafebazaar.ir", started(Intent.ACTION_VIEW).getDataString());
		assertFalse(SettingsActivity.isGoldUnlocked());
	}

	@Test
	public void buyingWithTheStoreReportsTheFailedPurchase() {
		installStore();
		buy(open());
		assertConnectingDismissed();
		assertToast("خرید ناموفق!");
		// With the store present, no web page is opened.
		assertNull(started(Intent.ACTION_VIEW));
		assertFalse(SettingsActivity.isGoldUnlocked());
	}

	@Test
	public void withoutGoldTheLeitnerDeckOffersFiveNewWords() {
		// A stored 25 still shows the bar at 0 without gold, and the deck offers 5.
		App.preferences.edit().putInt("learningRate", 25).commit();
		assertEquals(0, open().learningRateSeekBar.getProgress());
		int id = Host.placeWidget(W);
		Host.tap(W, "TitleClicked");
		assertEquals("5", Host.widgetText(id, R.id.lesson_no));
		gold();
		Host.tap(W, "TitleClicked");
		Host.tap(W, "TitleClicked");
		// With gold the stored 25 applies, and the widget shows 14, the number of words in the
		// bundled database.
		assertEquals("14", Host.widgetText(id, R.id.lesson_no));
	}

	@Test
	public void withoutGoldRecordedSoundIsRefused() {
		SettingsActivity a = open();
		// Without gold, a sound quality of 100 is refused: 0 is stored and the bar goes back to 0.
		stop(a.soundQualitySeekBar, 100);
		assertTrue(Host.idleUntil(() -> App.preferences.getInt("soundQuality", -1) == 0));
		// Gives delayed work posted by the refusal a second of looper time before the bar and its
		// label are read.
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, a.soundQualitySeekBar.getProgress());
		assertEquals(AppUtils.reshapeArabic(a.soundQualityDescriptions[0]), text(a, R.id.soundQualityDescription));
	}

	@Test
	public void withoutGoldTheEncourageCountdownShows() {
		// Without gold, a single Next tap from a click count of 149 shows the encourage panel.
		// With gold, a tap from 224 must not.
		App.preferences.edit().putInt("clickCount", 149).commit();
		int id = Host.placeWidget(W);
		Host.tap(W, "NextClicked");
		assertEquals(View.VISIBLE, Host.widgetView(id, R.id.encourageLayout).getVisibility());
		// Ends the countdown early, so that its thread is done before the next test.
		ReflectionHelpers.setStaticField(W, "countdownValue", 1);
		assertTrue(Host.idleUntil(() -> Host.widgetView(id, R.id.encourageLayout).getVisibility() != View.VISIBLE));
		gold();
		App.preferences.edit().putInt("clickCount", 224).commit();
		Host.tap(W, "NextClicked");
		assertNotEquals(View.VISIBLE, Host.widgetView(id, R.id.encourageLayout).getVisibility());
	}

	@Test
	public void aRecordedPurchaseUnlocksGoldUntilTheStoreForgetsIt() {
		installStore();
		// The store now reports the SKU, so buying finds it already bought and unlocks gold.
		BillingHelper.recordPurchase("Widget504SKU");
		buy(open());
		assertTrue(SettingsActivity.isGoldUnlocked());
		assertToast("نسخه طلایی قبلا خریداری شده است");

		// Cleared so that a null latest dialog proves reopening showed no warning.
		ShadowAlertDialog.reset();
		open();
		assertTrue(SettingsActivity.isGoldUnlocked());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With the purchase gone, the next open turns gold off and warns. Confirming dismisses the
		// warning.
		BillingHelper.clearPurchases();
		open();
		assertFalse(SettingsActivity.isGoldUnlocked());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("امکانات نسخه طلایی غیر فعال شد!"));
		confirm();
		assertFalse(warning.isShowing());
	}

	@Test
	public void goldWithoutTheStoreIsTurnedOffWithAWarning() {
		gold();
		// Opening settings after the store is removed turns gold off and shows the warning.
		shadowOf(App.instance.getPackageManager()).removePackage(STORE);
		open();
		assertFalse(SettingsActivity.isGoldUnlocked());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aFailedQueryKeepsGoldAndAsksToSignIn() {
		gold();
		SettingsActivity a = open();
		// The check below needs the helper created while the store was installed.
		assertNotNull(a.billingHelper);
		shadowOf(App.instance.getPackageManager()).removePackage(STORE);
		ShadowAlertDialog.reset();
		// Run directly on the test thread. A failed query here keeps gold and shows no warning.
		new BillingCheckRunnable(a).run();
		assertTrue(SettingsActivity.isGoldUnlocked());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The test's own dialog, so it can check that the runnable dismisses the dialog it is
		// given.
		ProgressDialog connecting = new ProgressDialog(a);
		connecting.show();
		new BazaarPurchaseRunnable(a, connecting).run();
		assertFalse(connecting.isShowing());
		assertToast("لطفا قبل از خرید در حساب کاربری خود در کافه بازار وارد شوید");
	}
}
