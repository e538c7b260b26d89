/*
 * Prepares Persian and Arabic text for Android views. shapeArabic swaps letters for contextual
 * presentation forms, merges lam-alef pairs, wraps long mixed-direction text and reorders bidi
 * runs, setting HTML tags aside and restoring them afterwards. applyFont walks a view tree and,
 * for each text view, shapes its text and hint, sets the shared typeface, enlarges the text and
 * swaps left/right gravity for mostly right-to-left text. init must run first: it stores the
 * context, loads the typeface and sets fontSizeOffset, which FontSizePreferenceListener then keeps
 * in step with the preference. The two font probes and the glyph table are computed once and
 * cached in static fields.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ArabicTextUtil {
    /**
     * Maps each base letter to its four presentation-form code points from the Unicode Arabic
     * Presentation Forms blocks. It is built on the first shaping call that finds shapingSupported
     * true.
     */
    private static Hashtable<Character, ArabicGlyphForms> presentationForms;
    /**
     * Set by init. DrawableImageGetter uses it to resolve drawables, so it stays null until init
     * has run.
     */
    static Context context;
    private static SharedPreferences preferences;
    /**
     * Held in a static field because SharedPreferences keeps registered listeners only weakly; a
     * listener referenced nowhere else could be garbage collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener prefListener = new FontSizePreferenceListener();
    /**
     * Matches one tag from '<' to '>'. A '>' inside a quoted attribute value does not end the
     * match, so <a title="x>y"> is taken as a single tag.
     */
    private static Pattern htmlTagPattern = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Extra pixels added to every styled text size: (selectedFontSize - 1) * 4. The default
     * setting 1 gives 0, and setting 3 gives 8.
     */
    public static int fontSizeOffset;
    /**
     * Three states: null means the probe has not run yet. Once set, each value holds for the rest
     * of the process.
     */
    private static Boolean shapingSupported = null, diacriticsZeroWidth = null;
    /**
     * The pair is replaced by the single lam-alef ligature code point after shaping, so it only
     * matches text that has already been converted to presentation forms.
     */
    private static final String lamAlefPair = Character.toString('\uFEDF') + Character.toString('\uFE8E');
    private static final String lamAlefHamzaPair = Character.toString('\uFEE0') + Character.toString('\uFE8E');
    private static final String lamAlefIsolated = Character.toString('\uFEFB');
    private static final String lamAlefHamzaIsolated = Character.toString('\uFEFC');
    /**
     * Letters that join on both sides. A previous neighbour counts as connecting only if it is in
     * this set.
     */
    private static final String dualJoiningChars = new String(new char[]{
        0x062c, 0x062d, 0x062e, 0x0647, 0x0639, 0x063a, 0x0641, 0x0642, 0x062b, 0x0635,
        0x0636, 0x0637, 0x0643, 0x0645, 0x0646, 0x062a, 0x0644, 0x0628, 0x064a, 0x0633,
        0x0634, 0x0638, 0x067e, 0x0686, 0x06a9, 0x06af, 0x06cc, 0x0626
    });
    /**
     * Letters that join only to the letter before them. They can count as a connecting next
     * neighbour but never as a connecting previous one.
     */
    private static final String rightJoiningChars = new String(new char[]{
        0x0627, 0x0623, 0x0625, 0x0622, 0x062f, 0x0630, 0x0631, 0x0632, 0x0648, 0x0624,
        0x0629, 0x0649, 0x0698, 0x06c0
    });
    /**
     * Assigned by init. Before that it is null and views keep their default font.
     */
    public static Typeface typeface;

    public static Html.ImageGetter imageGetter = new DrawableImageGetter();

    /**
     * Returns null for null input. When the measured diacritic width differs, it first removes
     * U+064B..U+065E. If the shaping probe is false it returns the text otherwise untouched; if
     * true it shapes the text, wraps it, reorders runs and restores tags. The optional maxWidth is
     * a wrap length in characters, not pixels.
     */
    private static String shapeArabic(String name, int... maxWidth)
    {
        if(name == null)
        {
            return null;
        }

        if(diacriticsZeroWidth == null)
        {
            Paint p = new Paint();

            //diacritics will not have 0 width.
            diacriticsZeroWidth = (int)p.measureText("\u0628\u064e\u0628") != (int)p.measureText("\u0628\u0628");
        }


        if(diacriticsZeroWidth)
        {
            StringBuilder newName = new StringBuilder();
            for(char c: name.toCharArray())
            {
                if(c < 1611 || c > 1630)
                {
                    newName.append(c);
                }
            }
            name = newName.toString();

        }

        // Test the OS for ligature support (a sign that it probably reshapes ok too).
        if(shapingSupported == null)
        {
            Paint p = new Paint();
            p.setARGB(255, 255, 0, 0);
            int width = (int)p.measureText("\u0628");
            // Both bitmaps are exactly as wide as a lone U+0628, so the two-letter string is
            // clipped to that width. shapingSupported becomes true when the clipped pixels match
            // the lone letter byte for byte, and false when they differ.
            Bitmap textImage = Bitmap.createBitmap(width, 30, Bitmap.Config.ALPHA_8);
            Bitmap baImage = Bitmap.createBitmap(width, 30, Bitmap.Config.ALPHA_8);
            Canvas c = new Canvas(textImage);
            // The baseline y of 30 sits on the bottom edge of the 30-pixel bitmap.
            c.drawText("\u0628\u0647", 0, 30, p);
            Canvas c2 = new Canvas(baImage);
            c2.drawText("\u0628", 0, 30, p);

            ByteBuffer buffer = ByteBuffer.allocate(textImage.getHeight() * textImage.getRowBytes());
            textImage.copyPixelsToBuffer(buffer);
            ByteBuffer oldBuffer = ByteBuffer.allocate(baImage.getHeight() * baImage.getRowBytes());
            baImage.copyPixelsToBuffer(oldBuffer);
            shapingSupported = Arrays.equals(buffer.array(), oldBuffer.array());
        }

        String result;
        if(shapingSupported)
        {
            if(presentationForms == null)
            {
                presentationForms = new Hashtable<Character, ArabicGlyphForms>(64);

                presentationForms.put('\u0630', new ArabicGlyphForms('\uFEAC', '\uFEAB', '\uFEAC', '\uFEAB')); //ذ
                presentationForms.put('\u062F', new ArabicGlyphForms('\uFEAA', '\uFEA9', '\uFEAA', '\uFEA9')); //د
                presentationForms.put('\u062C', new ArabicGlyphForms('\uFE9E', '\uFE9F', '\uFEA0', '\uFE9D')); //ج
                presentationForms.put('\u062D', new ArabicGlyphForms('\uFEA2', '\uFEA3', '\uFEA4', '\uFEA1')); //ح
                presentationForms.put('\u062E', new ArabicGlyphForms('\uFEA6', '\uFEA7', '\uFEA8', '\uFEA5')); //خ
                presentationForms.put('\u0647', new ArabicGlyphForms('\uFEEA', '\uFEEB', '\uFEEC', '\uFEE9')); //ه
                presentationForms.put('\u0639', new ArabicGlyphForms('\uFECA', '\uFECB', '\uFECC', '\uFEC9')); //ع
                presentationForms.put('\u063A', new ArabicGlyphForms('\uFECE', '\uFECF', '\uFED0', '\uFECD')); //غ
                presentationForms.put('\u0641', new ArabicGlyphForms('\uFED2', '\uFED3', '\uFED4', '\uFED1')); //ف
                presentationForms.put('\u0642', new ArabicGlyphForms('\uFED6', '\uFED7', '\uFED8', '\uFED5')); //ق
                presentationForms.put('\u062B', new ArabicGlyphForms('\uFE9A', '\uFE9B', '\uFE9C', '\uFE99')); //ث
                presentationForms.put('\u0635', new ArabicGlyphForms('\uFEBA', '\uFEBB', '\uFEBC', '\uFEB9')); //ص
                presentationForms.put('\u0636', new ArabicGlyphForms('\uFEBE', '\uFEBF', '\uFEC0', '\uFEBD')); //ض
                presentationForms.put('\u0637', new ArabicGlyphForms('\uFEC2', '\uFEC3', '\uFEC4', '\uFEC1')); //ط
                presentationForms.put('\u0643', new ArabicGlyphForms('\uFEDA', '\uFEDB', '\uFEDC', '\uFED9')); //ك
                presentationForms.put('\u0645', new ArabicGlyphForms('\uFEE2', '\uFEE3', '\uFEE4', '\uFEE1')); //م
                presentationForms.put('\u0646', new ArabicGlyphForms('\uFEE6', '\uFEE7', '\uFEE8', '\uFEE5')); //ن
                presentationForms.put('\u062A', new ArabicGlyphForms('\uFE96', '\uFE97', '\uFE98', '\uFE95')); //ت

                presentationForms.put('\u0627', new ArabicGlyphForms('\uFE8E', '\uFE8D', '\uFE8E', '\uFE8D')); //ا
                presentationForms.put('\u0644', new ArabicGlyphForms('\uFEDE', '\uFEDF', '\uFEE0', '\uFEDD')); //ل
                presentationForms.put('\u0628', new ArabicGlyphForms('\uFE90', '\uFE91', '\uFE92', '\uFE8F')); //ب
                presentationForms.put('\u064A', new ArabicGlyphForms('\uFEF2', '\uFEF3', '\uFEF4', '\uFEF1')); //ي
                presentationForms.put('\u0633', new ArabicGlyphForms('\uFEB2', '\uFEB3', '\uFEB4', '\uFEB1')); //س
                presentationForms.put('\u0634', new ArabicGlyphForms('\uFEB6', '\uFEB7', '\uFEB8', '\uFEB5')); //ش
                presentationForms.put('\u0638', new ArabicGlyphForms('\uFEC6', '\uFEC7', '\uFEC8', '\uFEC5')); //ظ
                presentationForms.put('\u0632', new ArabicGlyphForms('\uFEB0', '\uFEAF', '\uFEB0', '\uFEAF')); //ز
                presentationForms.put('\u0648', new ArabicGlyphForms('\uFEEE', '\uFEED', '\uFEEE', '\uFEED')); //و
                presentationForms.put('\u0629', new ArabicGlyphForms('\uFE94', '\uFE93', '\uFE93', '\uFE93')); //ة
                presentationForms.put('\u0649', new ArabicGlyphForms('\uFEF0', '\uFEEF', '\uFEF0', '\uFEEF')); //ى
                presentationForms.put('\u0631', new ArabicGlyphForms('\uFEAE', '\uFEAD', '\uFEAE', '\uFEAD')); //ر
                presentationForms.put('\u0624', new ArabicGlyphForms('\uFE86', '\uFE85', '\uFE86', '\uFE85')); //ؤ
                presentationForms.put('\u0621', new ArabicGlyphForms('\uFE80', '\uFE80', '\uFE80', '\uFE80')); //ء
                presentationForms.put('\u0626', new ArabicGlyphForms('\uFE8A', '\uFE8B', '\uFE8C', '\uFE89')); //ئ
                presentationForms.put('\u0623', new ArabicGlyphForms('\uFE84', '\uFE83', '\uFE84', '\uFE83')); //أ
                presentationForms.put('\u0622', new ArabicGlyphForms('\uFE82', '\uFE81', '\uFE82', '\uFE81')); //آ
                presentationForms.put('\u0625', new ArabicGlyphForms('\uFE88', '\uFE87', '\uFE88', '\uFE87')); //إ

                presentationForms.put('\u067E', new ArabicGlyphForms('\uFB57', '\uFB58', '\uFB59', '\uFB56')); //پ
                presentationForms.put('\u0686', new ArabicGlyphForms('\uFB7B', '\uFB7C', '\uFB7D', '\uFB7A')); //چ
                presentationForms.put('\u0698', new ArabicGlyphForms('\uFB8B', '\uFB8A', '\uFB8B', '\uFB8A')); //ژ
                presentationForms.put('\u06A9', new ArabicGlyphForms('\uFB8F', '\uFB90', '\uFB91', '\uFB8E')); //ک
                presentationForms.put('\u06AF', new ArabicGlyphForms('\uFB93', '\uFB94', '\uFB95', '\uFB92')); //گ
                presentationForms.put('\u06CC', new ArabicGlyphForms('\uFBFD', '\uFEF3', '\uFEF4', '\uFBFC')); //ی farsi yeh (U+06CC)
                presentationForms.put('\u06C0', new ArabicGlyphForms('\uFBA5', '\uFBA4', '\uFBA5', '\uFBA4'));
            }


            //strip out html before processing (taken out of tags, put back in post-processing)
            List<String> htmlTags = new ArrayList<String>();

            // Each tag, in order, is saved and replaced by the placeholder \n U+205E \n, and the
            // matcher is rebuilt on the changed string. The newlines in the placeholder also act
            // as forced breaks for the wrapping loop.
            Matcher matcher = htmlTagPattern.matcher(name);
            while (matcher.find()) {
                htmlTags.add(matcher.group());
                name= matcher.replaceFirst("\n\u205E\n");
                matcher = htmlTagPattern.matcher(name);
            }

            try
            {
                // Neighbours are read from the unshaped name while forms are written into chars,
                // so earlier replacements never affect later context decisions.
                char[] chars = name.toCharArray();
                for(int i = 0; i < name.length(); i++)
                {
                    char curChar = name.charAt(i);
                    if((curChar >= 0x621 && curChar <= 0x64A) || curChar == 0x67E || curChar == 0x686 || curChar == 0x698 || curChar == 0x6A9 || curChar == 0x6AF || curChar == 0x6CC || curChar == 0x6C0)
                    {
                        ArabicGlyphForms p = presentationForms.get(curChar);
                        // In-range characters with no table entry, such as U+0640, are left
                        // unchanged.
                        if(p == null)
                        {
                            continue;
                        }

                        //ignore diacritics when finding neighbours
                        char prevChar = 0x0000;
                        for (int j = i-1; j >= 0; j--)
                        {
                            char c = name.charAt(j);
                            if(c >= 0x064B && c <= 0x065E)
                            {
                                continue;
                            }
                            prevChar = c;
                            break;
                        }

                        char nextChar = 0x000;
                        for (int j = i+1; j < name.length(); j++)
                        {
                            char c = name.charAt(j);
                            if(c >= 0x064B && c <= 0x065E)
                            {
                                continue;
                            }
                            nextChar = c;
                            break;
                        }


                        // The previous letter connects only if it is dual-joining, because
                        // right-joining letters never connect forward. The next letter connects if
                        // it is dual- or right-joining.
                        boolean prev = (prevChar != 0x0000 && dualJoiningChars.indexOf(prevChar) >= 0);
                        boolean next = (nextChar != 0x0000 && (dualJoiningChars.indexOf(nextChar) >= 0 || rightJoiningChars.indexOf(nextChar) >= 0));

                        // Exactly one of the four branches applies. For example, in two
                        // consecutive behs the first has no previous neighbour but a dual-joining
                        // next one, so it takes the initial form; the second has a previous
                        // neighbour and no next one, so it takes the final form.
                        if(prev && next)
                        {
                            chars[i] = p.medialForm;
                        }
                        if(prev && !next)
                        {
                            chars[i] = p.finalForm;
                        }
                        if(!prev && next)
                        {
                            chars[i] = p.initialForm;
                        }
                        if(!prev && !next)
                        {
                            chars[i] = p.isolatedForm;
                        }
                    }
                }

                // A zero-width non-joiner becomes a plain space. The lam-alef pairs are collapsed
                // into one ligature char each, which shortens the string.
                result = new String(chars).replace('\u200C', ' ').replace(lamAlefPair, lamAlefIsolated).replace(lamAlefHamzaPair, lamAlefHamzaIsolated);

                Vector<String> lines = new Vector<String>();

                while(result.length() > 0)
                {
                    // Wraps after 40 characters unless maxWidth supplies another value; only the
                    // first element of maxWidth is read.
                    int fallbackBreakIndex = (maxWidth.length == 0) ? 40 : maxWidth[0];
                    // The paragraph direction comes from the first strong character and defaults
                    // to right-to-left when there is none.
                    Bidi bidi = new Bidi(result, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);

                    // Text with a single direction run is never wrapped, however long it is.
                    if (bidi.getRunCount() <= 1) {
                        lines.add(result);
                        break;
                    }

                    //make minimum at fallbackBreakIndex, so it won't break too early
                    int breakIndex = bidi.getRunStart(1);
                    // The break point is the start of the second run, raised to at least the
                    // fallback. For example, if the second run starts at 12 with a fallback of 40,
                    // the search starts at 40.
                    breakIndex = breakIndex < fallbackBreakIndex ? fallbackBreakIndex : breakIndex;

                    //try to figure out if it's in the middle of a word
                    int charIndex;
                    // A newline before the break point wins, and placeholder newlines count too.
                    // With no such newline, text shorter than the break point is kept whole;
                    // otherwise the last space at or before the break point is used.
                    if((charIndex = result.indexOf('\n')) >= 0 && charIndex < breakIndex)
                    {
                        breakIndex = charIndex;
                    }
                    else if(result.length() < breakIndex)
                    {
                        breakIndex = -1;
                    }
                    else
                    {
                        breakIndex = result.lastIndexOf(' ', breakIndex);
                    }

                    if(breakIndex < 0)
                    {
                        //it's a small word on a long line
                        lines.add(result);
                        break;
                    }
                    else
                    {
                        lines.add(result.substring(0, breakIndex));
                        // The separator at breakIndex is dropped. For example, with a space at 37,
                        // the line is chars 0..36 and the rest starts at 38.
                        result = result.substring(breakIndex + 1); //also skip the space/newline
                    }
                }

                StringBuilder logicalSB = new StringBuilder();

                for(ListIterator<String> iter = lines.listIterator(); iter.hasNext();)
                {
                    String line = iter.next();
                    // Each line is handled on its own. Its runs are concatenated in visual order,
                    // while the characters inside each run keep their logical order.
                    Bidi bidi = new Bidi(line, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
                    final int CNT = bidi.getRunCount();

                    if(CNT > 1)
                    {
                        final byte[] levels = new byte[CNT];
                        final String[] runs = new String[CNT];

                        for(int i = 0; i < CNT; i++)
                        {
                            levels[i] = (byte)bidi.getRunLevel(i);
                            runs[i] = line.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
                        }

                        Bidi.reorderVisually(levels, 0, runs, 0, levels.length);

                        for (int i = 0; i < CNT; i++)
                        {
                            logicalSB.append(runs[i]);
                        }
                    }
                    else
                    {
                        logicalSB.append(line);
                    }

                    if(iter.hasNext())
                    {
                        // Lines are joined with single newlines and no trailing one. A placeholder
                        // split across lines is rebuilt this way, since its own newlines were the
                        // separators removed by wrapping.
                        logicalSB.append("\n");
                    }
                }
                name = logicalSB.toString();

                //post-processing html tags (put the htmlTags list back into the \n\u205E\n placeholders)
                String htmlRegEx = "" + '\n' + '\u205E' + '\n';
                // The placeholder holds no regex metacharacters, so it is matched literally.
                Pattern htmlPattern = Pattern.compile(htmlRegEx);
                matcher = htmlPattern.matcher(name);
                while (matcher.find() && htmlTags.size() > 0) {
                    // quoteReplacement keeps any '$' or '\' inside a tag literal. Tags are
                    // restored in the order they were removed, one per placeholder, until either
                    // the tags or the placeholders run out.
                    name = matcher.replaceFirst(Matcher.quoteReplacement(htmlTags.get(0)));
                    htmlTags.remove(0);
                    matcher = htmlPattern.matcher(name);
                }

                result = name;
            }
            catch(Exception e)
            {
                // Any exception during shaping makes the method return an empty string rather than
                // the input.
                result = "";
            }

        }

        else
        {
            // The shaping probe failed, so the name comes back unshaped, minus any diacritics
            // removed above.
            result = name;
        }

        return result;
    }


    //applies font to text on views or any nested sub views.
    public static void applyFont(Activity activity, int textSizeExtra)
    {
        // The title is shaped with the default 40-character wrap before the decor view tree is
        // styled.
        activity.setTitle(shapeArabic(activity.getTitle().toString()));
        applyFontTo(activity.getWindow().getDecorView(), textSizeExtra, typeface);
    }

    public static void applyFont(View view, int textSizeExtra)
    {
        applyFontTo(view, textSizeExtra, typeface);

    }

    /**
     * Must run before the other methods: it sets the context used for drawables, the typeface and
     * the initial size offset.
     */
    public static void init(Context context, SharedPreferences prefs)
    {
        ArabicTextUtil.context = context;
        preferences = prefs;
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/AdobeArabic-Regular.ttf");
        // For example, a stored selectedFontSize of 3 gives (3 - 1) * 4 = 8 extra pixels; a
        // missing value is read as 1 and gives 0.
        fontSizeOffset = (preferences.getInt("selectedFontSize", 1) - 1) * 4;
    }

    public static void showToast(Context context, String msg)
    {
        Toast toast = Toast.makeText(context, shapeArabic(msg), Toast.LENGTH_LONG);
        // Styling only happens when the toast's view has the standard message TextView; otherwise
        // the shaped message is shown in the default style.
        TextView toastTextView = (TextView)toast.getView().findViewById(android.R.id.message);
        if(toastTextView != null)
        {
            toastTextView.setTypeface(typeface);
            // getTextSize is in pixels, so the new size is set in pixel units: the current size
            // plus 5 plus fontSizeOffset.
            toastTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toastTextView.getTextSize() + 5 + fontSizeOffset);
            // The direction check uses the original message, not the shaped one.
            if(isRtlText(msg))
            {
                // Left or unset gravity becomes RIGHT, and right gravity becomes LEFT. setGravity
                // replaces the whole value, so any vertical gravity bits are dropped.
                if((toastTextView.getGravity() & Gravity.LEFT) == Gravity.LEFT
                        || toastTextView.getGravity() == Gravity.NO_GRAVITY)
                {
                    toastTextView.setGravity(Gravity.RIGHT);
                }
                else if((toastTextView.getGravity() & Gravity.RIGHT) == Gravity.RIGHT)
                {
                    toastTextView.setGravity(Gravity.LEFT);
                }
            }
        }

        toast.show();
    }

    private static void applyFontTo(View view, int textSizeExtra, Typeface typeface)
    {
        // Recurses depth-first through every child, so one call styles a whole hierarchy.
        if (view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                View child = vg.getChildAt(i);
                applyFontTo(child, textSizeExtra, typeface);
            }
        }
        else if (view instanceof TextView)
        {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();

            // Text containing any tag is shaped with the tags preserved and then parsed as HTML,
            // with imageGetter loading <img> sources.
            if (htmlTagPattern.matcher(text).find()) {
                tv.setText(Html.fromHtml(shapeArabic(text), imageGetter, null));
            } else {
                tv.setText(shapeArabic(text));
            }

            tv.setTypeface(typeface);
            // The increase adds to the view's current size, so styling the same view twice
            // enlarges it twice.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + textSizeExtra + fontSizeOffset);
            // Editable fields keep their gravity; only static text is realigned for right-to-left
            // content.
            if(!(view instanceof EditText) && isRtlText(text))
            {
                if((tv.getGravity() & Gravity.LEFT) == Gravity.LEFT
                        || tv.getGravity() == Gravity.NO_GRAVITY)
                {
                    tv.setGravity(Gravity.RIGHT);
                }
                else if((tv.getGravity() & Gravity.RIGHT) == Gravity.RIGHT)
                {
                    tv.setGravity(Gravity.LEFT);
                }
            }
            if(tv.getHint() != null)
            {
                text = tv.getHint().toString();
                // Empty hints are skipped; a non-empty hint is shaped, and parsed as HTML when it
                // contains a tag, just like the text.
                if(!text.equals(""))
                {
                    if (htmlTagPattern.matcher(text).find()) {
                        tv.setHint(Html.fromHtml(shapeArabic(text), imageGetter, null));
                    } else {
                        tv.setHint(shapeArabic(text));
                    }
                }
            }
        }
        else if (view instanceof CheckBox)
        {
            CheckBox tv = (CheckBox) view;
            String text = tv.getText().toString();

            if (htmlTagPattern.matcher(text).find()) {
                tv.setText(Html.fromHtml(shapeArabic(text), imageGetter, null));
            } else {
                tv.setText(shapeArabic(text));
            }
            tv.setTypeface(typeface);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + textSizeExtra + fontSizeOffset);
            if(isRtlText(text))
            {
                if((tv.getGravity() & Gravity.LEFT) == Gravity.LEFT
                        || tv.getGravity() == Gravity.NO_GRAVITY)
                {
                    tv.setGravity(Gravity.RIGHT);
                }
                else if((tv.getGravity() & Gravity.RIGHT) == Gravity.RIGHT)
                {
                    tv.setGravity(Gravity.LEFT);
                }
            }
            if(tv.getHint() != null)
            {
                text = tv.getHint().toString();
                if(!text.equals(""))
                {
                    if (htmlTagPattern.matcher(text).find()) {
                        tv.setHint(Html.fromHtml(shapeArabic(text), imageGetter, null));
                    } else {
                        tv.setHint(shapeArabic(text));
                    }
                }
            }

        }
    }

    /**
     * Removes tags with the same pattern as htmlTagPattern, then counts ASCII letters against
     * every character above 0x80. It returns true only when the second count is strictly larger:
     * for example, four Persian letters and "OK" give 4 against 2, which is true, while a tie
     * gives false. Digits, spaces and punctuation are not counted.
     */
    private static boolean isRtlText(String text)
    {
        boolean result = false;

        text = text.replaceAll("<(\"[^\"]*\"|'[^']*'|[^'\">])*>", "");

        int englishCount = 0, rtlCount = 0;
        char curChar;

        for(int i = 0; i < text.length(); i++)
        {
            curChar = text.charAt(i);
            if((curChar >= 'A' && curChar <= 'Z') || (curChar >= 'a' && curChar <= 'z'))
            {
                englishCount++;
            }
            else if (curChar > 0x80)
            {
                rtlCount++;
            }
        }

        if(englishCount < rtlCount)
        {
            result = true;
        }

        return result;
    }

}
