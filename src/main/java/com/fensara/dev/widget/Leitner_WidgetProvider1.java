/*
 * Drives a home-screen flashcard widget that shows one entry at a time from the Entities table,
 * either as a browse through every row or as a Leitner review of new and due rows. All state is
 * kept in static fields because each broadcast gets a fresh provider instance. onReceive seeds
 * those fields from preferences on its first call, applies the clicked action, then calls
 * updateWidget. updateWidget takes its click wiring from buildViews, re-queries the card id list
 * when it is missing or the position is out of range, loads the current entry through loadEntity
 * and pushes the result to the widget. Grading a Leitner card rewrites CurrentLevel and
 * LevelEntranceDate, then clears the id list so the next render re-queries.
 */
package com.fensara.dev.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.cyrinex.AppUtils;
import com.cyrinex.AppUtils2;
import com.cyrinex.wikileitner.App;
import com.cyrinex.wikileitner.SettingsActivity;
import com.cyrinex.wikileitner.EntityRecord;
import com.cyrinex.wikileitner.DatabaseInitTask;
import com.cyrinex.wikileitner.TextSpeaker;
import com.cyrinex.wikileitner.WordEntry;

import ir.pmpdevs.widget504.R;

import java.util.Date;

public class Leitner_WidgetProvider1 extends AppWidgetProvider {
    /**
     * Which face of the card is shown: 0 is the front (word and phonetics), 1 is the back
     * (meanings and examples); Rotate flips it with 1 - cardSide.
     */
    public static int cardSide = 0;
    /**
     * viewMode picks what updateWidget renders; previousMode holds the card mode to restore when
     * the Encourage or Score screen is dismissed.
     */
    static ViewMode viewMode, previousMode;
    /**
     * Both are set once on the first onReceive and reused by every later updateWidget call; a
     * render before that point has no manager to push to.
     */
    static ComponentName widgetComponent = null;
    static AppWidgetManager appWidgetManager = null;
    /**
     * Index into the current entry's examples array; reset to 0 whenever the card changes so it
     * cannot point past a shorter array of the next entry.
     */
    static int exampleIndex = 0;
    static boolean examplesExpanded = false;
    /**
     * One-based positions within the browse list and the Leitner list, kept separately and
     * persisted so each mode resumes where it was left.
     */
    private static int normalCardNo = 1, leitnerCardNo = 1;
    static TextSpeaker speaker;
    /**
     * Cached _id values in query order; null means the list must be re-queried on the next render,
     * which is how mode switches, resets and grading force a reload.
     */
    private static int[] cardIds;
    private static WordEntry currentWord;
    /**
     * Number of rows the last list query returned, shown as the total and used to enable or
     * disable the next arrow.
     */
    private static int cardCount = 0;
    /**
     * When true the two counters show the entry's lesson and id instead of the position and total.
     */
    private static boolean lessonWordMode = false;
    static boolean speaking = false;
    /**
     * One-shot help overlays: 0 and 1 appear on the browse front, 2 and 3 on the Leitner back;
     * each is cleared by its own click and remembered in preferences.
     */
    private static boolean showHelp0 = false, showHelp1 = false,
	    showHelp2 = false, showHelp3 = false;
    /**
     * Seconds left on the Encourage screen; updateWidget only has images for 5 down to 1 and
     * leaves the image untouched for other values.
     */
    static int countdown;

    private static Uri resourceUri(int resourceId) {
	return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
		+ "://"
		+ App.instance.getResources().getResourceName(resourceId)
			.replace(":", "/"));
    }

    // Call to update the widget
    public static RemoteViews buildViews() {
	// A fresh RemoteViews is built on each render, so every click handler has to be attached again
	// here.
	RemoteViews views = new RemoteViews(App.instance.getPackageName(),
		R.layout.widget1);

	// Setup On click listeners for controls
	Intent clickIntent = new Intent(App.instance,
		Leitner_WidgetProvider1.class);
	// Clicks come back to this provider as broadcasts whose action string onReceive matches; the
	// same string literals must be kept in step in both places.
	clickIntent.setAction("com.fensara.dev.widget.Rotate");
	views.setOnClickPendingIntent(R.id.ribbon, PendingIntent.getBroadcast(
		App.instance, 0, clickIntent, 0));

	// Two buttons share one activity PendingIntent, so they behave identically.
	clickIntent = new Intent(App.instance, SettingsActivity.class);
	PendingIntent pending = PendingIntent.getActivity(App.instance, 0,
		clickIntent, 0);
	views.setOnClickPendingIntent(R.id.settings, pending);
	views.setOnClickPendingIntent(R.id.settingsFinished, pending);

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.NextClicked");
	views.setOnClickPendingIntent(R.id.nextCard, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.LastClicked");
	views.setOnClickPendingIntent(R.id.lastCard, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.PlayClicked");
	PendingIntent pendingPlay = PendingIntent.getBroadcast(App.instance, 0,
		clickIntent, 0);
	// The front and back play buttons send the same PlayClicked broadcast.
	views.setOnClickPendingIntent(R.id.front_play, pendingPlay);
	views.setOnClickPendingIntent(R.id.back_play, pendingPlay);

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.KnowClicked");
	views.setOnClickPendingIntent(R.id.know, PendingIntent.getBroadcast(
		App.instance, 0, clickIntent, 0));

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.DontKnowClicked");
	// The understood button reuses this DontKnowClicked intent, so on a new word it takes the
	// DontKnow branch of grading.
	PendingIntent pendingDontKnow = PendingIntent.getBroadcast(
		App.instance, 1, clickIntent, 0);
	views.setOnClickPendingIntent(R.id.dont_know, pendingDontKnow);
	views.setOnClickPendingIntent(R.id.understood, pendingDontKnow);

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.TitleClicked");
	PendingIntent pendingTitle = PendingIntent.getBroadcast(App.instance, 0,
		clickIntent, 0);
	views.setOnClickPendingIntent(R.id.title, pendingTitle);
	views.setOnClickPendingIntent(R.id.leitner_title_finished, pendingTitle);

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.DetailClicked");
	views.setOnClickPendingIntent(R.id.detail, PendingIntent.getBroadcast(
		App.instance, 0, clickIntent, 0));

	// This intent differs from the plain settings intent only by an extra, which PendingIntent
	// matching ignores; request code 1 keeps it from being merged with the request-code-0 settings
	// PendingIntent.
	clickIntent = new Intent(App.instance, SettingsActivity.class);
	clickIntent.putExtra("purchase", true);
	views.setOnClickPendingIntent(R.id.purchaseLayout, PendingIntent
		.getActivity(App.instance, 1, clickIntent, 0));

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.Help0Clicked");
	views.setOnClickPendingIntent(R.id.help0Layout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);

	clickIntent.setAction("com.fensara.dev.widget.Help1Clicked");
	views.setOnClickPendingIntent(R.id.help1Layout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);

	clickIntent.setAction("com.fensara.dev.widget.Help2Clicked");
	views.setOnClickPendingIntent(R.id.help2Layout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);

	clickIntent.setAction("com.fensara.dev.widget.Help3Clicked");
	views.setOnClickPendingIntent(R.id.help3Layout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	// Clicking the example area toggles the expanded example view instead of moving between
	// examples.
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.ExampleClicked");
	views.setOnClickPendingIntent(R.id.exampleLayout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.ExampleNextClicked");
	views.setOnClickPendingIntent(R.id.exampleNext, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.ExampleLastClicked");
	views.setOnClickPendingIntent(R.id.exampleLast, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));

	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.ScoreAgreeClicked");
	views.setOnClickPendingIntent(R.id.scoreAgreeLayout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	// The Score screen's disagree button sends this action; onReceive treats it as declining and
	// records that the prompt was answered.
	clickIntent.setAction("com.fensara.dev.widget.ScoreDisagreeHelp2Clicked");
	views.setOnClickPendingIntent(R.id.scoreDisagreeLayout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));
	clickIntent = new Intent(App.instance, Leitner_WidgetProvider1.class);
	clickIntent.setAction("com.fensara.dev.widget.ScoreLaterClicked");
	views.setOnClickPendingIntent(R.id.scoreLaterLayout, PendingIntent
		.getBroadcast(App.instance, 0, clickIntent, 0));

	return views;
    }

    /**
     * Returns the Entities row with that _id filled into a WordEntry, or null when no row matches;
     * the cursor is closed on both paths.
     */
    private static WordEntry loadEntity(Integer wordId) {
	WordEntry currentWord = null;
	Cursor records = App.database.rawQuery(
		"select * from Entities where _id=?",
		new String[] { wordId.toString() });
	if (records.getCount() > 0) {
	    records.moveToFirst();
	    currentWord = new WordEntry();
	    EntityRecord.populateFromCursor(currentWord, records);
	}
	records.close();
	return currentWord;
    }

    /**
     * Returns how many entries were first learned today, cached in preferences under a date key;
     * the count is only re-queried when the stored date differs from the first ten characters of
     * the formatted current date.
     */
    private static int countTodayNewWords() {
	int todayNewWordsCount = App.preferences.getInt("todayNewWordsCount",
		0);
	// Rows counted are those at level 0 whose LevelEntranceDate falls on today's local date, i.e.
	// new words graded Know today.
	if (!App.preferences.getString("lastNewWordLearningDate", "").equals(
		App.dateFormat.format(new Date()).substring(0, 10))) {
	    // Calculate today new words count
	    Cursor cursor = App.database.rawQuery("select count(*) "
		    + "from Entities where CurrentLevel = 0 "
		    + "and substr(LevelEntranceDate,1,10) = substr(datetime('now','localtime'),1,10)",
		    null);
	    // count(*) always returns one row, so this branch runs on each recompute and refreshes
	    // both the count and the date.
	    if (cursor.getCount() == 1) {
		cursor.moveToFirst();
		todayNewWordsCount = cursor.getInt(0);

		SharedPreferences.Editor editor = App.preferences.edit();
		editor.putInt("todayNewWordsCount", todayNewWordsCount);
		editor.putString("lastNewWordLearningDate",
			App.dateFormat.format(new Date()).substring(0, 10));
		editor.commit();
	    }
	    cursor.close();
	}
	return todayNewWordsCount;
    }

    // Either move the widget buttons or update the info
    final void updateWidget() {
	// Only one of the Encourage, Score and card branches runs per render; each sets the
	// visibilities its screen needs on top of the fresh views.
	RemoteViews views = buildViews();

	// The Encourage screen hides the card and finished layouts and shows only the countdown image
	// for the current value of countdown.
	if (viewMode == ViewMode.Encourage) {
	    views.setViewVisibility(R.id.finishedLayout, View.GONE);
	    views.setViewVisibility(R.id.mainLayout, View.GONE);
	    views.setViewVisibility(R.id.encourageLayout, View.VISIBLE);
	    views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background_encourage));
	    switch (countdown) {
	    case 5:
		views.setImageViewUri(R.id.downCounterImageView,
			resourceUri(R.drawable.five));
		break;
	    case 4:
		views.setImageViewUri(R.id.downCounterImageView,
			resourceUri(R.drawable.four));
		break;
	    case 3:
		views.setImageViewUri(R.id.downCounterImageView,
			resourceUri(R.drawable.three));
		break;
	    case 2:
		views.setImageViewUri(R.id.downCounterImageView,
			resourceUri(R.drawable.two));
		break;
	    case 1:
		views.setImageViewUri(R.id.downCounterImageView,
			resourceUri(R.drawable.one));
		break;
	    }
	} else if (viewMode == ViewMode.Score) {
	    views.setViewVisibility(R.id.scoreLayout, View.VISIBLE);
	    views.setImageViewUri(R.id.scoreImageView,
		    resourceUri(R.drawable.score_dialog));
	} else {
	    views.setViewVisibility(R.id.encourageLayout, View.GONE);

	    // Determine the current word index
	    int wordIndex = viewMode == ViewMode.Normal ? normalCardNo
		    : leitnerCardNo;

	    // Find out if we need to load the card list
	    if (cardIds == null || wordIndex < 1 || wordIndex > cardIds.length) {
		// Make sure the database is opened.
		if (App.database == null) {
		    // Requires database to be loaded
		    new DatabaseInitTask(App.instance, new LoadListener(this),
			    false).execute();
		} else if (App.database != null) {
		    // Browse mode lists every entry; Leitner mode lists a limited batch of new entries
		    // plus entries whose review is due.
		    String query;
		    if (viewMode == ViewMode.Normal)
			query = "select _id from Entities";
		    else {
			// Needs to be recalculated upon new day!
			int learningRate = App.preferences.getInt(
				"learningRate", 5);
			// The daily new-word allowance defaults to 5 and cannot exceed 5 without the gold
			// unlock.
			if (learningRate > 5 && !SettingsActivity.isGoldUnlocked())
			    learningRate = 5;
			int todayNewWordsCount = countTodayNewWords();
			// Words already learned today use up the allowance: with a rate of 8, no gold and 3
			// learned today, the rate becomes 5 - 3 = 2 new words; it never goes below 0.
			learningRate = Math.max(0,
				learningRate - todayNewWordsCount);

			// Due rule: an entry at level n (0 to 4) is due once its LevelEntranceDate is on or
			// before today minus 2^n days, e.g. level 2 entered four days ago is due today; levels
			// outside -1 to 4 match neither part of the query.
			query = "select * from("
				+ "select _id from Entities where CurrentLevel is null or CurrentLevel = -1 "
				+ "order by _id Limit " + learningRate
				+ ") "
				+ "Union "
				+ "select _id from Entities where (CurrentLevel between 0 and 4) "
				+ "and substr(LevelEntranceDate,1,10) <= "
				+ "substr(datetime('now','localtime', case CurrentLevel "
				+ "when 0 then '-1 days'" + "when 1 then '-2 days'"
				+ "when 2 then '-4 days'" + "when 3 then '-8 days'"
				+ "when 4 then '-16 days' end),1,10)";
		    }

		    Cursor result = App.database.rawQuery(query, null);
		    if (result.getCount() > 0) {
			cardCount = result.getCount();
			// Clamp in order to not go beyond cardIds
			wordIndex = Math.max(1, Math.min(wordIndex, cardCount));
			if (viewMode == ViewMode.Normal
				&& wordIndex != normalCardNo) {
			    SharedPreferences.Editor editor = App.preferences
				    .edit();
			    normalCardNo = wordIndex;
			    editor.putInt("normalModeCardNo",
				    wordIndex).commit();
			    exampleIndex = 0;
			    examplesExpanded = false;
			} else if (viewMode == ViewMode.Leitner
				&& wordIndex != leitnerCardNo) {
			    SharedPreferences.Editor editor = App.preferences
				    .edit();
			    leitnerCardNo = wordIndex;
			    editor.putInt("leitnerModeCardNo",
				    wordIndex).commit();
			    exampleIndex = 0;
			    examplesExpanded = false;
			}

			result.moveToFirst();
			cardIds = new int[cardCount];
			// Walks the cursor once to fill cardIds and loads the entry at the clamped position
			// during the same pass.
			for (int i = 0; i < cardCount; i++, result.moveToNext()) {
			    cardIds[i] = result.getInt(0);
			    if (i == wordIndex - 1) {
				currentWord = loadEntity(cardIds[i]);
			    }
			}
		    } else {
			// An empty list leaves no current word, which in Leitner mode shows the finished
			// screen below.
			currentWord = null;
		    }
		    result.close();
		} else {
		    currentWord = null;
		    System.out.println("App.wikiDb is null");
		}
	    } else {
		// With a valid cached list only the single entry is re-read, so edits to that row show up
		// without re-running the list query.
		currentWord = loadEntity(cardIds[wordIndex - 1]);
	    }

	    // Read after the clamp above, so the counters and arrows use the corrected position.
	    int todaysCardNo = viewMode == ViewMode.Normal ? normalCardNo
		    : leitnerCardNo;
	    // And, if got anything back, show it
	    if (currentWord == null) {
		// Browse mode, or a database still opening, shows the Loading placeholder with all
		// controls hidden; an empty Leitner list instead means the day's reviews are done.
		if (viewMode == ViewMode.Normal || App.database == null) {
		    views.setViewVisibility(R.id.finishedLayout, View.GONE);
		    views.setViewVisibility(R.id.mainLayout, View.VISIBLE);
		    views.setViewVisibility(R.id.scoreLayout, View.GONE);
		    views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background));
		    views.setTextViewText(R.id.front_word, AppUtils.reshapeArabic("Loading..."));
		    views.setTextViewText(R.id.card_no, "0");
		    views.setTextViewText(R.id.lesson_no, "0");
		    views.setViewVisibility(R.id.front_layout, View.VISIBLE);
		    views.setViewVisibility(R.id.back_layout, View.INVISIBLE);
		    views.setViewVisibility(R.id.front_phonetics_imageview,
			    View.INVISIBLE);
		    views.setViewVisibility(R.id.front_play, View.INVISIBLE);
		    views.setViewVisibility(R.id.ribbon, View.INVISIBLE);
		    views.setViewVisibility(R.id.know, View.INVISIBLE);
		    views.setViewVisibility(R.id.understood, View.INVISIBLE);
		    views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
		    views.setImageViewUri(R.id.nextCard,
			    resourceUri(R.drawable.arrow_r_disable));
		    views.setImageViewUri(R.id.lastCard,
			    resourceUri(R.drawable.arrow_l_disable));
		} else {
		    views.setViewVisibility(R.id.mainLayout, View.GONE);
		    views.setViewVisibility(R.id.finishedLayout, View.VISIBLE);
		    views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background_finished));
		}
	    } else {
		// Each help overlay is hidden here first and turned on again further down only when its
		// flag and the card side and mode call for it.
		views.setViewVisibility(R.id.finishedLayout, View.GONE);
		views.setViewVisibility(R.id.help0Layout, View.GONE);
		views.setViewVisibility(R.id.help1Layout, View.GONE);
		views.setViewVisibility(R.id.help2Layout, View.GONE);
		views.setViewVisibility(R.id.help3Layout, View.GONE);
		views.setViewVisibility(R.id.scoreLayout, View.GONE);
		views.setViewVisibility(R.id.mainLayout, View.VISIBLE);
		views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background));

		if (lessonWordMode) {
		    views.setTextViewText(R.id.card_no,
			    "L:" + currentWord.getLesson());
		    views.setTextViewText(R.id.lesson_no,
			    "W:" + currentWord.getId());
		} else {
		    views.setTextViewText(R.id.card_no,
			    String.valueOf(todaysCardNo));
		    views.setTextViewText(R.id.lesson_no,
			    String.valueOf(cardCount));
		}

		if (viewMode == ViewMode.Leitner) {
		    views.setViewVisibility(R.id.levelText, View.VISIBLE);
		    // CurrentLevel null or -1 marks an entry never graded; levels 0 to 4 map to the five
		    // level labels, and any other level leaves the label image unchanged.
		    if (currentWord.currentLevel == null || currentWord.currentLevel == -1)
			views.setImageViewUri(R.id.levelText,
				resourceUri(R.drawable.level_text_new));
		    else if (currentWord.currentLevel == 0)
			views.setImageViewUri(R.id.levelText,
				resourceUri(R.drawable.level_text_one));
		    else if (currentWord.currentLevel == 1)
			views.setImageViewUri(R.id.levelText,
				resourceUri(R.drawable.level_text_two));
		    else if (currentWord.currentLevel == 2)
			views.setImageViewUri(R.id.levelText,
				resourceUri(R.drawable.level_text_three));
		    else if (currentWord.currentLevel == 3)
			views.setImageViewUri(R.id.levelText,
				resourceUri(R.drawable.level_text_four));
		    else if (currentWord.currentLevel == 4)
			views.setImageViewUri(R.id.levelText,
				resourceUri(R.drawable.level_text_five));

		} else
		    views.setViewVisibility(R.id.levelText, View.GONE);

		String word = currentWord.title;
		views.setTextViewText(R.id.front_word,
			Html.fromHtml(AppUtils.reshapeArabic(word)));
		// Titles longer than 10 characters drop from 30 to 18 so they fit the front.
		if (word.length() > 10)
		    views.setFloat(R.id.front_word, "setTextSize", 18f);
		else
		    views.setFloat(R.id.front_word, "setTextSize", 30f);

		views.setTextViewText(R.id.back_syllabus,
			currentWord.getSyllabus());

		views.setTextViewText(R.id.back_english_mean,
			Html.fromHtml(currentWord.getDefinition()));
		views.setTextViewText(
			R.id.back_persian_mean,
			Html.fromHtml(AppUtils.reshapeArabic(currentWord
				.getPersian())));

		// All four example views are blanked first so a previous entry's example does not remain
		// when this one has none.
		views.setViewVisibility(R.id.exampleNext, View.GONE);
		views.setViewVisibility(R.id.exampleLast, View.GONE);
		views.setTextViewText(R.id.back_example, "");
		views.setTextViewText(R.id.back_example_mean, "");
		views.setTextViewText(R.id.back_example_expand, "");
		views.setTextViewText(R.id.back_example_mean_expand, "");
		String[] examples = currentWord.getExamples();
		if (examples.length > 0) {
		    // Latin-script examples go to the example view, others to the meaning view; the
		    // expanded twins get the same text so toggling needs no reload.
		    if (AppUtils.isLatinText(examples[exampleIndex])) {
			views.setTextViewText(R.id.back_example,
				examples[exampleIndex]);
			views.setTextViewText(R.id.back_example_expand,
				examples[exampleIndex]);
		    } else {
			views.setTextViewText(R.id.back_example_mean,
				examples[exampleIndex]);
			views.setTextViewText(R.id.back_example_mean_expand,
				examples[exampleIndex]);
		    }
		    // The example arrows are shown only when there is a further example in that direction.
		    if (exampleIndex < examples.length - 1)
			views.setViewVisibility(R.id.exampleNext, View.VISIBLE);
		    if (exampleIndex > 0)
			views.setViewVisibility(R.id.exampleLast, View.VISIBLE);
		}

		// Keeps only the first pronunciation: the IPA stress mark U+02C8 becomes an apostrophe and
		// anything from the first " /" on is dropped, so "ˈkæt /kat/" renders as "/'kæt/".
		String pron = currentWord.getPronunciation().replace("\u02c8", "'");
		int firstSlash = pron.indexOf(" /");
		if (firstSlash >= 0)
		    pron = pron.substring(0, firstSlash);
		pron = "/" + pron + "/";

		views.setViewVisibility(R.id.front_phonetics_imageview,
			View.VISIBLE);
		// The phonetics are drawn into bitmaps with AppUtils2.renderText rather than set as text,
		// at 28 for the front and 23 for the back.
		views.setImageViewBitmap(
			R.id.front_phonetics_imageview,
			AppUtils2.renderText(pron, 28f,
				Color.rgb(122, 181, 249), Paint.Align.LEFT, 254f, 51f));
		views.setImageViewBitmap(R.id.back_phonetics_imageview,
			AppUtils2.renderText(pron, 23f, Color.GRAY, Paint.Align.LEFT,
				254f, 25f));
		views.setViewVisibility(R.id.front_play, View.VISIBLE);

		// The arrow images only signal the ends of the list; their clicks still fire, and the
		// reload above clamps an out-of-range position.
		if (todaysCardNo < cardCount)
		    views.setImageViewUri(R.id.nextCard,
			    resourceUri(R.drawable.arrow_r));
		else
		    views.setImageViewUri(R.id.nextCard,
			    resourceUri(R.drawable.arrow_r_disable));

		if (todaysCardNo > 1)
		    views.setImageViewUri(R.id.lastCard,
			    resourceUri(R.drawable.arrow_l));
		else
		    views.setImageViewUri(R.id.lastCard,
			    resourceUri(R.drawable.arrow_l_disable));

		// The title image names the current mode, and clicking it switches modes.
		if (viewMode == ViewMode.Normal) {
		    views.setImageViewUri(R.id.title,
			    resourceUri(R.drawable.cards_title));
		    views.setViewVisibility(R.id.cards_title_purchase,
			    View.VISIBLE);
		    views.setViewVisibility(R.id.leitner_title_purchase,
			    View.INVISIBLE);
		} else {
		    views.setImageViewUri(R.id.title,
			    resourceUri(R.drawable.leitner_title));
		    views.setViewVisibility(R.id.cards_title_purchase,
			    View.INVISIBLE);
		    views.setViewVisibility(R.id.leitner_title_purchase,
			    View.VISIBLE);
		}

		// speaking is set when play is clicked; the play buttons show a stop icon while it is
		// true.
		if (speaking) {
		    views.setImageViewUri(R.id.front_play,
			    resourceUri(R.drawable.stop));
		    views.setImageViewUri(R.id.back_play,
			    resourceUri(R.drawable.stop_small));
		} else {
		    views.setImageViewUri(R.id.front_play,
			    resourceUri(R.drawable.speak));
		    views.setImageViewUri(R.id.back_play,
			    resourceUri(R.drawable.speak_small));
		}

		// Front side: the ribbon is the flip control and the grading buttons stay hidden; the
		// browse-mode help overlays appear only here, help 0 taking precedence over help 1.
		if (cardSide == 0) {
		    views.setViewVisibility(R.id.ribbon, View.VISIBLE);
		    views.setImageViewUri(R.id.ribbon,
			    resourceUri(R.drawable.card_back));
		    views.setViewVisibility(R.id.front_layout, View.VISIBLE);
		    views.setViewVisibility(R.id.back_layout, View.INVISIBLE);
		    views.setViewVisibility(R.id.know, View.INVISIBLE);
		    views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
		    views.setViewVisibility(R.id.understood, View.INVISIBLE);
		    if (viewMode == ViewMode.Normal) {
			if (showHelp0) {
			    views.setViewVisibility(R.id.help0Layout, View.VISIBLE);
			    views.setImageViewUri(R.id.help0ImageView,
				    resourceUri(R.drawable.background_help_0));
			} else if (showHelp1) {
			    views.setViewVisibility(R.id.help1Layout, View.VISIBLE);
			    views.setImageViewUri(R.id.help1ImageView,
				    resourceUri(R.drawable.background_help_1));
			}
		    }
		} else {
		    views.setViewVisibility(R.id.front_layout, View.INVISIBLE);
		    views.setViewVisibility(R.id.back_layout, View.VISIBLE);
		    // Expanded mode hides the meanings and phonetics so the full example text has room,
		    // and shows the expand views in place of the normal example views.
		    if (examplesExpanded) {
			views.setViewVisibility(R.id.back_english_mean, View.GONE);
			views.setViewVisibility(R.id.back_persian_mean, View.GONE);
			views.setViewVisibility(R.id.back_phonetics_layout, View.GONE);
			views.setViewVisibility(R.id.back_example, View.GONE);
			views.setViewVisibility(R.id.back_example_mean, View.GONE);
			views.setViewVisibility(R.id.back_example_expand, View.VISIBLE);
			views.setViewVisibility(R.id.back_example_mean_expand, View.VISIBLE);

		    } else {
			views.setViewVisibility(R.id.back_english_mean, View.VISIBLE);
			// The Persian meaning can be turned off with the persianMeanEnabled preference,
			// default on.
			views.setViewVisibility(R.id.back_persian_mean, App.preferences.getBoolean("persianMeanEnabled", true) ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.back_phonetics_layout, View.VISIBLE);
			views.setViewVisibility(R.id.back_example, View.VISIBLE);
			views.setViewVisibility(R.id.back_example_mean, View.VISIBLE);
			views.setViewVisibility(R.id.back_example_expand, View.GONE);
			views.setViewVisibility(R.id.back_example_mean_expand, View.GONE);
		    }
		    // The expand hint shows while exampleExpandCount is under 10 and the examples are
		    // expanded or the current one is over 60 characters long.
		    if (App.preferences.getInt("exampleExpandCount", 0) < 10 && (examplesExpanded || examples.length > 0 && examples[exampleIndex].length() > 60))
			views.setViewVisibility(R.id.exampleExpandHelp, View.VISIBLE);
		    else
			views.setViewVisibility(R.id.exampleExpandHelp, View.INVISIBLE);
		    // In browse mode the ribbon flips the card back; in Leitner mode it is hidden, so the
		    // back is left by grading the card.
		    if (viewMode == ViewMode.Normal) {
			views.setViewVisibility(R.id.ribbon, View.VISIBLE);
			views.setImageViewUri(R.id.ribbon,
				resourceUri(R.drawable.card_front));
			views.setViewVisibility(R.id.know, View.INVISIBLE);
			views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
		    } else {
			views.setViewVisibility(R.id.ribbon, View.INVISIBLE);
			views.setViewVisibility(R.id.know, View.VISIBLE);
			// A new entry offers Know and understood with help 2; a graded entry offers Know and
			// DontKnow with help 3.
			if (currentWord.currentLevel == null || currentWord.currentLevel == -1) {
			    views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
			    views.setViewVisibility(R.id.understood, View.VISIBLE);
			    if (showHelp2) {
				views.setViewVisibility(R.id.help2Layout, View.VISIBLE);
				views.setImageViewUri(R.id.help2ImageView,
					resourceUri(R.drawable.background_help_2));
			    }
			} else {
			    views.setViewVisibility(R.id.understood, View.INVISIBLE);
			    views.setViewVisibility(R.id.dont_know, View.VISIBLE);
			    if (showHelp3) {
				views.setViewVisibility(R.id.help3Layout, View.VISIBLE);
				views.setImageViewUri(R.id.help3ImageView,
					resourceUri(R.drawable.background_help_3));
			    }
			}
		    }
		}
	    }
	}
	// All instances of this provider get the same views, since the update targets the component
	// rather than single widget ids.
	appWidgetManager.updateAppWidget(widgetComponent, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	// Applied before any text is produced so the locale-dependent strings in this broadcast match
	// the app setting.
	App.applyLocale(context);

	// Get the intent action and see if we handle.
	String action = intent.getAction();

	// First call: initialize the shared widget state
	if (appWidgetManager == null) {
	    // Records in preferences that the widget has received a broadcast.
	    if (!App.preferences.getBoolean("isWidgetInstalled", false))
		App.preferences.edit().putBoolean("isWidgetInstalled", true)
			.commit();
	    widgetComponent = new ComponentName(context, this.getClass());
	    appWidgetManager = AppWidgetManager.getInstance(context);
	    normalCardNo = App.preferences.getInt("normalModeCardNo", 1);
	    leitnerCardNo = App.preferences.getInt("leitnerModeCardNo", 1);
	    exampleIndex = 0;
	    examplesExpanded = false;
	    // The stored integer indexes ViewMode.values(), so the enum's declaration order has to
	    // stay aligned with getValue().
	    viewMode = ViewMode.values()[App.preferences.getInt("viewMode",
		    ViewMode.Normal.getValue())];
	    lessonWordMode = App.preferences.getBoolean("lessonWordMode", false);
	    // The speaker is created once with a listener on this first provider instance and shared
	    // by all later broadcasts.
	    speaker = new TextSpeaker(new SpeechListener(this));
	}

	// The system update broadcast goes to the base class, which calls onUpdate and so
	// updateWidget.
	if ("android.appwidget.action.APPWIDGET_UPDATE".equals(action)) {
	    super.onReceive(context, intent);
	    return;
	}
	// A reset clears the cached list and view state and re-reads the stored mode, then renders; it
	// does not count as a user click.
	if ("com.fensara.dev.widget.WidgetReset".equals(action)) {
	    // Reset the card IDs so we know to refresh
	    cardIds = null;
	    cardSide = 0;
	    exampleIndex = 0;
	    examplesExpanded = false;
	    viewMode = ViewMode.values()[App.preferences.getInt("viewMode",
		    ViewMode.Normal.getValue())];
	    updateWidget();
	} else if ("com.fensara.dev.widget.Rotate".equals(action)
		|| "com.fensara.dev.widget.PlayClicked".equals(action)
		|| "com.fensara.dev.widget.NextClicked".equals(action)
		|| "com.fensara.dev.widget.LastClicked".equals(action)
		|| "com.fensara.dev.widget.TitleClicked".equals(action)
		|| "com.fensara.dev.widget.DetailClicked".equals(action)
		|| "com.fensara.dev.widget.DontKnowClicked".equals(action)
		|| "com.fensara.dev.widget.KnowClicked".equals(action)
		|| "com.fensara.dev.widget.Help0Clicked".equals(action)
		|| "com.fensara.dev.widget.Help1Clicked".equals(action)
		|| "com.fensara.dev.widget.Help2Clicked".equals(action)
		|| "com.fensara.dev.widget.Help3Clicked".equals(action)
		|| "com.fensara.dev.widget.ExampleClicked".equals(action)
		|| "com.fensara.dev.widget.ExampleNextClicked".equals(action)
		|| "com.fensara.dev.widget.ExampleLastClicked".equals(action)
		|| "com.fensara.dev.widget.ScoreAgreeClicked".equals(action)
		|| "com.fensara.dev.widget.ScoreDisagreeHelp2Clicked".equals(action)
		|| "com.fensara.dev.widget.ScoreLaterClicked".equals(action)) {

	    // Every widget click is counted and persisted before any other handling; the help,
	    // Encourage and Score thresholds below all read this count.
	    int clickCount = App.preferences.getInt("clickCount", 0);
	    SharedPreferences.Editor editor = App.preferences.edit();
	    editor.putInt("clickCount", ++clickCount).commit();

	    // start showing help for first encounter
	    if (clickCount > 20
		    && !App.preferences.getBoolean("help0", false)) {
		// Help overlays start after 21 and 61 clicks and stay on until their help flag is written
		// by a click on them.
		showHelp0 = true;
	    }
	    if (clickCount > 60
		    && !App.preferences.getBoolean("help1", false)) {
		showHelp1 = true;
	    }

	    // check if should show encourage (ad) dialog or not
	    boolean showEncourage = false;
	    // Examples of the Encourage schedule: click 150 shows it (150 % 75 == 0), click 480 shows
	    // it (480 % 60 == 0), while click 480 under the gold unlock never does.
	    if (!SettingsActivity.isGoldUnlocked()) {
		int clickCount2 = App.preferences.getInt("clickCount", 0);
		if (clickCount2 < 150) // initial 150 clicks
		    showEncourage = false;
		else if (clickCount2 < 450) // next 300 clicks
		    showEncourage = (clickCount2 % 75 == 0);
		else if (clickCount2 < 1500) // next 1050 clicks
		    showEncourage = (clickCount2 % 60 == 0);
		else if (clickCount2 < 15000) // next 13500 clicks
		    showEncourage = (clickCount2 % 45 == 0);
		else
		    // beyond click 15000 clicks
		    showEncourage = (clickCount2 % 75 == 0);

	    }

	    // check if should show score dialog or not
	    boolean showScore = !showEncourage
		    && !App.preferences.getBoolean("scoredBefore", false) // never
		    // scored
		    && AppUtils2.isNetworkAvailable()
		    && App.preferences.getInt("clickCount", 0) % 89 == 0;

	    // While the encourage or score screen is active, the clicked action itself is dropped.
	    // previousMode records the mode to return to; a popup opened over the other one keeps it.
	    if (showEncourage) {
		// If an Encourage interrupts a Score screen, previousMode keeps the card mode rather than
		// Score, so dismissal returns to the card.
		if (viewMode != ViewMode.Score)
		    previousMode = viewMode;
		viewMode = ViewMode.Encourage;
		// The countdown starts at 5; the task started next runs on its own thread with this
		// provider.
		countdown = 5;
		new Thread(new EncourageTask(this)).start();
	    } else if (showScore) {
		if (viewMode != ViewMode.Encourage)
		    previousMode = viewMode;
		viewMode = ViewMode.Score;
		new Thread(new ScoreTask(this)).start();
	    } else if ("com.fensara.dev.widget.Help0Clicked".equals(action)) {
		// Each help click stores its flag so the overlay will not be switched on again after the
		// click thresholds.
		App.preferences.edit().putBoolean("help0", true).commit();
		showHelp0 = false;
	    } else if ("com.fensara.dev.widget.Help1Clicked".equals(action)) {
		App.preferences.edit().putBoolean("help1", true).commit();
		showHelp1 = false;
	    } else if ("com.fensara.dev.widget.Help2Clicked".equals(action)) {
		App.preferences.edit().putBoolean("help2", true).commit();
		showHelp2 = false;
	    } else if ("com.fensara.dev.widget.Help3Clicked".equals(action)) {
		App.preferences.edit().putBoolean("help3", true).commit();
		showHelp3 = false;
	    } else if ("com.fensara.dev.widget.ScoreAgreeClicked".equals(action)) {
		// Accepting returns to the card mode and opens the app's store page in a new task, since
		// the context here is not an activity.
		viewMode = previousMode;

		Intent rateIntent = new Intent(
			Intent.ACTION_EDIT,
			Uri.parse("bazaar://details?id="
				+ App.instance.getPackageName()));
		rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
		    App.instance.startActivity(rateIntent);
		    // scoredBefore is stored only if the store activity started; otherwise a toast is
		    // shown and the prompt can appear again at a later multiple of 89.
		    App.preferences.edit().putBoolean("scoredBefore", true)
			    .commit();
		} catch (Exception ex) {
		    // bazaar not installed!
		    AppUtils.showToast(App.instance,
			    "\u0628\u0631\u0646\u0627\u0645\u0647 \u06a9\u0627\u0641\u0647 \u0628\u0627\u0632\u0627\u0631 \u0646\u0635\u0628 \u0646\u06cc\u0633\u062a!");
		}
	    } else if ("com.fensara.dev.widget.ScoreDisagreeHelp2Clicked"
		    .equals(action)) {
		App.preferences.edit().putBoolean("scoredBefore", true)
			.commit();
		viewMode = previousMode;
	    } else if ("com.fensara.dev.widget.ScoreLaterClicked".equals(action)) {
		viewMode = previousMode;
	    } else if ("com.fensara.dev.widget.ExampleClicked".equals(action)) {
		// Expanding counts 4 towards the hint limit of 10, so the hint stops after three
		// expansions (0, 4, 8, 12).
		examplesExpanded = !examplesExpanded;
		int exampleExpandCount = App.preferences.getInt(
			"exampleExpandCount", 0);
		if (exampleExpandCount < 10) {
		    SharedPreferences.Editor editor2 = App.preferences.edit();
		    exampleExpandCount += 4;
		    editor2.putInt("exampleExpandCount", exampleExpandCount)
			    .commit();
		}
	    } else if ("com.fensara.dev.widget.ExampleNextClicked".equals(action)
		    && currentWord != null
		    && exampleIndex < currentWord.getExamples().length - 1) {
		exampleIndex++;
		int exampleExpandCount = App.preferences.getInt(
			"exampleExpandCount", 0);
		// Browsing to a long or expanded example counts 1 towards the same hint limit.
		if (exampleExpandCount < 10
			&& (examplesExpanded || (currentWord != null && currentWord
				.getExamples()[exampleIndex].length() > 60))) {
		    SharedPreferences.Editor editor2 = App.preferences.edit();
		    editor2.putInt("exampleExpandCount", ++exampleExpandCount)
			    .commit();
		}
	    } else if ("com.fensara.dev.widget.ExampleLastClicked".equals(action)
		    && currentWord != null && exampleIndex > 0) {
		exampleIndex--;
		int exampleExpandCount = App.preferences.getInt(
			"exampleExpandCount", 0);
		if (exampleExpandCount < 10
			&& (examplesExpanded || (currentWord != null && currentWord
				.getExamples()[exampleIndex].length() > 60))) {
		    SharedPreferences.Editor editor2 = App.preferences.edit();
		    editor2.putInt("exampleExpandCount", ++exampleExpandCount)
			    .commit();
		}
	    } else if ("com.fensara.dev.widget.Rotate".equals(action)) {
		// Flipping changes only cardSide; the next render swaps the front and back layouts.
		cardSide = 1 - cardSide; // Toggle between 0 and 1
	    } else if ("com.fensara.dev.widget.PlayClicked".equals(action)) {
		speaking = true;
		// speaking is set before the call so the render that follows shows the stop icon.
		speaker.speakWord(currentWord, false);
	    } else if ("com.fensara.dev.widget.NextClicked".equals(action)) {
		// Moving to another card always shows the front with the first example, collapsed.
		cardSide = 0;
		exampleIndex = 0;
		examplesExpanded = false;
		// The next button was clicked. Move along!
		if (viewMode == ViewMode.Normal) {
		    // The position may pass the list end here; the next render detects it and clamps it
		    // back to the last card.
		    normalCardNo++;
		    App.preferences.edit()
			    .putInt("normalModeCardNo", normalCardNo).commit();
		} else {
		    leitnerCardNo++;
		    App.preferences.edit()
			    .putInt("leitnerModeCardNo", leitnerCardNo).commit();
		}
	    } else if ("com.fensara.dev.widget.LastClicked".equals(action)) {
		cardSide = 0;
		exampleIndex = 0;
		examplesExpanded = false;
		// The last button was clicked. Go back.
		if (viewMode == ViewMode.Normal) {
		    // Going back from card 1 gives 0, which the next render clamps back to 1.
		    normalCardNo--;
		    App.preferences.edit()
			    .putInt("normalModeCardNo", normalCardNo).commit();
		} else {
		    leitnerCardNo--;
		    App.preferences.edit()
			    .putInt("leitnerModeCardNo", leitnerCardNo).commit();
		}
	    } else if ("com.fensara.dev.widget.TitleClicked".equals(action)) {
		// Switching modes drops the cached list because the two modes query different rows; each
		// mode keeps its own stored position.
		if (viewMode == ViewMode.Normal)
		    viewMode = ViewMode.Leitner;
		else
		    viewMode = ViewMode.Normal;
		cardIds = null;
		cardSide = 0;
		exampleIndex = 0;
		examplesExpanded = false;
		App.preferences.edit().putInt("viewMode", viewMode.getValue())
			.commit();
	    } else if ("com.fensara.dev.widget.DetailClicked".equals(action)) {
		lessonWordMode = !lessonWordMode;
		App.preferences.edit()
			.putBoolean("lessonWordMode", lessonWordMode).commit();
	    } else if (App.database != null
		    && currentWord != null
		    && ("com.fensara.dev.widget.DontKnowClicked".equals(action)
		    || "com.fensara.dev.widget.KnowClicked".equals(action))) {
		// The first grading of a new word, and likewise of a graded word, shows a help overlay
		// instead of grading; the word is graded on a later click once that help has been
		// dismissed.
		if (!App.preferences.getBoolean("help2", false)
			&& (currentWord.currentLevel == null || currentWord.currentLevel == -1))
		    showHelp2 = true; // Leitner: First time viewing new word
		else if (!App.preferences.getBoolean("help3", false)
			&& currentWord.currentLevel != null && currentWord.currentLevel >= 0)
		    showHelp3 = true; // Leitner: First time viewing old word
		else {
		    App.preferences
			    .edit()
			    .putString("lastLeitnerActivityDate",
				    App.dateFormat.format(new Date())).commit();

		    String levelDelta = "+ 1";
		    // Know on a new word also adds one to today's new-word count so the allowance in the
		    // Leitner query shrinks at once.
		    if ("com.fensara.dev.widget.KnowClicked".equals(action)
			    && (currentWord.currentLevel == null || currentWord.currentLevel == -1)) {
			SharedPreferences.Editor editor2 = App.preferences
				.edit();
			editor2.putInt("todayNewWordsCount",
				countTodayNewWords() + 1);
			editor2.putString(
				"lastNewWordLearningDate",
				App.dateFormat.format(new Date()).substring(0, 10));
			editor2.commit();
		    } else if ("com.fensara.dev.widget.DontKnowClicked"
			    .equals(action)) {
			// DontKnow on a new word, which the understood button also sends, adds 6 to -1, giving
			// 5, so the entry falls outside the Leitner query from then on.
			if (currentWord.currentLevel == null || currentWord.currentLevel == -1)
			    levelDelta = "+ 6";
			else
			// 0: step back one level, otherwise back to level 0
			{
			    int learningMechanism = App.preferences.getInt(
				    "learningMechanism", 0);
			    // Mechanism 0 steps back one level; any other value subtracts the current level,
			    // e.g. level 3 becomes 0.
			    if (learningMechanism == 0)
				levelDelta = "- 1";
			    else
				levelDelta = "- " + currentWord.currentLevel;
			}
		    }

		    // The level is computed in SQL from the stored value with null treated as -1 and
		    // clamped at 0: Know on level 2 gives 3, and the entrance date is reset to now so the
		    // next due date counts from today.
		    App.database
			    .execSQL("update Entities set LevelEntranceDate=datetime('now','localtime')"
				    + ",CurrentLevel = max(0, ifnull(CurrentLevel, -1) "
				    + levelDelta
				    + ") where _id = "
				    + currentWord.rowId);

		    // Reload the card list and go back to the front
		    cardIds = null;
		    cardSide = 0;
		    exampleIndex = 0;
		    examplesExpanded = false;
		}
	    }
	    // Each handled click ends in one render, including clicks swallowed by the Encourage or
	    // Score screens.
	    updateWidget();
	}
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	    int[] appWidgetIds) {
	// Rendering does not use the passed ids or manager; it relies on the shared ones set in
	// onReceive.
	updateWidget();
    }
}
