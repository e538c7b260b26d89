/*
 * Reshapes Arabic and Persian text into contextual presentation forms for drawing, and applies a
 * bundled typeface, a user-chosen size offset and mirrored gravity to Android views and toasts.
 * init must run first: it fills the static context, preferences and typeface fields that the view,
 * toast, date and image code read, and it registers the listener that keeps textSizeOffset in step
 * with the font-size preference. reshapeArabic is the core path. It probes the platform once,
 * shields HTML tags, picks a glyph for each letter, wraps and reorders lines, and then puts the
 * tags back. formatDate turns stored timestamps into Jalali or Gregorian strings.
 */
package com.cyrinex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.text.Bidi;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtils {

	/**
	 * Set by init and read by DrawableImageGetter to look up drawable resources.
	 */
	static Context context;

	private static SharedPreferences preferences;
	
	/**
	 * Pixels added to every text size this class sets; derived from the font-size preference as
	 * (id - 1) * 4, so id 1 gives 0 and id 3 gives 8.
	 */
	public static int textSizeOffset;
	
	/**
	 * Kept in a static field because SharedPreferences holds its change listeners only weakly, and
	 * an unreferenced listener could be collected and stop firing.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new FontSizePreferenceListener();
	
	public static Typeface typeface;
	
	/**
	 * Matches a whole tag from < to >, letting quoted attribute values contain > without ending
	 * the match.
	 */
	private static Pattern htmlTagPattern = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
	
	/**
	 * Both probe results stay null until the first non-null reshapeArabic call and are then cached
	 * for the rest of the process.
	 */
	private static Boolean hasLigatureSupport = null;
	
	private static Boolean stripsDiacritics = null;
	
	private static Hashtable<Character, ArabicGlyphForms> letterForms;
	
	/**
	 * A letter joins to the previous letter only if that letter is in dualJoiningChars, and it
	 * joins to the next letter if that letter is in either set. Letters in rightJoiningChars
	 * therefore never make the letter after them join back.
	 */
	private static final String
	
		lamAlefInitialLigature = 
			Character.toString((char) 0xFEDF) + 
			Character.toString((char) 0xFE8E),
			
		lamAlefMedialLigature = 
			Character.toString((char) 0xFEE0) + 
			Character.toString((char) 0xFE8E),
			
		lamAlefIsolatedLigature = 
			Character.toString((char) 0xFEFB),
			
		lamAlefFinalLigature = 
			Character.toString((char) 0xFEFC),
		
		dualJoiningChars = "جحخهعغفقثصضطكمنتلبيسشظپچکگی" + ((char) 0x626),
		
		rightJoiningChars = "اأإآدذرزوؤةى" + 
			((char) 0x0698) + 
			((char) 0x06C0);
	
	/**
	 * Returns null for null input and an empty string if reshaping throws. wrapWidth[0],
	 * if given, is the wrap width in characters; it defaults to 40.
	 */
	public static final String reshapeArabic(
		String text, int... wrapWidth)
	{
		if (text == null) {
			text = null;
		} else {
			
			// Strip diacritics if they change the measured width of a word, and
			// compare how a joined and a lone letter are drawn to decide whether
			// the letters have to be reshaped here.

			if (stripsDiacritics == null) {
				// A default Paint is used, so the probe reflects the platform's default font
				// rather than the bundled typeface.
				Paint paint = new Paint();
				stripsDiacritics = 
					(int) paint.measureText("بَب") != 
					(int) paint.measureText("بب");
			}
			if (stripsDiacritics) {
				StringBuilder stripped = new StringBuilder();
				for (char c : text.toCharArray()) {
					// Only code units in the diacritic range are dropped. The same range is
					// skipped when neighbours are looked up below.
					if (c < 0x064B || c > 0x065E) {
						stripped.append(c);
					}
				}
				text = stripped.toString();
			}
			if (hasLigatureSupport == null) {
				// Draws a letter joined to another and the same letter alone, each into a bitmap
				// as wide as the lone letter. If the pixels are identical, the platform did not
				// join them itself, so reshaping is done here. If it did join them, the text is
				// returned after the optional diacritic step alone.
				Paint sampleTextPaint = new Paint();
				sampleTextPaint.setARGB(255, 255, 0, 0);
				int width = (int) sampleTextPaint.measureText("ب");
				Bitmap sampleTextBitmap1 = Bitmap.createBitmap(
					width, 30, Bitmap.Config.ALPHA_8);
				Bitmap sampleTextBitmap2 = Bitmap.createBitmap(
					width, 30, Bitmap.Config.ALPHA_8);
				Canvas sampleTextCanvas = new Canvas(sampleTextBitmap1);
				sampleTextCanvas.drawText("به", 0, 30, sampleTextPaint);
				sampleTextCanvas = new Canvas(sampleTextBitmap2);
				sampleTextCanvas.drawText("ب", 0, 30, sampleTextPaint);
				ByteBuffer b1 = ByteBuffer.allocate(
					sampleTextBitmap1.getHeight() * 
						sampleTextBitmap1.getRowBytes());
				sampleTextBitmap1.copyPixelsToBuffer(b1);
				ByteBuffer b2 = ByteBuffer.allocate(
					sampleTextBitmap2.getHeight() * 
						sampleTextBitmap2.getRowBytes());
				sampleTextBitmap2.copyPixelsToBuffer(b2);
				hasLigatureSupport = Arrays.equals(b1.array(), b2.array());
			}
			if (hasLigatureSupport) {
				if (letterForms == null) {
					// Built once and shared. Code units in the tested range that have no entry are
					// copied unchanged.
					letterForms = new Hashtable<Character, ArabicGlyphForms>(64);
					letterForms.put('ذ', new ArabicGlyphForms('\uFEAC', '\uFEAB', '\uFEAC', '\uFEAB'));
					letterForms.put('د', new ArabicGlyphForms('\uFEAA', '\uFEA9', '\uFEAA', '\uFEA9'));
					letterForms.put('ج', new ArabicGlyphForms('\uFE9E', '\uFE9F', '\uFEA0', '\uFE9D'));
					letterForms.put('ح', new ArabicGlyphForms('\uFEA2', '\uFEA3', '\uFEA4', '\uFEA1'));
					letterForms.put('خ', new ArabicGlyphForms('\uFEA6', '\uFEA7', '\uFEA8', '\uFEA5'));
					letterForms.put('ه', new ArabicGlyphForms('\uFEEA', '\uFEEB', '\uFEEC', '\uFEE9'));
					letterForms.put('ع', new ArabicGlyphForms('\uFECA', '\uFECB', '\uFECC', '\uFEC9'));
					letterForms.put('غ', new ArabicGlyphForms('\uFECE', '\uFECF', '\uFED0', '\uFECD'));
					letterForms.put('ف', new ArabicGlyphForms('\uFED2', '\uFED3', '\uFED4', '\uFED1'));
					letterForms.put('ق', new ArabicGlyphForms('\uFED6', '\uFED7', '\uFED8', '\uFED5'));
					letterForms.put('ث', new ArabicGlyphForms('\uFE9A', '\uFE9B', '\uFE9C', '\uFE99'));
					letterForms.put('ص', new ArabicGlyphForms('\uFEBA', '\uFEBB', '\uFEBC', '\uFEB9'));
					letterForms.put('ض', new ArabicGlyphForms('\uFEBE', '\uFEBF', '\uFEC0', '\uFEBD'));
					letterForms.put('ط', new ArabicGlyphForms('\uFEC2', '\uFEC3', '\uFEC4', '\uFEC1'));
					letterForms.put('ك', new ArabicGlyphForms('\uFEDA', '\uFEDB', '\uFEDC', '\uFED9'));
					letterForms.put('م', new ArabicGlyphForms('\uFEE2', '\uFEE3', '\uFEE4', '\uFEE1'));
					letterForms.put('ن', new ArabicGlyphForms('\uFEE6', '\uFEE7', '\uFEE8', '\uFEE5'));
					letterForms.put('ت', new ArabicGlyphForms('\uFE96', '\uFE97', '\uFE98', '\uFE95'));
					letterForms.put('ا', new ArabicGlyphForms('\uFE8E', '\uFE8D', '\uFE8E', '\uFE8D'));
					letterForms.put('ل', new ArabicGlyphForms('\uFEDE', '\uFEDF', '\uFEE0', '\uFEDD'));
					letterForms.put('ب', new ArabicGlyphForms('\uFE90', '\uFE91', '\uFE92', '\uFE8F'));
					letterForms.put('ي', new ArabicGlyphForms('\uFEF2', '\uFEF3', '\uFEF4', '\uFEF1'));
					letterForms.put('س', new ArabicGlyphForms('\uFEB2', '\uFEB3', '\uFEB4', '\uFEB1'));
					letterForms.put('ش', new ArabicGlyphForms('\uFEB6', '\uFEB7', '\uFEB8', '\uFEB5'));
					letterForms.put('ظ', new ArabicGlyphForms('\uFEC6', '\uFEC7', '\uFEC8', '\uFEC5'));
					letterForms.put('ز', new ArabicGlyphForms('\uFEB0', '\uFEAF', '\uFEB0', '\uFEAF'));
					letterForms.put('و', new ArabicGlyphForms('\uFEEE', '\uFEED', '\uFEEE', '\uFEED'));
					letterForms.put((char) 0x0629, new ArabicGlyphForms('\uFE94', '\uFE93', '\uFE93', '\uFE93'));
					letterForms.put((char) 0x0649, new ArabicGlyphForms('\uFEF0', '\uFEEF', '\uFEF0', '\uFEEF'));
					letterForms.put('ر', new ArabicGlyphForms('\uFEAE', '\uFEAD', '\uFEAE', '\uFEAD'));
					letterForms.put((char) 0x0624, new ArabicGlyphForms('\uFE86', '\uFE85', '\uFE86', '\uFE85'));
					letterForms.put((char) 0x0621, new ArabicGlyphForms('\uFE80', '\uFE80', '\uFE80', '\uFE80'));
					letterForms.put((char) 0x0626, new ArabicGlyphForms('\uFE8A', '\uFE8B', '\uFE8C', '\uFE89'));
					letterForms.put((char) 0x0623, new ArabicGlyphForms('\uFE84', '\uFE83', '\uFE84', '\uFE83'));
					letterForms.put((char) 0x0622, new ArabicGlyphForms('\uFE82', '\uFE81', '\uFE82', '\uFE81'));
					letterForms.put((char) 0x0625, new ArabicGlyphForms('\uFE88', '\uFE87', '\uFE88', '\uFE87'));
					letterForms.put('پ', new ArabicGlyphForms('\uFB57', '\uFB58', '\uFB59', '\uFB56'));
					letterForms.put('چ', new ArabicGlyphForms('\uFB7B', '\uFB7C', '\uFB7D', '\uFB7A'));
					letterForms.put((char) 0x0698, new ArabicGlyphForms('\uFB8B', '\uFB8A', '\uFB8B', '\uFB8A'));
					letterForms.put('ک', new ArabicGlyphForms('\uFB8F', '\uFB90', '\uFB91', '\uFB8E'));
					letterForms.put('گ', new ArabicGlyphForms('\uFB93', '\uFB94', '\uFB95', '\uFB92'));
					letterForms.put((char) 0x06CC, new ArabicGlyphForms('\uFBFD', '\uFEF3', '\uFEF4', '\uFBFC'));
					letterForms.put((char) 0x06C0, new ArabicGlyphForms('\uFBA5', '\uFBA4', '\uFBA5', '\uFBA4'));
				}

				// Replace all HTML tags with a placeholder to temporarily protect them.
				
				ArrayList<String> tags = new ArrayList<String>();
				Matcher matcher = htmlTagPattern.matcher(text);
				while (matcher.find()) {
					tags.add(matcher.group());
					// The matcher is rebuilt after each replacement because the text changed. Tags
					// are stored in the order found, so the restore loop can give them back in the
					// same order. The placeholder's newlines also make it a break point for
					// wrapping and keep letters from joining across it.
					text = matcher.replaceFirst("\n⁞\n");
					matcher = htmlTagPattern.matcher(text);
				}
				
				// Reshape the given text into the contextual letter forms.
					
				try {	
					char[] in = text.toCharArray(), out = new char[in.length];
					for (int i = 0; i < text.length(); i++) {
						char c = text.charAt(i);
						if ((c >= 0x0621 && c <= 0x064A) ||
							(c == (char) 0x067E) || (c == (char) 0x0686) ||
							(c == (char) 0x0698) ||	(c == (char) 0x06A9) ||
							(c == (char) 0x06AF) || (c == (char) 0x06CC) ||
							(c == (char) 0x06C0))
						{
							ArabicGlyphForms glyphForms = letterForms.get(c);	
							if (glyphForms != null) 
							{
								// Find previous and next letters, ignoring diacritics.
								
								char 
								
									p = 0, n = 0;
								
								  // p and n stay 0 at the ends of the text, and a 0 neighbour
								  // counts as not joining.
								  for (int j = i - 1; j >= 0; j--) {
									  c = text.charAt(j);
									  if (c >= 0x064B && c <= 0x065E) {
										  continue;
									  }
									  p = c;
									  break;
								  }
								  for (int j = i + 1; j < text.length(); j++) {
									  c = text.charAt(j);
									  if (c >= 0x064B && c <= 0x065E) {
										  continue;
									  }
									  n = c;
									  break;
								  }
	
								  // Join letters with their neighbors.
								  
								  boolean 
								  
								  	joinToPrevious = (p != 0) && dualJoiningChars.indexOf(p) >= 0,
									joinToNext = (n != 0) && (dualJoiningChars.indexOf(n) >= 0 || rightJoiningChars.indexOf(n) >= 0);
								  
								  // The medial form is for both sides joined, the final form for the
								  // previous side only, the initial form for the next side only, and
								  // the isolated form for neither.
								  if (joinToPrevious && joinToNext) {
									  out[i] = glyphForms.medialForm;
								  }
								  if (joinToPrevious && !joinToNext) {
									  out[i] = glyphForms.finalForm;
								  }
								  if (!joinToPrevious && joinToNext) {
									  out[i] = glyphForms.initialForm;
								  }
								  if (!joinToPrevious && !joinToNext) {
									  out[i] = glyphForms.isolatedForm;
								  }
								  
							} else {
								out[i] = in[i];
							}
						} else {
							out[i] = in[i];
						}
					}
					
					text = new String(out);
					
					// Code unit 0x200C becomes a plain space after shaping, so it still separates
					// words and becomes a candidate break point for wrapping.
					text = text.replace((char) 0x200C, ' ');
					// Each two-character sequence in the lamAlef constants collapses to a single
					// character, so the text gets shorter by one for each match.
					text = text.replace(lamAlefInitialLigature, lamAlefIsolatedLigature);
					text = text.replace(lamAlefMedialLigature, lamAlefFinalLigature);
					
					// Split text into lines.
					
					Vector<String> lines = new Vector<String>();
					while (text.length() > 0) {
						int summaryLineLength = wrapWidth.length == 0 ? 40 : wrapWidth[0];
						Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
						if (bidi.getRunCount() <= 1) {
							lines.add(text);
							break;
						} else {
							// A line holding more than one direction run is never cut before its
							// second run starts. The wrap width is at least that run's start
							// offset.
							summaryLineLength = Math.max(bidi.getRunStart(1), summaryLineLength);
						}
						int index = text.indexOf('\n');
						// A newline before the wrap width wins. Otherwise the break is the last
						// space at or before the width. Example with width 40, a 100-character
						// text, no early newline and a space at offset 35: the line takes the
						// first 35 characters, and the text after that space carries on. Text
						// shorter than the width, or with no such space, becomes one final line.
						if (index < 0 || index >= summaryLineLength) {
							if (text.length() < summaryLineLength) {
								index = -1;
							} else {
								index = text.lastIndexOf(' ', summaryLineLength);
							}
						}
						if (index < 0) {
							lines.add(text);
							break;
						}
						lines.add(text.substring(0, index));
						text = text.substring(index + 1);
					}
					
					// Reorder the runs of mixed-direction lines visually.
					
					StringBuilder result = new StringBuilder();
					ListIterator<String> i = lines.listIterator();
					while (i.hasNext()) {
						String line = i.next();
						Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
						int runCount = bidi.getRunCount();
						if (runCount > 1) {
							byte[] runLevels = new byte[runCount];
							String[] runsText = new String[runCount];
							for (int j = 0; j < runCount; j++) {
								runLevels[j] = (byte)bidi.getRunLevel(j);
								runsText[j] = line.substring(bidi.getRunStart(j), bidi.getRunLimit(j));
							}
							// Only the order of runs changes; the characters inside each run keep
							// their logical order.
							Bidi.reorderVisually(runLevels, 0, runsText, 0, runLevels.length);
							for (String runString : runsText) {
								result.append(runString);
							}
						} else {
							result.append(line);
						}
						if (i.hasNext()) {
							result.append("\n");
						}
					}
					
					// Restore HTML tags to the reshaped text.
					
					text = result.toString();
					Pattern pattern = Pattern.compile("\n⁞\n");
					matcher = pattern.matcher(text);
					while (matcher.find() && tags.size() > 0) {
						// quoteReplacement is needed because a tag could contain $ or a backslash,
						// which replaceFirst would otherwise read as group references. The loop
						// stops when either the placeholders or the saved tags run out.
						text = matcher.replaceFirst(Matcher.quoteReplacement(tags.get(0)));
						tags.remove(0);
						matcher = pattern.matcher(text);
					}
			
				} catch (Exception error) {
					// Any failure while shaping, wrapping or restoring returns an empty string,
					// and the saved tags are discarded.
					text = "";
				}
			}
		}
		return text;
	}
	
	private static String toJalaliString(Date date) {
		Integer 

			year = date.getYear() + 1900, month = date.getMonth() + 1, day = date.getDate();

		// Month lengths are used only to count the days before the current Gregorian month.
		int[] daysForMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		
		// February has 29 days in a Gregorian leap year.
		if (new GregorianCalendar().isLeapYear(year)) {
			daysForMonth[1] = 29;
		}
		
		long l;

		long sum = 0;
		for (int i = 0; i < month - 1; i++) {
			sum += daysForMonth[i];
		}
		
		// l is the zero-based day of the Jalali year, which starts on the 80th day of the Gregorian
		// year. For example, 21 March in a common year gives 21 - 80 + 59 = 0, which is month 1,
		// day 1. A negative l means the date is still in the previous Jalali year, which is as long
		// as the previous Gregorian year.
		l = day - 80 + sum;
		
		if (l >= 0) {
			// The offset of 621 or 622 turns the Gregorian year into the Jalali one. In the
			// negative case the previous Gregorian year's length (year + 621 after the
			// subtraction) moves l into the previous Jalali year. For 10 January in a year
			// following a leap year, l = 10 - 80 = -70, which becomes 296.
			year -= 621;
		} else {
			year -= 622;
			if (new GregorianCalendar().isLeapYear(year + 621)) {
				l += 366;
			} else {
				l += 365;
			}
		}
		
		// The first six Jalali months have 31 days (6 * 31 = 186) and the rest have 30. Continuing
		// the example, l = 296 gives month 7 + 110 / 30 = 10 and day 110 % 30 + 1 = 21.
		if (l < 186) {
			month = (int)(l / 31) + 1;
			day = (int)(l % 31) + 1;
		} else {
			month = 7 + (int)((l - 186) / 30);
			day = (int)((l - 186) % 30) + 1;
		}
		
		String 
		
			aYear = String.valueOf(year % 100),
			aMonth = month.toString(),
			aDay = day.toString();
		
		// The year is cut to two digits with year % 100. Each part is zero-padded to two
		// characters, as in 99/10/21.
		aYear = aYear.length() == 1 ? "0" + aYear : aYear;
		aMonth = aMonth.length() == 1 ? "0" + aMonth : aMonth;
		aDay = aDay.length() == 1 ? "0" + aDay : aDay;
		
		String result = 
			
			aYear + "/" + aMonth + "/" + aDay + DateFormat.format(" k:mm", date).toString();
		
		// Digits in the time part, which is appended in k:mm form, are converted too.
		return toArabicDigits(result);
	}
	
	
	public static void applyToActivity(Activity activity) {
		activity.setTitle(reshapeArabic(activity.getTitle().toString()));
		// Reshapes and restyles every text view in the window, 5 px larger than the stored offset
		// alone.
		applyFontToView(activity.getWindow().getDecorView(), 5, typeface);
	}
	
	public static void init(Context context, SharedPreferences preferences) {
		AppUtils.context = context;
		AppUtils.preferences = preferences;
		preferences.registerOnSharedPreferenceChangeListener(
			AppUtils.preferenceListener);
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AdobeArabic-Regular.ttf");
		// Missing preference falls back to id 1, which means no offset.
		int id = preferences.getInt("selectedFontSize", 1);
		textSizeOffset = (id - 1) * 4;
	}
	
	public static void showToast(Context context, String message) {
		showToastWithSizeOffset(context, message, 0);
	}
	
	public static void showToastWithSizeOffset(Context context, String message, int sizeOffset) {
		Toast t = Toast.makeText(context, reshapeArabic(message), Toast.LENGTH_LONG);
		TextView v = (TextView) t.getView().findViewById(android.R.id.message);
		if (v != null) {
			v.setTypeface(typeface);
			// Sizes are in pixels. The toast's current size gets the caller's offset plus the
			// preference offset.
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getTextSize() + sizeOffset + textSizeOffset);
			// The message is tested before reshaping. Left or no gravity becomes right, and right
			// becomes left.
			if (isArabicDominant(message)) {
				if ((v.getGravity() & Gravity.LEFT) == Gravity.LEFT || v.getGravity() == Gravity.NO_GRAVITY) {
					v.setGravity(Gravity.RIGHT);
				} else if ((v.getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
					v.setGravity(Gravity.LEFT);
				}
			}
		}
		t.show();
	}
	
	public static void applyFont(View view) {
		applyFontToView(view, 0, typeface);
	}
	
	public static void applyFontWithSizeOffset(View view, int sizeOffset) {
		applyFontToView(view, sizeOffset, typeface);
	}

	/**
	 * Walks the view tree depth-first. Each call adds the offsets again to the current size and
	 * reshapes the current text again, so applying it twice to one view changes that view twice.
	 */
	private static void applyFontToView(View view, int sizeOffset, Typeface typeface) {
		if (view instanceof ViewGroup) {
			ViewGroup v = (ViewGroup) view;
			for (int i = 0; i < v.getChildCount(); i++) {
				applyFontToView(v.getChildAt(i), sizeOffset, typeface);
			}
		} else if (view instanceof TextView) {
			TextView v = (TextView) view;
			String text = v.getText().toString();
			// Text containing tags is reshaped first and then parsed as HTML; images in it are
			// resolved through imageGetter.
			if (htmlTagPattern.matcher(text).find()) {
				v.setText(Html.fromHtml(reshapeArabic(text), imageGetter, null));
			} else {
				v.setText(reshapeArabic(text));
			}
			v.setTypeface(typeface);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getTextSize() + sizeOffset + textSizeOffset);
			// Edit fields keep their gravity; only the text, typeface and size change.
			if (!(view instanceof EditText) && isArabicDominant(text)) {
				if ((v.getGravity() & Gravity.LEFT) == Gravity.LEFT || v.getGravity() == Gravity.NO_GRAVITY) {
					v.setGravity(Gravity.RIGHT);
				} else if ((v.getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
					v.setGravity(Gravity.LEFT);
				}
			}
			if (v.getHint() != null) {
				String hint = v.getHint().toString();
				if (!hint.equals("")) {
					if (htmlTagPattern.matcher(hint).find()) {
						v.setHint(Html.fromHtml(reshapeArabic(hint), imageGetter, null));
					} else {
						v.setHint(reshapeArabic(hint));
					}
				}
			}
		} else if (view instanceof CheckBox) {
			CheckBox v = (CheckBox) view;
			String text = v.getText().toString();
			if (htmlTagPattern.matcher(text).find()) {
				v.setText(Html.fromHtml(reshapeArabic(text), imageGetter, null));
			} else {
				v.setText(reshapeArabic(text));
			}
			v.setTypeface(typeface);
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getTextSize() + sizeOffset + textSizeOffset);
			if (isArabicDominant(text)) {
				if ((v.getGravity() & Gravity.LEFT) == Gravity.LEFT || v.getGravity() == Gravity.NO_GRAVITY) {
					v.setGravity(Gravity.RIGHT);
				} else if ((v.getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
					v.setGravity(Gravity.LEFT);
				}
			}
			if (v.getHint() != null) {
				String hint = v.getHint().toString();
				if (!hint.equals("")) {
					if (htmlTagPattern.matcher(hint).find()) {
						v.setHint(Html.fromHtml(reshapeArabic(hint), imageGetter, null));
					} else {
						v.setHint(reshapeArabic(hint));
					}
				}
			}
		}
	}
	
	public static boolean isLatinText(String text) {
		return !isArabicDominant(text);
	}
	
	public static String toArabicDigits(String text) {
		if (text == null) {
			return null;
		}
		for (int i = 0; i <= 9; i++) {
			text = text.replace((char)('0' + i), (char)('\u06F0' + i));
		}
		return text;
	}
	
	public static String formatDate(String date) {
		// Input must match this exact pattern. Null input and unparseable input both give an empty
		// string, and the parse error is only printed.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); 
		String result = "";
		if (date == null) {
			return result;
		}
		try {
			Date d = dateFormat.parse(date);
			String f;
			// Needs init to have run, because preferences is read here. Language 0 selects the
			// Jalali form; any other value gives the Gregorian yyyy/MM/dd k:mm form in ASCII
			// digits.
			if (preferences.getInt("selectedLanguage", 0) == 0) {
				f = toJalaliString(d);
			} else {
				f = DateFormat.format("yyyy/MM/dd k:mm", d).toString();
			}
			result = f;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static boolean isArabicDominant(String text) {
		text = text.replaceAll(htmlTagPattern.pattern(), "");
		int rtlChars = 0, ltrChars = 0;
		// ASCII letters count as left-to-right, and anything above 128 counts as right-to-left.
		// Digits, spaces and punctuation count as neither. A tie, including empty text, gives
		// false. Example: a four-letter Arabic word plus "ok" gives 4 against 2, so it returns
		// true.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				ltrChars++;
			} else if (c > 128) {
				rtlChars++;
			}
		}
		return ltrChars < rtlChars;
	}
	
	public static Html.ImageGetter imageGetter = new DrawableImageGetter();
}
