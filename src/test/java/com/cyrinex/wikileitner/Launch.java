package com.cyrinex.wikileitner;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.fensara.dev.widget.Leitner_WidgetProvider;
import com.fensara.dev.widget.Leitner_WidgetProvider1;
import com.fensara.dev.widget.ViewMode;

import ir.pmpdevs.widget504.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=Launch`. Creates the app through its manifest, starts the
 * launcher's splash screen, lets its delay pass so that the settings open, places one of each
 * widget, draws the settings screen and both widgets to target/*.png and prints what the widgets
 * show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		Host.prepare();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		draw(splash.getWindow().getDecorView(), 360, 640, "target/splash.png");
		// Waits for the splash screen's delay to start the next activity.
		Host.idleUntil(() -> shadowOf(App.instance).peekNextStartedActivity() != null);
		Intent next = shadowOf(App.instance).getNextStartedActivity();
		System.out.println("Splash opened: " + next.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();

		int widget = Host.placeWidget(Leitner_WidgetProvider.class);
		int widget1 = Host.placeWidget(Leitner_WidgetProvider1.class);
		// The widgets open the database on their own, and the statistics are read only after it is
		// open.
		Host.idleUntil(() -> App.database != null);
		settings.refreshStatistics();
		draw(settings.getWindow().getDecorView(), 360, 1600, "target/settings.png");
		for (int id : new int[] { widget, widget1 }) {
			// viewMode is used as an index into ViewMode.values(), and 0 is used when it is unset.
			String mode = ViewMode.values()[App.preferences.getInt("viewMode", 0)].name();
			System.out.println("Widget " + id + " (" + (id == widget ? "Leitner_WidgetProvider" : "Leitner_WidgetProvider1") + "): word '"
					+ Host.widgetText(id, R.id.front_word) + "', card " + Host.widgetText(id, R.id.card_no)
					+ " of " + Host.widgetText(id, R.id.lesson_no) + ", mode " + mode);
			draw(shadowOf(AppWidgetManager.getInstance(App.instance)).getViewFor(id), 320, 240, "target/widget" + id + ".png");
		}
	}

	/** Lays the view out at the given size in dp and writes what it draws as a PNG file. */
	static void draw(View view, int widthDp, int heightDp, String file) throws Exception {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		// Converts dp to pixels: at density 2.0, 360 by 640 dp gives 720 by 1280 px. The cast
		// truncates any fraction.
		int width = (int) (widthDp * metrics.density), height = (int) (heightDp * metrics.density);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn: " + file);
	}
}
