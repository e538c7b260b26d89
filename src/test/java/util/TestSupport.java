package util;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class TestSupport {
	/** The text as ArabicTextUtil shows it (shaped when this JVM's probe says so). */
	static String shaped(String text) {
		return ReflectionHelpers.callStaticMethod(ArabicTextUtil.class, "shapeArabic",
				ClassParameter.from(String.class, text), ClassParameter.from(int[].class, new int[0]));
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
