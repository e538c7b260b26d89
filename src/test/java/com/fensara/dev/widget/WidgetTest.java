/*
 * Exercises both home-screen widget providers through Host, which places a widget, sends it named
 * tap actions and reads back its text and view visibility. Most tests run the same steps for each
 * provider in turn and then clear the shared preferences, so the second provider starts again from
 * card 1 in normal mode. Word levels are read from and written to the Entities table directly, to
 * set up Leitner cases and to observe how answers move words. Mode, countdown and appWidgetManager
 * sit in static fields of each provider, so tests read or reset them through reflection between
 * taps.
 */
package com.fensara.dev.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.cyrinex.wikileitner.App;
import com.cyrinex.wikileitner.Host;

import ir.pmpdevs.widget504.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Both widgets, as a learner uses them on the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	/**
	 * The order matters where a test indexes by position: widgets[0] always belongs to the first
	 * provider here.
	 */
	static final Class<?>[] PROVIDERS = { Leitner_WidgetProvider.class, Leitner_WidgetProvider1.class };

	@Before
	public void setUp() {
		Host.prepare();
	}

	/**
	 * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
	 */
	static boolean visible(int widget, int viewId) {
		return Host.widgetView(widget, viewId).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns null while the word has no CurrentLevel, which is how a word not yet answered in
	 * Leitner mode shows; moveToFirst's result is not checked, so the id must name an existing
	 * row.
	 */
	static Integer level(int wordId) {
		Cursor cursor = App.database.rawQuery("select CurrentLevel from Entities where _id = ?", new String[] { "" + wordId });
		cursor.moveToFirst();
		Integer level = cursor.isNull(0) ? null : cursor.getInt(0);
		cursor.close();
		return level;
	}

	/**
	 * Backdates LevelEntranceDate with SQLite's date modifier: daysAgo 10 binds "-10 days", so the
	 * entrance is ten days before local now and the word can be due without waiting.
	 */
	static void setLevel(int wordId, int level, int daysAgo) {
		App.database.execSQL("update Entities set CurrentLevel = ?, LevelEntranceDate = datetime('now', 'localtime', ?) where _id = ?",
				new Object[] { level, "-" + daysAgo + " days", wordId });
	}

	/**
	 * Normal mode: Rotate swaps the front layout for the back, DetailClicked swaps the card-number
	 * label and a second tap restores it, and Next or Last move one card; Last from card 1 stays
	 * on 1 rather than wrapping.
	 */
	@Test
	public void cardsFlipAndMoveWithinTheDeck() {
		for (Class<?> provider : PROVIDERS) {
			int widget = Host.placeWidget(provider);
			assertEquals("abandon", Host.widgetText(widget, R.id.front_word));
			assertEquals("1", Host.widgetText(widget, R.id.card_no));
			assertEquals("14", Host.widgetText(widget, R.id.lesson_no));

			Host.tap(provider, "Rotate");
			assertTrue(visible(widget, R.id.back_layout));
			assertFalse(visible(widget, R.id.front_layout));
			assertEquals("to leave someone or something forever; to give up completely", Host.widgetText(widget, R.id.back_english_mean));
			assertEquals("a·ban·don", Host.widgetText(widget, R.id.back_syllabus));
			assertEquals("The crew had to abandon the sinking ship before dawn.", Host.widgetText(widget, R.id.back_example));
			assertFalse(Host.widgetText(widget, R.id.back_persian_mean).isEmpty());

			Host.tap(provider, "DetailClicked");
			assertEquals("L:1", Host.widgetText(widget, R.id.card_no));
			Host.tap(provider, "DetailClicked");

			Host.tap(provider, "NextClicked");
			assertEquals("keen", Host.widgetText(widget, R.id.front_word));
			assertTrue(visible(widget, R.id.front_layout));
			Host.tap(provider, "LastClicked");
			Host.tap(provider, "LastClicked");
			assertEquals("1", Host.widgetText(widget, R.id.card_no));
			// With the saved card number at 14 and the provider's static appWidgetManager cleared,
			// Next on the last card leaves it at 14 instead of wrapping to card 1.
			App.preferences.edit().putInt("normalModeCardNo", 14).commit();
			ReflectionHelpers.setStaticField(provider, "appWidgetManager", null);
			Host.tap(provider, "NextClicked");
			assertEquals("14", Host.widgetText(widget, R.id.card_no));
			assertEquals("conceal", Host.widgetText(widget, R.id.front_word));
			App.preferences.edit().clear().commit();
		}
	}

	/**
	 * TitleClicked switches to Leitner mode, where lesson_no starts at 5 and the level text
	 * appears.
	 */
	@Test
	public void leitnerModeAnswersMoveWordsBetweenLevels() {
		for (Class<?> provider : PROVIDERS) {
			Host.prepare();
			int widget = Host.placeWidget(provider);
			Host.tap(provider, "TitleClicked");
			assertEquals(ViewMode.Leitner.getValue(), App.preferences.getInt("viewMode", 0));
			assertEquals("5", Host.widgetText(widget, R.id.lesson_no));
			assertTrue(visible(widget, R.id.levelText));

			Host.tap(provider, "Rotate");
			// The first Know shows the help2 overlay instead of answering, so the level stays null
			// until the overlay is dismissed and Know is tapped again.
			Host.tap(provider, "KnowClicked");
			assertTrue(visible(widget, R.id.help2Layout));
			assertEquals(null, level(1));
			Host.tap(provider, "Help2Clicked");
			assertFalse(visible(widget, R.id.help2Layout));
			Host.tap(provider, "KnowClicked");
			assertEquals(Integer.valueOf(0), level(1));
			// Today's quota shrinks by the word learned, and a level 0 word is due tomorrow.
			assertEquals("4", Host.widgetText(widget, R.id.lesson_no));
			assertEquals("keen", Host.widgetText(widget, R.id.front_word));

			// Not knowing a new word puts it at level 5 and moves on to the next card.
			Host.tap(provider, "DontKnowClicked");
			assertEquals(Integer.valueOf(5), level(2));
			assertEquals("jealous", Host.widgetText(widget, R.id.front_word));

			// Words 8 and 9 entered level 3 ten days ago and word 10 entered level 4 three days
			// ago; after the reset only 8 and 9 come due, so three days is not yet enough for
			// level 4.
			setLevel(8, 3, 10);
			setLevel(9, 3, 10);
			setLevel(10, 4, 3);
			App.preferences.edit().putInt("leitnerModeCardNo", 99).commit();
			ReflectionHelpers.setStaticField(provider, "appWidgetManager", null);
			Host.tap(provider, "WidgetReset");
			// New words 3 to 6 and the due words 8 and 9; the card number is clamped to the last.
			assertEquals("data", Host.widgetText(widget, R.id.front_word));
			assertEquals("6", Host.widgetText(widget, R.id.card_no));
			Host.tap(provider, "Rotate");
			Host.tap(provider, "DontKnowClicked");
			// The first DontKnow on this card shows the help3 overlay rather than answering.
			assertTrue(visible(widget, R.id.help3Layout));
			Host.tap(provider, "Help3Clicked");
			// Under the default learningMechanism, not knowing due word 9 drops it one level, from
			// 3 to 2.
			Host.tap(provider, "DontKnowClicked");
			assertEquals(Integer.valueOf(2), level(9));
			assertEquals("gallant", Host.widgetText(widget, R.id.front_word));
			// With learningMechanism 1, not knowing word 8 sends it from level 3 straight back to
			// 0.
			App.preferences.edit().putInt("learningMechanism", 1).commit();
			Host.tap(provider, "DontKnowClicked");
			assertEquals(Integer.valueOf(0), level(8));
			assertEquals("4", Host.widgetText(widget, R.id.lesson_no));
			// Clearing preferences and every word's level lets the next provider start Leitner
			// mode from all-new words.
			App.preferences.edit().clear().commit();
			App.database.execSQL("update Entities set CurrentLevel = null, LevelEntranceDate = null");
		}
	}

	/**
	 * clickCount is preset before a Next tap to reach each prompt: 20 brings the help0 overlay,
	 * whose dismissal saves help0, and 60 brings help1.
	 */
	@Test
	public void helpOverlaysAndScorePromptFollowTheTapCount() {
		for (Class<?> provider : PROVIDERS) {
			Host.prepare();
			int widget = Host.placeWidget(provider);
			App.preferences.edit().putInt("clickCount", 20).commit();
			Host.tap(provider, "NextClicked");
			assertTrue(visible(widget, R.id.help0Layout));
			Host.tap(provider, "Help0Clicked");
			assertFalse(visible(widget, R.id.help0Layout));
			assertTrue(App.preferences.getBoolean("help0", false));
			App.preferences.edit().putInt("clickCount", 60).commit();
			Host.tap(provider, "NextClicked");
			assertTrue(visible(widget, R.id.help1Layout));
			Host.tap(provider, "Help1Clicked");
			assertFalse(visible(widget, R.id.help1Layout));

			String[] buttons = { "ScoreLaterClicked", "ScoreDisagreeHelp2Clicked", "ScoreAgreeClicked" };
			for (int i = 0; i < buttons.length; i++) {
				// 89 * (i + 2) - 1 gives 177, 266 and 355, each one short of a multiple of 89, so
				// each Next tap opens the score prompt; scoredBefore starts false in every round.
				App.preferences.edit().putInt("clickCount", 89 * (i + 2) - 1).putBoolean("scoredBefore", false).commit();
				Host.tap(provider, "NextClicked");
				assertEquals(ViewMode.Score, ReflectionHelpers.getStaticField(provider, "viewMode"));
				assertTrue(visible(widget, R.id.scoreLayout));
				Host.tap(provider, buttons[i]);
				assertEquals(ViewMode.Normal, ReflectionHelpers.getStaticField(provider, "viewMode"));
				assertFalse(visible(widget, R.id.scoreLayout));
				// ScoreLater leaves scoredBefore false, while the disagree and agree buttons both
				// set it.
				assertEquals(i > 0, App.preferences.getBoolean("scoredBefore", false));
			}
			// The store intent started by the score buttons is checked by its data string.
			Intent store = shadowOf(App.instance).getNextStartedActivity();
			assertEquals("bazaar://details?id=ir.pmpdevs.widget504", store.getDataString());
			App.preferences.edit().clear().commit();
		}
	}

	/**
	 * clickCount 149 sends either provider into the encourage countdown on its next tap, starting
	 * at 5; as Host.idleUntil lets time pass, the overlay hides and each widget returns to normal
	 * mode on its card.
	 */
	@Test
	public void encourageCountdownRunsDownAndReturnsToTheMode() {
		int[] widgets = new int[PROVIDERS.length];
		for (int i = 0; i < PROVIDERS.length; i++)
			widgets[i] = Host.placeWidget(PROVIDERS[i]);
		App.preferences.edit().putInt("clickCount", 149).commit();
		Host.tap(Leitner_WidgetProvider.class, "TitleClicked");
		assertTrue(visible(widgets[0], R.id.encourageLayout));
		assertEquals(5, Leitner_WidgetProvider.countdownValue);
		App.preferences.edit().putInt("clickCount", 149).commit();
		Host.tap(Leitner_WidgetProvider1.class, "NextClicked");
		assertTrue(visible(widgets[1], R.id.encourageLayout));
		assertEquals(ViewMode.Encourage, Leitner_WidgetProvider1.viewMode);

		assertTrue(Host.idleUntil(() -> !visible(widgets[0], R.id.encourageLayout) && !visible(widgets[1], R.id.encourageLayout)));
		assertEquals(ViewMode.Normal, Leitner_WidgetProvider.viewMode);
		assertEquals(ViewMode.Normal, Leitner_WidgetProvider1.viewMode);
		// Both countdown fields end at 1, not 0, once the overlay is gone.
		assertEquals(1, Leitner_WidgetProvider.countdownValue);
		assertEquals(1, Leitner_WidgetProvider1.countdown);
		for (int widget : widgets)
			assertEquals("abandon", Host.widgetText(widget, R.id.front_word));

		// the countdown that opens over the score prompt returns to the card, not to the prompt
		for (Class<?> provider : PROVIDERS) {
			// 89 * 46 - 1 is 4093, so Next opens the score prompt, and ScoreLater then opens the
			// countdown instead of going straight back to normal mode.
			App.preferences.edit().putInt("clickCount", 89 * 46 - 1).commit();
			Host.tap(provider, "NextClicked");
			assertEquals(ViewMode.Score, ReflectionHelpers.getStaticField(provider, "viewMode"));
			Host.tap(provider, "ScoreLaterClicked");
			assertEquals(ViewMode.Encourage, ReflectionHelpers.getStaticField(provider, "viewMode"));
		}
		assertTrue(Host.idleUntil(() -> !visible(widgets[0], R.id.encourageLayout) && !visible(widgets[1], R.id.encourageLayout)));
		assertEquals(ViewMode.Normal, Leitner_WidgetProvider.viewMode);
		assertEquals(ViewMode.Normal, Leitner_WidgetProvider1.viewMode);
	}
}
