package com.cyrinex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyrinex.wikileitner.App;

import ir.pmpdevs.widget504.R;

import util.Sha1PrngGenerator;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for drawing, text cleanup, key derivation, device id and network checks; all read
 * App.instance, so App.onCreate must have run.
 */
public final class AppUtils2 {

    /**
     * Scales by the horizontal physical dpi over 160, not by the display density bucket; at xdpi
     * 320, 10dp gives 20 pixels. The fraction is truncated toward zero.
     */
    public static int dpToPixels(float dp) {
        return (int) (dp * (App.instance.getResources().getDisplayMetrics().xdpi / 160.0f));
    }

    /**
     * Draws one line of text into a new bitmap of widthHint dp by twice heightHint dp. CENTER
     * keeps the full size; LEFT crops to the drawn pixels; RIGHT draws nothing.
     */
    public static Bitmap renderText(String text, float fontSize, int textColor, Paint.Align align, float widthHint, float heightHint) {
        int width = dpToPixels(widthHint);
        // Height is doubled to leave room below the baseline, which LEFT places at fontSize * 2.
        int height = dpToPixels(heightHint) * 2;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(AppUtils.typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(dpToPixels(fontSize));
        paint.setTextAlign(align);

        if (align == Paint.Align.CENTER) {
            canvas.drawText(text, width / 2, height / 2, paint);
        } else if (align == Paint.Align.LEFT) {
            // The baseline y is fontSize * 2 in raw units, not converted to pixels like the text
            // size.
            canvas.drawText(text, 0, fontSize * 2, paint);

            // crop the bitmap to the area that holds drawn pixels
            int[] pixels = new int[height];

            // Scans columns from the right for the first one with a pixel whose int value is
            // positive. ARGB values with alpha at or above 0x80 are negative ints and do not
            // count.
            int right;
            for (right = width - 1; right >= 0; --right) {
                int y;
                bitmap.getPixels(pixels, 0, 1, right, 0, 1, height);
                for (y = 0; y < height; ++y) {
                    if (pixels[y] > 0) {
                        break;
                    }
                }
                if (y < height) {
                    break;
                }
            }
            // Makes right exclusive. If nothing was found it becomes 0, so the final width is zero
            // or less and createBitmap throws.
            right++;
            int left;
            for (left = 0; left < width; ++left) {
                int y;
                bitmap.getPixels(pixels, 0, 1, left, 0, 1, height);
                for (y = 0; y < height; ++y) {
                    if (pixels[y] > 0) {
                        break;
                    }
                }
                if (y < height) {
                    break;
                }
            }
            // Row scans only look at columns before right, which is already known.
            pixels = new int[width];
            int bottom;
            for (bottom = height - 1; bottom >= 0; --bottom) {
                int x;
                bitmap.getPixels(pixels, 0, width, 0, bottom, width, 1);
                for (x = 0; x < right; ++x) {
                    if (pixels[x] > 0) {
                        break;
                    }
                }
                if (x < right) {
                    break;
                }
            }
            // Makes bottom exclusive, as right above.
            bottom++;
            int top;
            for (top = 0; top < height; ++top) {
                int x;
                bitmap.getPixels(pixels, 0, width, 0, top, width, 1);
                for (x = 0; x < right; ++x) {
                    if (pixels[x] > 0) {
                        break;
                    }
                }
                if (x < right) {
                    break;
                }
            }

            // Needs left < right and top < bottom; an empty drawing makes this call fail.
            bitmap = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
        }

        return bitmap;
    }

    /**
     * Strips script and style blocks, collapses whitespace, turns br tags into newlines, then
     * drops all other tags. Entities other than the no-break space are left as they are.
     */
    public static String stripHtml(String html) {
        // remove javascript contents
        Pattern p = Pattern.compile("<script.*?>.*?</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Lazy matching removes each script block up to its own closing tag, not up to the last
        // one in the text.
        html = p.matcher(html).replaceAll("");

        // remove css contents
        p = Pattern.compile("<style.*?>.*?</style>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        html = p.matcher(html).replaceAll("");

        // remove adjacent line breaks
        html = html.replaceAll("\n+", " ");

        // remove adjacent tabulations
        html = html.replaceAll("\t+", " ");

        // remove adjacent &nbsp; space misusages
        html = html.replaceAll("(\u00A0 )+", "");

        // change line breaks to newlines
        html = Pattern.compile("<(br|BR)[ /]*>").matcher(html).replaceAll("\n");

        // remove all tags
        html = Pattern.compile("<[^>]*>").matcher(html).replaceAll("");

        // Real newlines are already spaces at this point, so the only newlines left come from br
        // tags.
        return html;
    }
    /**
     * Encrypts text with AES, using a key generated from the seed.
     *
     * @param seed The seed for the key
     * @param text   Text to encrypt
     * @return Encrypted text
     */
    public static String encryptAes(String seed, String text) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The AES key is the first 16 bytes of SHA1PRNG seeded with the seed bytes, as the
        // "Crypto" provider gave them. That provider is gone from Android 7, so Sha1PrngGenerator
        // makes the same bytes on every release and the same seed gives the same key.
        byte[] rawKey;
        byte[] result;

        byte[] clear = text.getBytes("utf-8");
        byte[] salt = seed.getBytes("utf-8");
        Sha1PrngGenerator sr = new Sha1PrngGenerator();

        sr.setSeed(salt);
        rawKey = new byte[16];
        sr.nextBytes(rawKey);

        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // Plain "AES" uses the provider's default mode and padding, so the output depends on that
        // default.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        result = cipher.doFinal(clear);

        return ByteCodec.encode(result);
    }

    /**
     * The UUID of the device.
     */
    protected static volatile UUID deviceUuid;

    /**
     * Returns the UUID of the device, computed once and stored in the preferences.
     * It is built from ANDROID_ID, or from the telephony device id when ANDROID_ID
     * is missing or the known broken value, and is random as a last resort.
     */
    public static UUID getDeviceUuid() {
        // Double-checked locking; it is correct only because deviceUuid is volatile. The lock is
        // the App instance, so other code that locks it shares this lock.
        if (deviceUuid == null) {
            synchronized (App.instance) {
                if (deviceUuid == null) {
                    final SharedPreferences prefs = App.instance.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    final String id = prefs.getString("device_id", null);

                    // A stored id always wins, so the value stays stable even if ANDROID_ID later
                    // changes.
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(App.instance.getContentResolver(), Settings.Secure.ANDROID_ID);

                        // Try ANDROID_ID first
                        try {
                            // The literal value is rejected as a known bad ANDROID_ID and the
                            // telephony id is used instead.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // getDeviceId needs the phone-state permission; on devices without
                                // telephony the service can be null and this line throws.
                                final String deviceId = ((TelephonyManager) App.instance.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            // Throw an Exception
                            throw new RuntimeException(e);
                        }
                        // commit writes synchronously. A random UUID is kept only through this
                        // stored copy.
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                    }
                }
            }
        }
        return deviceUuid;
    }

    /**
     * bindString does not accept null, so null is bound as SQL NULL.
     */
    public static void bindNullableString(SQLiteStatement stmt, int index, String value) {
        if (value == null)
            stmt.bindNull(index);
        else
            stmt.bindString(index, value);
    }

    public static Random random = new Random();

    // shifts each byte up to the given index down by an index-dependent offset
    public static byte[] transformBytes(int tag, byte[] btArray, int length)
    {
        // Runs up to and including length, so btArray needs at least length + 1 elements. The
        // array is changed in place and also returned.
        for (int i = 0; i <= length; i++)
        {
            // i % 92 is at most 91, so (i % 92 + tag) / 97 is 0 for small tags, and each byte then
            // drops by 376 mod 256 = 120 once cast to byte.
            btArray[i] = (byte) ((btArray[i] - ((i % 92 + tag) / 97 + 376)) % 256 + 256);
        }
        return btArray;
    }

    /**
     * Returns true when a network is active. Otherwise it shows a dialog that offers Wi-Fi
     * settings and returns false, without waiting for the user.
     */
    public static boolean checkNetworkConnection(Context context) {
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.noNetworkConnection))
                    .setMessage(context.getString(R.string.pleaseActivateNetworkConnection)).setCancelable(true)
                    .setPositiveButton(
                            context.getString(R.string.ok),
                            new WifiSettingsClickListener(context))
                    .setNegativeButton(context.getString(R.string.cancel), new CancelClickListener());
            AlertDialog alert = builder.create();
            alert.show();
            // Styling needs the content view, which exists only after show().
            AppUtils.applyFontWithSizeOffset(alert.findViewById(android.R.id.content), 5);
            return false;
        } else
            return true;
    }

    // check Network connection or not
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null active network does not prove it is connected or can reach the internet.
        return cm.getActiveNetworkInfo() != null;
    }
}
