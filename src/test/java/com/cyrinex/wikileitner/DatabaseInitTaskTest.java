/*
 * Tests DatabaseInitTask on the bundled word database. open() runs the task and waits until its
 * finish callback sets a flag. query() reads the first row of any two-column select as one
 * comma-joined string. versionFile holds the version number the task wrote, and a lower number
 * written there makes the next run take the upgrade path.
 */
package com.cyrinex.wikileitner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cyrinex.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The bundled word database: first run, a version upgrade that keeps the levels, no free space. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatabaseInitTaskTest {
	/**
	 * The version record in the databases folder.
	 */
	File versionFile;

	@Before
	public void setUp() {
		Host.prepare();
		versionFile = new File(App.getDatabasesDirPath(), "databaseVersion.txt");
	}

	static void open() {
		// A one-element array, so the lambda can set the flag.
		boolean[] finished = { false };
		new DatabaseInitTask(App.instance, () -> finished[0] = true, false).execute();
		assertTrue(Host.idleUntil(() -> finished[0]));
	}

	/**
	 * Expects at least one row. SQL nulls come out as "null", as in "null,null".
	 */
	static String query(String sql) {
		Cursor cursor = App.database.rawQuery(sql, null);
		cursor.moveToFirst();
		String value = cursor.getString(0) + "," + cursor.getString(1);
		cursor.close();
		return value;
	}

	@Test
	public void firstRunCopiesTheBundledDatabase() throws Exception {
		open();
		assertEquals("14,abandon", query("select count(*), min(Title) from Entities"));
		// The bundled copy carries no levels or entrance dates.
		assertEquals("null,null", query("select max(CurrentLevel), max(LevelEntranceDate) from Entities"));
		assertEquals("1", Files.readString(versionFile.toPath()));
		assertTrue((App.database.getAttachedDbs().get(0).second).startsWith(App.getDatabasesDirPath()));
	}

	@Test
	public void upgradeBacksUpAndRestoresTheLearnersLevels() throws Exception {
		open();
		App.database.execSQL("update Entities set CurrentLevel = 3, LevelEntranceDate = '2026-11-30 08:00:00' where _id = 4");
		App.database.close();
		App.database = null;
		// A version below the bundled 1 makes the next open back up the levels and restore them.
		Files.writeString(versionFile.toPath(), "0");

		open();
		assertEquals("3,2026-11-30 08:00:00", query("select CurrentLevel, LevelEntranceDate from Entities where _id = 4"));
		// count(CurrentLevel) counts only non-null levels, so just the restored row has one. The
		// null column only pads the select to two columns for query().
		assertEquals("1,null", query("select count(CurrentLevel), null from Entities"));
		// The upgrade backup holds one line per levelled row: id, level, date.
		assertEquals("4,3,2026-11-30 08:00:00\n", Files.readString(new File(App.getFilesDirPath(), "upgrade").toPath()));
		assertEquals("1", Files.readString(versionFile.toPath()));
		assertFalse(App.database.isReadOnly());
	}

	@Test
	public void noFreeSpaceLeavesTheDatabaseClosedWithAMessage() {
		// Registers 100 blocks with none free or available.
		ShadowStatFs.registerStats(App.getDatabasesDirPath(), 100, 0, 0);
		// No callback is passed, because this run never finishes. The test waits for the toast
		// instead.
		new DatabaseInitTask(App.instance, null, false).execute();
		assertTrue(Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(AppUtils.reshapeArabic("فضای کافی بر روی کارت حافظه موجود نیست!"), ShadowToast.getTextOfLatestToast());
		assertNull(App.database);
	}
}
