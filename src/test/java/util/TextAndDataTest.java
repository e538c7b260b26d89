package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextAndDataTest {
	@Test
	public void persianTextIsShapedIntoPresentationForms() {
		final Application app = RuntimeEnvironment.getApplication();
		ArabicTextUtil.init(app, app.getSharedPreferences("security", Context.MODE_PRIVATE));
		final Object probe = ReflectionHelpers.getStaticField(ArabicTextUtil.class, "shapingSupported");
		try {
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "presentationForms", null);
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "shapingSupported", true);
			// initial, medial and final forms, and lam + alef as one ligature
			final String shaped = "\uFEB3\uFEFC\uFEE1 \uFE91\uFEEA \uFEEB\uFEE4\uFEEA";
			final TextView view = new TextView(app);
			view.setText("سلام به همه");
			ArabicTextUtil.applyFont(view, 0);
			assertEquals(shaped, view.getText().toString());
			assertEquals(Gravity.RIGHT, view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
			ArabicTextUtil.showToast(app, "سلام به همه");
			assertEquals(shaped, ShadowToast.getTextOfLatestToast());

			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "shapingSupported", false);
			ArabicTextUtil.showToast(app, "سلام");
			assertEquals("سلام", ShadowToast.getTextOfLatestToast());
		} finally {
			ReflectionHelpers.setStaticField(ArabicTextUtil.class, "shapingSupported", probe);
		}
	}

	private static byte[] prng(String seed, int length) {
		final Sha1PrngGenerator generator = new Sha1PrngGenerator();
		generator.setSeed(seed.getBytes(StandardCharsets.UTF_8));
		final byte[] bytes = new byte[length];
		generator.nextBytes(bytes);
		return bytes;
	}

	@Test
	public void sha1PrngRepeatsForASeedAndDiffersAcrossSeeds() {
		assertArrayEquals(prng("device-seed", 50), prng("device-seed", 50));
		assertFalse(Arrays.equals(prng("device-seed", 50), prng("device-seeD", 50)));
		assertFalse(Arrays.equals(new byte[50], prng("", 50)));
		assertThrows(Exception.class, () -> new Sha1PrngGenerator().nextBytes(new byte[8]));
	}

	@Test
	public void skuDetailsParsesProductJson() throws Exception {
		final String json = "{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"۵۰۰۰ تومان\",\"title\":\"نسخه طلایی\"}";
		final SkuDetails details = new SkuDetails("inapp", json);
		assertEquals("gold", details.productId);
		assertEquals("۵۰۰۰ تومان", details.price);
		assertEquals("", details.description);
		assertEquals("SkuDetails:" + json, details.toString());
		assertThrows(JSONException.class, () -> new SkuDetails("inapp", "{bad"));
	}
}
