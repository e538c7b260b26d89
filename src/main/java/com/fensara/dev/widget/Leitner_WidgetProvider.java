/*
 * Runs a home-screen flashcard widget. Each broadcast reaches onReceive, which changes shared
 * static state (view mode, card positions, card side, example index, help and popup flags) and
 * then calls updateWidget to rebuild the whole RemoteViews. updateWidget takes the card at the
 * current position from cardIds, a cached list of Entities row ids that is queried again whenever
 * it is null or the position falls outside it, then loads that row and fills the front or back
 * face. buildViews sends every tappable view back through onReceive or into SettingsActivity. Know
 * and don't-know answers change CurrentLevel and LevelEntranceDate in the database and clear
 * cardIds, so the due list is built again on the next draw.
 */
package com.fensara.dev.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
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
import com.cyrinex.wikileitner.DatabaseInitTask;
import com.cyrinex.wikileitner.EntityRecord;
import com.cyrinex.wikileitner.SettingsActivity;
import com.cyrinex.wikileitner.TextSpeaker;
import com.cyrinex.wikileitner.WordEntry;

import ir.pmpdevs.widget504.R;

import java.util.Date;

/**
 * The system may create a new provider object for each broadcast, so all widget state lives in
 * static fields. It is set up once per process, on the first onReceive that finds appWidgetManager
 * null.
 */
public class Leitner_WidgetProvider extends AppWidgetProvider {
	
	/**
	 * 0 draws the front face and 1 the back; Rotate flips it with 1 - cardSide, and changing card,
	 * changing mode or answering sets it back to 0.
	 */
	public static int cardSide = 0;
	/**
	 * Both are set on the first onReceive; updateWidget pushes its views to every widget instance
	 * of this provider through the component name.
	 */
	static ComponentName widgetComponent = null;
	static AppWidgetManager appWidgetManager = null;
	/**
	 * Index into the current entry's examples array. It is set back to 0 whenever the shown card
	 * changes, because updateWidget reads examples[exampleIndex] without a bounds check.
	 */
	static int exampleIndex = 0;
	/**
	 * When true, the back face shows only the expanded example views and hides the meanings and
	 * phonetics.
	 */
	static boolean examplesExpanded = false;
	/**
	 * One-based position in cardIds while in Normal mode, stored as normalModeCardNo. Next and
	 * Last change it with no bounds check; updateWidget pulls it back into range and stores the
	 * corrected value.
	 */
	private static int normalCardNo = 1;// cardIndex starting from 1
	/**
	 * The same one-based position for Leitner mode, stored as leitnerModeCardNo, so each mode
	 * keeps its own place.
	 */
	private static int leitnerCardNo = 1;
	/**
	 * Row count of the last card query; shown as the total and used to enable or disable the next
	 * arrow.
	 */
	private static int cardCount = 0;
	/**
	 * Cached row ids in query order; null forces updateWidget to query again, which happens after
	 * a mode change, an answer or a reset.
	 */
	private static int[] cardIds;
	/**
	 * When true, the counters show the entry's lesson and id in place of position and total;
	 * toggled by DetailClicked and stored in preferences.
	 */
	private static boolean lessonWordMode = false;
	/**
	 * The entry drawn last. Play, example navigation and the answer handlers all act on it, so it
	 * must match what the widget shows; it is null when no card could be loaded.
	 */
	private static WordEntry currentEntry;
	/**
	 * Only chooses between the stop and speak icons; PlayClicked sets it, and the speaker callback
	 * is given this provider.
	 */
	static boolean speaking = false;
	/**
	 * Overlay flags. help0 and help1 show on the front face in Normal mode after click thresholds;
	 * help2 and help3 show on the back face in Leitner mode after a first answer. Tapping an
	 * overlay clears its flag and stores a preference so it is not raised again.
	 */
	private static boolean showHelp0 = false;
	private static boolean showHelp1 = false;
	private static boolean showHelp2 = false;
	private static boolean showHelp3 = false;
	
	/**
	 * Digit shown on the encourage screen; cases 1 to 5 pick an image and any other value sets
	 * none. It starts at 5 when the popup opens.
	 */
	static int countdownValue;
	/**
	 * savedMode is the Normal or Leitner mode to return to once the score popup is answered.
	 */
	static ViewMode viewMode, savedMode;
	/**
	 * Created once per process on the first broadcast, with a callback holding this provider.
	 */
	static TextSpeaker audioPlayer;
	
	private static Uri resourceUri(int resourceId) {
		return Uri.parse("android.resource://" + App.instance.getResources().getResourceName(resourceId).replace(":", "/"));
	}
	
	/**
	 * Builds a fresh RemoteViews that only wires click targets; updateWidget sets all content and
	 * visibility on top. Most broadcasts share request code 0 but stay distinct PendingIntents
	 * because their actions differ. The purchase activity intent uses code 1 because it differs
	 * from the settings intent only by an extra, and extras alone do not make two PendingIntents
	 * distinct.
	 */
	public static RemoteViews buildViews()
	{
		RemoteViews views = new RemoteViews(App.instance.getPackageName(), R.layout.widget);
		
		// The ribbon image doubles as the flip control on both faces.
		Intent rotateIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		rotateIntent.setAction("com.fensara.dev.widget.Rotate");
		PendingIntent rotatePendingIntent=PendingIntent.getBroadcast(App.instance, 0, rotateIntent, 0);
		views.setOnClickPendingIntent(R.id.ribbon, rotatePendingIntent);
		
		Intent launchIntent=new Intent(App.instance, SettingsActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so each rebuild
		// installs a fresh one.
		PendingIntent pendingIntent=PendingIntent.getActivity(App.instance, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		views.setOnClickPendingIntent(R.id.settings, pendingIntent);
		views.setOnClickPendingIntent(R.id.settingsFinished, pendingIntent);
		
		Intent nextCardIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		nextCardIntent.setAction("com.fensara.dev.widget.NextClicked");
		views.setOnClickPendingIntent(R.id.nextCard, PendingIntent.getBroadcast(App.instance, 0, nextCardIntent, 0));
		
		Intent lastCardIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		lastCardIntent.setAction("com.fensara.dev.widget.LastClicked");
		views.setOnClickPendingIntent(R.id.lastCard, PendingIntent.getBroadcast(App.instance, 0, lastCardIntent, 0));
		
		Intent playIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		playIntent.setAction("com.fensara.dev.widget.PlayClicked");		
		PendingIntent playPendingIntent=PendingIntent.getBroadcast(App.instance, 0, playIntent, 0);
		views.setOnClickPendingIntent(R.id.front_play, playPendingIntent);
		views.setOnClickPendingIntent(R.id.back_play, playPendingIntent);
		
		Intent knowIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		knowIntent.setAction("com.fensara.dev.widget.KnowClicked");
		views.setOnClickPendingIntent(R.id.know, PendingIntent.getBroadcast(App.instance, 0, knowIntent, 0));
		
		Intent dontKnowIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		dontKnowIntent.setAction("com.fensara.dev.widget.DontKnowClicked");
		// The understood and dont_know buttons share one broadcast; updateWidget shows understood
		// for new cards and dont_know for leveled ones, and the handler tells them apart by the
		// entry's level.
		PendingIntent dontKnowPendingIntent=PendingIntent.getBroadcast(App.instance, 1, dontKnowIntent, 0);
		views.setOnClickPendingIntent(R.id.dont_know, dontKnowPendingIntent);
		views.setOnClickPendingIntent(R.id.understood, dontKnowPendingIntent);
		
		Intent titleClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		titleClickedIntent.setAction("com.fensara.dev.widget.TitleClicked");
		PendingIntent titlePendingIntent=PendingIntent.getBroadcast(App.instance, 0, titleClickedIntent, 0);
		views.setOnClickPendingIntent(R.id.title, titlePendingIntent);
		views.setOnClickPendingIntent(R.id.leitner_title_finished, titlePendingIntent);
		
		Intent detailClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		detailClickedIntent.setAction("com.fensara.dev.widget.DetailClicked");
		views.setOnClickPendingIntent(R.id.detail, PendingIntent.getBroadcast(App.instance, 0, detailClickedIntent, 0));
		
		Intent purchaseClickedIntent=new Intent(App.instance, SettingsActivity.class);
		// Same target as the settings button; only this extra marks the purchase path.
		purchaseClickedIntent.putExtra("purchase", true);
		views.setOnClickPendingIntent(R.id.purchaseLayout,PendingIntent.getActivity(App.instance, 1, purchaseClickedIntent, PendingIntent.FLAG_CANCEL_CURRENT));
		
		Intent help0ClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		help0ClickedIntent.setAction("com.fensara.dev.widget.Help0Clicked");
		PendingIntent help0PendingIntent=PendingIntent.getBroadcast(App.instance, 0, help0ClickedIntent, 0);
		views.setOnClickPendingIntent(R.id.help0Layout, help0PendingIntent);
		
		Intent help1ClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		help1ClickedIntent.setAction("com.fensara.dev.widget.Help1Clicked");
		PendingIntent help1PendingIntent=PendingIntent.getBroadcast(App.instance, 0, help1ClickedIntent, 0);
		views.setOnClickPendingIntent(R.id.help1Layout, help1PendingIntent);
		
		Intent help2ClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		help2ClickedIntent.setAction("com.fensara.dev.widget.Help2Clicked");
		PendingIntent help2PendingIntent=PendingIntent.getBroadcast(App.instance, 0, help2ClickedIntent, 0);
		views.setOnClickPendingIntent(R.id.help2Layout, help2PendingIntent);
		
		Intent help3ClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		help3ClickedIntent.setAction("com.fensara.dev.widget.Help3Clicked");
		PendingIntent help3PendingIntent=PendingIntent.getBroadcast(App.instance, 0, help3ClickedIntent, 0);
		views.setOnClickPendingIntent(R.id.help3Layout, help3PendingIntent);
		
		
		// Tapping the example area toggles the expanded example view.
		Intent exampleClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		exampleClickedIntent.setAction("com.fensara.dev.widget.ExampleClicked");
		PendingIntent examplePendingIntent=PendingIntent.getBroadcast(App.instance, 0, exampleClickedIntent, 0);
		views.setOnClickPendingIntent(R.id.exampleLayout, examplePendingIntent);
		
		Intent exampleNextClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		exampleNextClickedIntent.setAction("com.fensara.dev.widget.ExampleNextClicked");
		views.setOnClickPendingIntent(R.id.exampleNext, PendingIntent.getBroadcast(App.instance, 0, exampleNextClickedIntent, 0));
		
		Intent exampleLastClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		exampleLastClickedIntent.setAction("com.fensara.dev.widget.ExampleLastClicked");
		views.setOnClickPendingIntent(R.id.exampleLast, PendingIntent.getBroadcast(App.instance, 0, exampleLastClickedIntent, 0));
		
		
		// The three score buttons restore savedMode in onReceive; agree also opens the market
		// page.
		Intent scoreAgreeClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		scoreAgreeClickedIntent.setAction("com.fensara.dev.widget.ScoreAgreeClicked");
		views.setOnClickPendingIntent(R.id.scoreAgreeLayout, PendingIntent.getBroadcast(App.instance, 0, scoreAgreeClickedIntent, 0));
		
		Intent scoreDisagreeClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		scoreDisagreeClickedIntent.setAction("com.fensara.dev.widget.ScoreDisagreeHelp2Clicked");
		views.setOnClickPendingIntent(R.id.scoreDisagreeLayout, PendingIntent.getBroadcast(App.instance, 0, scoreDisagreeClickedIntent, 0));
		
		Intent scoreLaterClickedIntent=new Intent(App.instance, Leitner_WidgetProvider.class);
		scoreLaterClickedIntent.setAction("com.fensara.dev.widget.ScoreLaterClicked");
		views.setOnClickPendingIntent(R.id.scoreLaterLayout, PendingIntent.getBroadcast(App.instance, 0, scoreLaterClickedIntent, 0));
		
		
		return views;
	}
	
	/**
	 * Returns null when no row has that id; otherwise it fills a new WordEntry from the first row.
	 * The cursor is closed on both paths.
	 */
	private static WordEntry loadEntry(Integer cardId) {
		WordEntry entry = null;
		
		Cursor cursor = App.database.rawQuery("select * from Entities where _id=?", new String[] { cardId.toString() });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			entry = new WordEntry();
			EntityRecord.populateFromCursor(entry, cursor);
		}
		cursor.close();
		return entry;
	}
	
	/**
	 * Caches today's count of new words learned under the date stored as lastNewWordLearningDate,
	 * compared by the first ten characters of App.dateFormat output. On a new day it counts rows
	 * at level 0 whose LevelEntranceDate falls on today in SQLite local time, then stores both the
	 * count and the date. A new card answered Know moves to level 0 with today's date, so it
	 * counts here.
	 */
	private static int countTodayNewWords() {
		int no = App.preferences.getInt("todayNewWordsCount", 0);
		if (!App.preferences.getString("lastNewWordLearningDate", "").equals(App.dateFormat.format(new Date()).substring(0, 10))) {
			Cursor cursor = App.database.rawQuery("select count(*) from Entities where CurrentLevel = 0 and substr(LevelEntranceDate,1,10) = substr(datetime('now','localtime'),1,10)", null);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				no = cursor.getInt(0);
				SharedPreferences.Editor editor = App.preferences.edit();
				editor.putInt("todayNewWordsCount", no);
				editor.putString("lastNewWordLearningDate", App.dateFormat.format(new Date()).substring(0, 10));
				editor.commit();
			}
			cursor.close();
		}
		return no;
	}
	
	/**
	 * Draws one of three screens: the encourage countdown, the score popup, or a card. A card
	 * comes from cardIds or from a new query.
	 */
	final void updateWidget() {
		RemoteViews views = buildViews();
		
		// The encourage screen hides both the card and finished layouts.
		if (viewMode == ViewMode.Encourage) {
			views.setViewVisibility(R.id.finishedLayout, View.GONE);
			views.setViewVisibility(R.id.mainLayout, View.GONE);
			views.setViewVisibility(R.id.encourageLayout, View.VISIBLE);
			
			views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background_encourage));
			switch (countdownValue) {
			case 1:
				views.setImageViewUri(R.id.downCounterImageView, resourceUri(R.drawable.one));
				break;
			case 2:
				views.setImageViewUri(R.id.downCounterImageView, resourceUri(R.drawable.two));
				break;
			case 3:
				views.setImageViewUri(R.id.downCounterImageView, resourceUri(R.drawable.three));
				break;
			case 4:
				views.setImageViewUri(R.id.downCounterImageView, resourceUri(R.drawable.four));
				break;
			case 5:
				views.setImageViewUri(R.id.downCounterImageView, resourceUri(R.drawable.five));
				break;
			}
		} else if (viewMode == ViewMode.Score) {
			// Only the score layout and its image are set; every other view keeps its layout-file
			// state, because the RemoteViews is built new each time.
			views.setViewVisibility(R.id.scoreLayout, View.VISIBLE);
			views.setImageViewUri(R.id.scoreImageView, resourceUri(R.drawable.score_dialog));
		} else {
			views.setViewVisibility(R.id.encourageLayout, View.GONE);
			
			// Each mode keeps its own position, so switching modes does not lose the other mode's
			// place.
			int currentCardNo = viewMode == ViewMode.Normal ? normalCardNo : leitnerCardNo;
			// Uses the cached ids when the position falls inside them; otherwise the list is
			// queried again and the position is clamped.
			if (cardIds != null && currentCardNo > 0 && currentCardNo <= cardIds.length) {
				currentEntry = loadEntry(cardIds[currentCardNo - 1]);
			} else {
				if (App.database == null) {
					// The database opens asynchronously and this draw goes ahead. currentEntry
					// keeps its previous value, which is null before the first load, so the
					// Loading face is drawn.
					DatabaseInitTask loadingTask = new DatabaseInitTask(App.instance, new LoadCallback(this), false);
					loadingTask.execute();
				} else if (App.database != null) {
					String sqlQuery;
					if (viewMode == ViewMode.Normal)
						sqlQuery = "select _id from Entities";
					else {
						// Daily new-word quota from settings, default 5, capped at 5 unless gold
						// is unlocked.
						int newWordsCount = App.preferences.getInt("learningRate", 5);
						if (newWordsCount > 5 && !SettingsActivity.isGoldUnlocked())
							newWordsCount = 5;
						int todayLearnedNewWords = countTodayNewWords();
						// Remaining new words for today: with a rate of 5 and 3 already learned
						// this gives 2; with 7 learned it gives 0, which yields no new cards.
						int exactNewWordCountToLearn = Math.max(0, newWordsCount - todayLearnedNewWords);
						// Unions up to the remaining quota of new cards (level null or -1, lowest
						// _id first) with due cards. Level L is due once its entrance day is on or
						// before today minus 2^L days: level 0 after 1 day, 1 after 2, 2 after 4,
						// 3 after 8 and 4 after 16. No query here selects levels outside 0..4,
						// such as 5.
						sqlQuery = "select * from(select _id from Entities where CurrentLevel is null or CurrentLevel = -1 order by _id Limit " + exactNewWordCountToLearn + ") Union select _id from Entities where (CurrentLevel between 0 and 4) and substr(LevelEntranceDate,1,10) <= substr(datetime('now','localtime', case CurrentLevel when 0 then '-1 days'"
								+ "when 1 then '-2 days'"
								+ "when 2 then '-4 days'"
								+ "when 3 then '-8 days'"
								+ "when 4 then '-16 days' end),1,10)";
					}
					Cursor cursor = App.database.rawQuery(sqlQuery, null);
					// An empty result leaves currentEntry null, which draws the finished screen in
					// Leitner mode or the Loading face in Normal mode.
					if (cursor.getCount() > 0) {
						cardCount = cursor.getCount();
						// Clamps the stored position into 1..cardCount. With 4 cards, position 6
						// becomes 4; position 0, reached by Last from card 1, becomes 1.
						int cardIndex = Math.max(1, Math.min(currentCardNo, cardCount));
						
						// The corrected position is stored and the example state reset only when
						// clamping changed it.
						if (viewMode == ViewMode.Normal && cardIndex != normalCardNo) {
							SharedPreferences.Editor editor = App.preferences.edit();
							normalCardNo = cardIndex;
							editor.putInt("normalModeCardNo", cardIndex).commit();
							exampleIndex = 0;
							examplesExpanded = false;
						} else if (viewMode == ViewMode.Leitner && cardIndex != leitnerCardNo) {
							SharedPreferences.Editor editor = App.preferences.edit();
							leitnerCardNo = cardIndex;
							editor.putInt("leitnerModeCardNo", cardIndex).commit();
							exampleIndex = 0;
							examplesExpanded = false;
						}
						
						// Fills the id cache and loads the entry at the clamped position in the
						// same pass over the cursor.
						cursor.moveToFirst();
						cardIds = new int[cardCount];
						for (int i = 0; i < cardCount; i++) {
							cardIds[i] = cursor.getInt(0);
							if (i == cardIndex - 1)
								currentEntry = loadEntry(cardIds[i]);
							cursor.moveToNext();
						}
					} else
						currentEntry = null;
					cursor.close();
				} else {
					currentEntry = null;
					System.out.println("App.wikiDb is null");
				}
			}
			
			// Read after any clamping above, so the counter and arrows match the loaded card.
			int displayCardNo = viewMode == ViewMode.Normal? normalCardNo : leitnerCardNo;
			if (currentEntry != null) {
				views.setViewVisibility(R.id.finishedLayout, View.GONE);
				
				views.setViewVisibility(R.id.help0Layout, View.GONE);
				views.setViewVisibility(R.id.help1Layout, View.GONE);
				views.setViewVisibility(R.id.help2Layout, View.GONE);
				views.setViewVisibility(R.id.help3Layout, View.GONE);
				views.setViewVisibility(R.id.scoreLayout, View.GONE);
				views.setViewVisibility(R.id.mainLayout, View.VISIBLE);
				
				views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background));
				
				if (lessonWordMode) {
					views.setTextViewText(R.id.card_no, "L:" + currentEntry.getLesson());
					views.setTextViewText(R.id.lesson_no,  "W:" + currentEntry.getId());
				} else {
					views.setTextViewText(R.id.card_no, String.valueOf(displayCardNo));
					views.setTextViewText(R.id.lesson_no, String.valueOf(cardCount));
				}
				if (viewMode == ViewMode.Leitner) {
					views.setViewVisibility(R.id.levelText, View.VISIBLE);
					// null or -1 shows the new-word image and 0 to 4 show images one to five. Any
					// other level sets no image and leaves the layout default.
					if (currentEntry.currentLevel == null || currentEntry.currentLevel == -1)
						views.setImageViewUri(R.id.levelText, resourceUri(R.drawable.level_text_new));
					else {
						if (currentEntry.currentLevel == 0)
							views.setImageViewUri(R.id.levelText, resourceUri(R.drawable.level_text_one));
						else if (currentEntry.currentLevel == 1)
							views.setImageViewUri(R.id.levelText, resourceUri(R.drawable.level_text_two));
						else if (currentEntry.currentLevel == 2)
							views.setImageViewUri(R.id.levelText, resourceUri(R.drawable.level_text_three));
						else if (currentEntry.currentLevel == 3)
							views.setImageViewUri(R.id.levelText, resourceUri(R.drawable.level_text_four));
						else if (currentEntry.currentLevel == 4)
							views.setImageViewUri(R.id.levelText, resourceUri(R.drawable.level_text_five));
					}
				} else
					views.setViewVisibility(R.id.levelText, View.GONE);
				
				String title = currentEntry.title;
				// The title is reshaped for Arabic script before rendering as HTML. Titles over 10
				// characters get size 18 instead of 30 so they fit.
				views.setTextViewText(R.id.front_word, Html.fromHtml(AppUtils.reshapeArabic(title)));
				if (title.length() > 10)
					views.setFloat(R.id.front_word, "setTextSize", 18);
				else
					views.setFloat(R.id.front_word, "setTextSize", 30);
				views.setTextViewText(R.id.back_syllabus, currentEntry.getSyllabus());
				String definition = currentEntry.getDefinition();
				views.setTextViewText(R.id.back_english_mean, Html.fromHtml(definition));
				
				String persianMean = currentEntry.getPersian();
				views.setTextViewText(R.id.back_persian_mean, Html.fromHtml(AppUtils.reshapeArabic(persianMean)));
				
				views.setViewVisibility(R.id.exampleNext, View.GONE);
				views.setViewVisibility(R.id.exampleLast, View.GONE);
				// All four example fields are blanked first, so the field not chosen below stays
				// empty.
				views.setTextViewText(R.id.back_example, "");
				views.setTextViewText(R.id.back_example_mean, "");
				views.setTextViewText(R.id.back_example_expand, "");
				views.setTextViewText(R.id.back_example_mean_expand, "");
				
				// The example goes into the English fields when AppUtils.isLatinText says so,
				// otherwise into the meaning fields. The arrows appear only toward existing
				// examples: with 3 examples and index 1, both show.
				String[] examples = currentEntry.getExamples();
				if (examples.length > 0) {
					if (AppUtils.isLatinText(examples[exampleIndex])) {
						views.setTextViewText(R.id.back_example, Html.fromHtml(examples[exampleIndex]));
						views.setTextViewText(R.id.back_example_expand, Html.fromHtml(examples[exampleIndex]));
					} else {
						views.setTextViewText(R.id.back_example_mean, Html.fromHtml(examples[exampleIndex]));
						views.setTextViewText(R.id.back_example_mean_expand, Html.fromHtml(examples[exampleIndex]));
					}
					if (exampleIndex < examples.length - 1)
						views.setViewVisibility(R.id.exampleNext, View.VISIBLE);
					if (exampleIndex > 0)
						views.setViewVisibility(R.id.exampleLast, View.VISIBLE);
				}
				
				// Replaces U+02C8 with an apostrophe, keeps only the text before the first " /"
				// and wraps the rest in slashes; "abc /def" becomes "/abc/". It is drawn as
				// bitmaps in two sizes for the front and back faces.
				String pronunciation = currentEntry.getPronunciation().replace("\u02c8", "'");
				if (pronunciation.indexOf(" /") >= 0)
					pronunciation = pronunciation.substring(0, pronunciation.indexOf(" /"));
				pronunciation = "/" + pronunciation + "/";
				views.setViewVisibility(R.id.front_phonetics_imageview, View.VISIBLE);
				views.setImageViewBitmap(R.id.front_phonetics_imageview, AppUtils2.renderText(pronunciation, 22F, Color.rgb(122, 181, 249), Paint.Align.LEFT, 200F, 40F));
				views.setImageViewBitmap(R.id.back_phonetics_imageview, AppUtils2.renderText(pronunciation, 18F, Color.GRAY, Paint.Align.LEFT, 200F, 20F));
				views.setViewVisibility(R.id.front_play, View.VISIBLE);
				
				// Only the arrow images change; the click targets stay live, and a Next past the
				// last card is pulled back by the clamp above.
				if (displayCardNo < cardCount)
					views.setImageViewUri(R.id.nextCard, resourceUri(R.drawable.arrow_r));
				else
					views.setImageViewUri(R.id.nextCard,  resourceUri(R.drawable.arrow_r_disable));
				if (displayCardNo > 1)
					views.setImageViewUri(R.id.lastCard, resourceUri(R.drawable.arrow_l));
				else
					views.setImageViewUri(R.id.lastCard, resourceUri(R.drawable.arrow_l_disable));
				
				// The title image and the matching purchase marker follow the mode; the title tap
				// toggles the mode in onReceive.
				if (viewMode == ViewMode.Normal) {
					views.setImageViewUri(R.id.title, resourceUri(R.drawable.cards_title));
					views.setViewVisibility(R.id.cards_title_purchase, View.VISIBLE);
					views.setViewVisibility(R.id.leitner_title_purchase, View.INVISIBLE);
				} else {
					views.setImageViewUri(R.id.title, resourceUri(R.drawable.leitner_title));
					views.setViewVisibility(R.id.cards_title_purchase, View.INVISIBLE);
					views.setViewVisibility(R.id.leitner_title_purchase, View.VISIBLE);
				}
				
				if (speaking) {
					views.setImageViewUri(R.id.front_play, resourceUri(R.drawable.stop));
					views.setImageViewUri(R.id.back_play, resourceUri(R.drawable.stop_small));
				} else {
					views.setImageViewUri(R.id.front_play, resourceUri(R.drawable.speak));
					views.setImageViewUri(R.id.back_play, resourceUri(R.drawable.speak_small));
				}
				// Front face: the ribbon shows the card-back image as the flip control and all
				// answer buttons are hidden. In Normal mode help0 takes priority over help1.
				if (cardSide == 0) {
					views.setViewVisibility(R.id.ribbon, View.VISIBLE);
					views.setImageViewUri(R.id.ribbon, resourceUri(R.drawable.card_back));
					
					views.setViewVisibility(R.id.front_layout, View.VISIBLE);
					views.setViewVisibility(R.id.back_layout, View.INVISIBLE);
					views.setViewVisibility(R.id.know, View.INVISIBLE);
					views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
					views.setViewVisibility(R.id.understood, View.INVISIBLE);
					
					if (viewMode == ViewMode.Normal) {// normal view mode
						if (showHelp0) {
							views.setViewVisibility(R.id.help0Layout, View.VISIBLE);
							views.setImageViewUri(R.id.help0ImageView, resourceUri(R.drawable.background_help_0));
						} else if (showHelp1) {
							views.setViewVisibility(R.id.help1Layout, View.VISIBLE);
							views.setImageViewUri(R.id.help1ImageView, resourceUri(R.drawable.background_help_1));
						}
					}
				} else {
					// Back face: the expanded state swaps the normal example, meanings and
					// phonetics for the expanded example views.
					views.setViewVisibility(R.id.front_layout, View.INVISIBLE);
					views.setViewVisibility(R.id.back_layout, View.VISIBLE);
					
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
						// The second meaning line can be turned off by the persianMeanEnabled
						// preference, which defaults to shown.
						views.setViewVisibility(R.id.back_persian_mean, App.preferences.getBoolean("persianMeanEnabled", true)? View.VISIBLE : View.GONE);
						views.setViewVisibility(R.id.back_phonetics_layout, View.VISIBLE);
						views.setViewVisibility(R.id.back_example, View.VISIBLE);
						views.setViewVisibility(R.id.back_example_mean, View.VISIBLE);
						views.setViewVisibility(R.id.back_example_expand, View.GONE);
						views.setViewVisibility(R.id.back_example_mean_expand, View.GONE);
					}
					
					
					// The expand hint stays visible while exampleExpandCount is below 10 and the
					// examples are expanded or the current one is longer than 60 characters.
					// Expand taps add 4 and navigation adds 1, so three expand taps (0, 4, 8, 12)
					// retire it.
					int exampleLimit = 10;
					int expandCount = App.preferences.getInt("exampleExpandCount", 0);
					if (expandCount < exampleLimit && (examplesExpanded || (examples.length > 0 && examples[exampleIndex].length() > 60)))
						views.setViewVisibility(R.id.exampleExpandHelp, View.VISIBLE);
					else
						views.setViewVisibility(R.id.exampleExpandHelp, View.INVISIBLE);
					
					// In Normal mode the back face shows the front-facing ribbon to flip back, and
					// no answer buttons.
					if (viewMode == ViewMode.Normal) {// normal view mode
						views.setViewVisibility(R.id.ribbon, View.VISIBLE);
						views.setImageViewUri(R.id.ribbon, resourceUri(R.drawable.card_front));
						views.setViewVisibility(R.id.know, View.INVISIBLE);
						views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
					} else {
						// In Leitner mode the ribbon is hidden, so an answer is the way forward.
						// Know always shows; dont_know shows for leveled cards and understood for
						// new ones.
						views.setViewVisibility(R.id.ribbon, View.INVISIBLE);
						views.setViewVisibility(R.id.know, View.VISIBLE);
						
						if (currentEntry.currentLevel != null && currentEntry.currentLevel != -1) {
							views.setViewVisibility(R.id.understood, View.INVISIBLE);
							views.setViewVisibility(R.id.dont_know, View.VISIBLE);
							
							if (showHelp3) {
								views.setViewVisibility(R.id.help3Layout, View.VISIBLE);
								views.setImageViewUri(R.id.help3ImageView, resourceUri(R.drawable.background_help_3));
							}
						} else {
							views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
							views.setViewVisibility(R.id.understood, View.VISIBLE);
							
							if (showHelp2) {
								views.setViewVisibility(R.id.help2Layout, View.VISIBLE);
								views.setImageViewUri(R.id.help2ImageView, resourceUri(R.drawable.background_help_2));
							}
						}
					}
				}
			} else {
				// No card: in Leitner mode with an open database nothing is due, so the finished
				// screen shows. Otherwise the widget shows a Loading placeholder with counters at
				// 0 and every control hidden or disabled.
				if (viewMode != ViewMode.Normal && App.database != null) {
					views.setViewVisibility(R.id.mainLayout, View.GONE);
					views.setViewVisibility(R.id.finishedLayout, View.VISIBLE);
					views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background_finished));
				} else {
					views.setViewVisibility(R.id.finishedLayout, View.GONE);
					views.setViewVisibility(R.id.mainLayout, View.VISIBLE);
					views.setViewVisibility(R.id.scoreLayout, View.GONE);
					
					views.setImageViewUri(R.id.backgroundImageView, resourceUri(R.drawable.background));
					
					views.setTextViewText(R.id.front_word, AppUtils.reshapeArabic("Loading..."));
					views.setTextViewText(R.id.card_no, String.valueOf(0));
					views.setTextViewText(R.id.lesson_no, String.valueOf(0));
					
					views.setViewVisibility(R.id.front_layout, View.VISIBLE);
					views.setViewVisibility(R.id.back_layout, View.INVISIBLE);
					
					views.setViewVisibility(R.id.front_phonetics_imageview, View.INVISIBLE);
					views.setViewVisibility(R.id.front_play, View.INVISIBLE);
					
					views.setViewVisibility(R.id.ribbon, View.INVISIBLE);
					views.setViewVisibility(R.id.know, View.INVISIBLE);
					views.setViewVisibility(R.id.understood, View.INVISIBLE);
					views.setViewVisibility(R.id.dont_know, View.INVISIBLE);
					
					views.setImageViewUri(R.id.nextCard, resourceUri(R.drawable.arrow_r_disable));
					views.setImageViewUri(R.id.lastCard, resourceUri(R.drawable.arrow_l_disable));
				}
			}
		}
		
		// Replaces the views of every instance of this provider with the full RemoteViews just
		// built.
		appWidgetManager.updateAppWidget(widgetComponent, views);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The locale is applied before any state or views are touched.
		App.applyLocale(context);
		
		String action = intent.getAction();
		// First broadcast in this process: stores the installed flag, then restores positions,
		// mode and counter style from preferences. viewMode is an index into ViewMode.values().
		if (appWidgetManager == null) {
			if (!App.preferences.getBoolean("isWidgetInstalled", false)) {
				App.preferences.edit().putBoolean("isWidgetInstalled", true).commit();
			}
			widgetComponent = new ComponentName(context, this.getClass());
			appWidgetManager = AppWidgetManager.getInstance(context);
			normalCardNo = App.preferences.getInt("normalModeCardNo", 1);
			leitnerCardNo = App.preferences.getInt("leitnerModeCardNo", 1);
			exampleIndex = 0;
			examplesExpanded = false;
			viewMode = ViewMode.values()[App.preferences.getInt("viewMode", ViewMode.Normal.getValue())];
			lessonWordMode = App.preferences.getBoolean("lessonWordMode", false);
			
			audioPlayer = new TextSpeaker(new WidgetUpdateCallback(this));
		}
		
		// APPWIDGET_UPDATE goes to the base class, which dispatches to onUpdate and so to
		// updateWidget.
		if ("android.appwidget.action.APPWIDGET_UPDATE".equals(action))
			super.onReceive(context, intent);
		else if ("com.fensara.dev.widget.WidgetReset".equals(action)) {
			// A reset drops cached ids and the example and face state, then rereads viewMode, so a
			// mode stored in preferences takes effect.
			cardIds = null;
			cardSide = 0;
			exampleIndex = 0;
			examplesExpanded = false;
			
			viewMode = ViewMode.values()[App.preferences.getInt("viewMode", ViewMode.Normal.getValue())];
			updateWidget();
		} else if ("com.fensara.dev.widget.Rotate".equals(action) || "com.fensara.dev.widget.PlayClicked".equals(action) ||
				"com.fensara.dev.widget.NextClicked".equals(action) ||
				"com.fensara.dev.widget.LastClicked".equals(action) ||
				"com.fensara.dev.widget.TitleClicked".equals(action) ||
				"com.fensara.dev.widget.DetailClicked".equals(action) ||
				"com.fensara.dev.widget.DontKnowClicked".equals(action) ||
				"com.fensara.dev.widget.KnowClicked".equals(action) ||
				"com.fensara.dev.widget.Help0Clicked".equals(action) ||
				"com.fensara.dev.widget.Help1Clicked".equals(action) ||
				"com.fensara.dev.widget.Help2Clicked".equals(action) ||
				"com.fensara.dev.widget.Help3Clicked".equals(action) ||
				"com.fensara.dev.widget.ExampleClicked".equals(action) ||
				"com.fensara.dev.widget.ExampleNextClicked".equals(action) ||
				"com.fensara.dev.widget.ExampleLastClicked".equals(action) ||
				"com.fensara.dev.widget.ScoreAgreeClicked".equals(action) ||
				"com.fensara.dev.widget.ScoreDisagreeHelp2Clicked".equals(action) ||
				"com.fensara.dev.widget.ScoreLaterClicked".equals(action)) {
			
			boolean showEncourage = false;
			boolean showScore = false;
			
			// Every listed tap increments the stored clickCount. Past 20 clicks help0 is raised
			// and past 60 help1 is raised, until each overlay has been dismissed.
			int clickCount = App.preferences.getInt("clickCount", 0);
			SharedPreferences.Editor editor = App.preferences.edit();
			editor.putInt("clickCount", ++clickCount).commit();
			if (clickCount > 20 && !App.preferences.getBoolean("help0", false))
				showHelp0 = true;
			if (clickCount > 60 && !App.preferences.getBoolean("help1", false))
				showHelp1 = true;
			// Without gold the encourage popup fires on multiples of 75 from 150 to 449 (150, 225,
			// 300, 375), of 60 up to 1499, of 45 up to 14999, then of 75 again. clickCount2 is
			// read back after the commit, so it equals clickCount.
			if (!SettingsActivity.isGoldUnlocked()) {
				int clickCount2 = App.preferences.getInt("clickCount", 0);
				if (clickCount2 >= 150) {
					if (clickCount2 < 450) {
						if (clickCount2 % 75 == 0)
							showEncourage = true;
					} else if (clickCount2 < 1500) {
						if (clickCount2 % 60 == 0)
							showEncourage = true;
					} else if (clickCount2 < 15000) {
						if (clickCount2 % 45 == 0)
							showEncourage = true;
					} else {
						if (clickCount2 % 75 == 0)
							showEncourage = true;
					}
				}
			}
			// The score popup comes on every multiple of 89 until scoredBefore is set. If both
			// popups fall on the same click, encourage wins.
			showScore = !App.preferences.getBoolean("scoredBefore", false) && App.preferences.getInt("clickCount", 0) % 89 == 0;
			// When either popup opens, the tapped action itself is not carried out. savedMode
			// holds the mode to return to when a score button is pressed; a popup opened over the
			// other one keeps it, so the widget never returns to a popup.
			if (showEncourage) {
				if (viewMode != ViewMode.Score)
					savedMode = viewMode;
				viewMode = ViewMode.Encourage;
				// The countdown starts at 5 and the popup task is started on its own thread with
				// this provider.
				countdownValue = 5;
				new Thread(new EncouragePopupTask(this)).start();
			} else if (showScore) {
				if (viewMode != ViewMode.Encourage)
					savedMode = viewMode;
				viewMode = ViewMode.Score;
				new Thread(new ScorePopupTask(this)).start();
			} else if ("com.fensara.dev.widget.Help0Clicked".equals(action)) {
				// Dismissing a help overlay stores its flag, so the thresholds and answer checks
				// never raise it again.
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
				viewMode = savedMode;
				// ACTION_EDIT on the market details URI for this package opens its rating page.
				// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
				// context, not an activity.
				Intent rateIntent = new Intent(Intent.ACTION_EDIT,
						Uri.parse("bazaar://details?id=" + App.instance.getPackageName()));
				rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					App.instance.startActivity(rateIntent);
					// scoredBefore is set only when the activity starts. On failure a toast is
					// shown and the popup can return at the next multiple of 89.
					App.preferences.edit().putBoolean("scoredBefore", true).commit();
				} catch (Exception e) {
					AppUtils.showToast(App.instance, "\u0628\u0631\u0646\u0627\u0645\u0647 \u06a9\u0627\u0641\u0647 \u0628\u0627\u0632\u0627\u0631 \u0646\u0635\u0628 \u0646\u06cc\u0633\u062a!");
				}
			} else if ("com.fensara.dev.widget.ScoreDisagreeHelp2Clicked".equals(action)) {
				// Declining also sets scoredBefore, so the score popup stops for good.
				App.preferences.edit().putBoolean("scoredBefore", true).commit();
				viewMode = savedMode;
			} else if ("com.fensara.dev.widget.ScoreLaterClicked".equals(action)) {
				viewMode = savedMode;
			} else if ("com.fensara.dev.widget.ExampleClicked".equals(action)) {
				// Each toggle adds 4 to the hint counter until it reaches 10 or more: 0, 4, 8, 12.
				examplesExpanded = !examplesExpanded;
				int expandCount = App.preferences.getInt("exampleExpandCount", 0);
				int expandLimit = 10;
				if (expandCount < expandLimit) {
					expandCount += 4;
					App.preferences.edit().putInt("exampleExpandCount", expandCount).commit();
				}
			} else if ("com.fensara.dev.widget.ExampleNextClicked".equals(action)) {
				// Moves to the next example only if one exists. The hint counter grows by 1 when
				// the new example would show the expand hint.
				if (currentEntry != null && exampleIndex < currentEntry.getExamples().length - 1) {
					exampleIndex++;
					int expandCount = App.preferences.getInt("exampleExpandCount", 0);
					int expandLimit = 10;
					if (expandCount < expandLimit && (examplesExpanded || (currentEntry != null && currentEntry.getExamples()[exampleIndex].length() > 60))) {
						App.preferences.edit().putInt("exampleExpandCount", expandCount + 1).commit();
					}
				}
			} else if ("com.fensara.dev.widget.ExampleLastClicked".equals(action)) {
				// Mirror of next: it stays at index 0 and counts toward the hint on the same
				// terms.
				if (currentEntry != null && exampleIndex > 0) {
					exampleIndex--;
					int expandCount = App.preferences.getInt("exampleExpandCount", 0);
					int expandLimit = 10;
					if (expandCount < expandLimit && (examplesExpanded || (currentEntry != null && currentEntry.getExamples()[exampleIndex].length() > 60))) {
						App.preferences.edit().putInt("exampleExpandCount", expandCount + 1).commit();
					}
				}
			} else if ("com.fensara.dev.widget.Rotate".equals(action))
				cardSide = 1 - cardSide;
			else if ("com.fensara.dev.widget.PlayClicked".equals(action)) {
				// The speaker reads currentEntry, so it speaks whichever card was drawn last.
				speaking = true;
				audioPlayer.speakWord(currentEntry, false);
			} else if ("com.fensara.dev.widget.NextClicked".equals(action)) {
				// Changing card resets the face and examples, so the next card opens on its front.
				cardSide = 0;
				exampleIndex = 0;
				examplesExpanded = false;
				
				if (viewMode == ViewMode.Normal) {
					// The position can go past cardCount here; updateWidget sees it outside
					// cardIds, queries again, clamps it to the last card and stores that.
					normalCardNo++;
					App.preferences.edit().putInt("normalModeCardNo", normalCardNo).commit();
				} else {
					leitnerCardNo++;
					App.preferences.edit().putInt("leitnerModeCardNo", leitnerCardNo).commit();
				}
			} else if ("com.fensara.dev.widget.LastClicked".equals(action)) {
				cardSide = 0;
				exampleIndex = 0;
				examplesExpanded = false;
				
				if (viewMode == ViewMode.Normal) {
					// The position can reach 0 here; updateWidget clamps it back to 1 the same
					// way.
					normalCardNo--;
					App.preferences.edit().putInt("normalModeCardNo", normalCardNo).commit();
				} else {
					leitnerCardNo--;
					App.preferences.edit().putInt("leitnerModeCardNo", leitnerCardNo).commit();
				}
			} else if ("com.fensara.dev.widget.TitleClicked".equals(action)) {
				// Toggles between Normal and Leitner. cardIds is cleared because each mode builds
				// a different id list, and the new mode is stored.
				if (viewMode == ViewMode.Normal)
					viewMode = ViewMode.Leitner;
				else
					viewMode = ViewMode.Normal;
				cardIds = null;
				cardSide = 0;
				exampleIndex = 0;
				examplesExpanded = false;
				
				App.preferences.edit().putInt("viewMode", viewMode.getValue()).commit();
			} else if ("com.fensara.dev.widget.DetailClicked".equals(action)) {
				// Switches the counters between position/total and lesson/id.
				lessonWordMode = !lessonWordMode;
				App.preferences.edit().putBoolean("lessonWordMode", lessonWordMode).commit();
			} else {
				// Answers apply only with an open database and a shown entry. The first answer on
				// a new card raises help2, and the first on a leveled card raises help3, without
				// applying it; until that overlay is tapped, each answer only raises it again.
				if (App.database != null && currentEntry != null &&
						("com.fensara.dev.widget.DontKnowClicked".equals(action) || "com.fensara.dev.widget.KnowClicked".equals(action))) {
					
					if (!App.preferences.getBoolean("help2", false) && (currentEntry.currentLevel == null || currentEntry.currentLevel == -1))
						showHelp2 = true;
					else if (!App.preferences.getBoolean("help3", false) && (currentEntry.currentLevel != null && currentEntry.currentLevel >= 0))
						showHelp3 = true;
					else {
						// Stores the time of the last Leitner answer.
						App.preferences.edit().putString("lastLeitnerActivityDate", App.dateFormat.format(new Date())).commit();
						// Level change applied in SQL as max(0, ifnull(CurrentLevel, -1) +
						// change). Know adds 1, so a new card goes -1 to 0 and counts toward
						// today's quota. Understood on a new card adds 6, -1 to 5, a level no
						// Leitner query selects. Don't-know drops one level with learningMechanism
						// 0; otherwise it subtracts the current level, so level 3 goes to 0.
						String change = "+ 1";
						if ("com.fensara.dev.widget.KnowClicked".equals(action) && (currentEntry.currentLevel == null || currentEntry.currentLevel == -1)) {
							SharedPreferences.Editor editor2 = App.preferences.edit();
							editor2.putInt("todayNewWordsCount", countTodayNewWords() + 1);
							editor2.putString("lastNewWordLearningDate", App.dateFormat.format(new Date()).substring(0, 10));
							editor2.commit();
						} else if ("com.fensara.dev.widget.DontKnowClicked".equals(action)) {
							if (currentEntry.currentLevel == null || currentEntry.currentLevel == -1)
								change = "+ 6";
							else
								change = App.preferences.getInt("learningMechanism", 0) == 0? "- 1" : "- " + currentEntry.currentLevel;
						}
						// Resetting LevelEntranceDate to now restarts the card's waiting interval,
						// so the card leaves the due list until its level's days have passed.
						App.database.execSQL("update Entities set LevelEntranceDate=datetime('now','localtime')," +
								"CurrentLevel = max(0, ifnull(CurrentLevel, -1) " + change + ") " +
								"where _id = " + currentEntry.rowId);
						// The cached ids are dropped so the answered card leaves the list. The
						// position is kept, so the next due card takes its place.
						cardIds = null;
						cardSide = 0;
						exampleIndex = 0;
						examplesExpanded = false;
					}
				}
			}
			// Every listed tap ends in a full redraw, including taps that only opened a popup or
			// raised a help overlay.
			updateWidget();
		}
		
	}

	/**
	 * Ignores the given ids and manager. updateWidget uses the static manager and component from
	 * onReceive, which the base class always runs first, and updates every instance.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget();
	}
}
