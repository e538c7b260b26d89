/*
 * Checks ArabicTextUtil's shaping, the Sha1PrngGenerator, the AES encryption built on it, and
 * SkuDetails JSON parsing. The shaping test sets static fields by reflection and restores
 * shapingSupported in finally, because static state outlives the test. The AES test decrypts
 * AppUtils2's output with a key taken from the same generator, which ties the two checks together.
 */
package util;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cyrinex.AppUtils2;
import com.cyrinex.ByteCodec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TextAndDataTest extends TestSupport {
	@Test
	public void persianTextIsShapedIntoPresentationForms() {
		Application app = RuntimeEnvironment.getApplication();
		ArabicTextUtil.init(app, app.getSharedPreferences("security", Context.MODE_PRIVATE));
		// Saves the probe result from init so the finally block can put it back for later tests.
		Object probe = ReflectionHelpers.getStaticField(ArabicTextUtil.class, "shapingSupported");
		try {
			// Both fields are set directly, so the result does not rest on the probe saved above.
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "presentationForms", null);
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "shapingSupported", true);
			// initial, medial, final and isolated forms, and lam + alef as one ligature
			String shaped = "\uFEB3\uFEFC\uFEE1 \uFE91\uFEEA \uFEEB\uFEE4\uFEEA";
			TextView view = new TextView(app);
			view.setText("سلام به همه");
			ArabicTextUtil.applyFont(view, 0);
			assertEquals(shaped, view.getText().toString());
			// The mask keeps only the horizontal bits, since gravity also holds vertical ones.
			assertEquals(Gravity.RIGHT, view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
			ArabicTextUtil.showToast(app, "سلام به همه");
			assertEquals(shaped, ShadowToast.getTextOfLatestToast());

			// With shaping off, showToast must pass the text through unchanged.
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "shapingSupported", false);
			ArabicTextUtil.showToast(app, "سلام");
			assertEquals("سلام", ShadowToast.getTextOfLatestToast());
		} finally {
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "shapingSupported", probe);
		}
	}

	/**
	 * Fills 50 bytes from a generator seeded with the UTF-8 bytes of seed.
	 */
	private static byte[] prng(String seed) {
		Sha1PrngGenerator generator = new Sha1PrngGenerator();
		generator.setSeed(seed.getBytes(StandardCharsets.UTF_8));
		byte[] bytes = new byte[50];
		generator.nextBytes(bytes);
		return bytes;
	}

	@Test
	public void sha1PrngRepeatsForASeedAndDiffersAcrossSeeds() {
		assertArrayEquals(prng("device-seed"), prng("device-seed"));
		assertFalse(Arrays.equals(prng("device-seed"), prng("device-seeD")));
		assertFalse(Arrays.equals(new byte[50], prng("")));
		// Drawing bytes before any setSeed call must throw.
		assertThrows(Exception.class, () -> new Sha1PrngGenerator().nextBytes(new byte[8]));
	}

	@Test
	public void aesKeyComesFromTheSeedsSha1Prng() throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		// The key is the first 16 bytes of the seed's PRNG output, that is, an AES-128 key; "AES"
		// alone takes the provider's default mode and padding.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(prng("device-seed"), 16), "AES"));
		// ByteCodec.decode turns encryptAes's string back into raw cipher bytes.
		byte[] sealed = ByteCodec.decode(AppUtils2.encryptAes("device-seed", "سلام hello"));
		assertEquals("سلام hello", new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
	}

	@Test
	public void skuDetailsParsesProductJson() throws Exception {
		String json = "{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"۵۰۰۰ تومان\"}";
		SkuDetails details = new SkuDetails("inapp", json);
		assertEquals("gold", details.productId);
		assertEquals("۵۰۰۰ تومان", details.price);
		// A title missing from the JSON becomes an empty string, not null.
		assertEquals("", details.title);
		assertEquals("SkuDetails:" + json, details.toString());
		assertThrows(JSONException.class, () -> new SkuDetails("inapp", "{bad"));
	}
}
