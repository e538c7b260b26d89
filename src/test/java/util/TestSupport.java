/*
 * Base for these util tests: runs them under Robolectric with native graphics, starts the loopback
 * server before every test, and offers helpers to build shaped expected text, wait on background
 * work and read a URL.
 */
package util;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import server.LoopbackServer;

// native graphics: ArabicTextUtil's shaping probe needs real bitmaps
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TestSupport {
	/**
	 * start() returns at once if the server is already running, so calling it before every test is
	 * cheap and brings it back after a test that stopped it.
	 */
	@Before
	public void startServer() {
		LoopbackServer.start();
	}

	/**
	 * Calls the private shapeArabic with an empty int array by reflection, so expected strings
	 * match what the app shows.
	 */
	static String shaped(String text) {
		return ReflectionHelpers.callStaticMethod(ArabicTextUtil.class, "shapeArabic",
				ClassParameter.from(String.class, text), ClassParameter.from(int[].class, new int[0]));
	}

	/**
	 * Host.idleUntil returning false fails the test with "timed out".
	 */
	static void idleUntil(BooleanSupplier done) {
		assertTrue("timed out", com.cyrinex.wikileitner.Host.idleUntil(done));
	}

	/**
	 * Reads the whole response body as UTF-8; try-with-resources closes the stream even when
	 * reading fails.
	 */
	static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
