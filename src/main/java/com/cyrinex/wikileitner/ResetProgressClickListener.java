/*
 * Resets learning progress. It clears the level columns in the Entities table, removes the stored
 * card positions and daily new-word counters from preferences, confirms with a toast, marks a
 * widget reset pending, and refreshes the activity's statistics.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.cyrinex.AppUtils;

final class ResetProgressClickListener implements
		DialogInterface.OnClickListener {

	final SettingsActivity activity;

	ResetProgressClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only rows that currently have a level are updated; rows that are already NULL are left
		// untouched.
		App.database
				.execSQL("update Entities set LevelEntranceDate = null, CurrentLevel = null "
						+ "where CurrentLevel is not null");
		SharedPreferences.Editor editor = App.preferences.edit();
		editor.remove("normalModeCardNo");
		editor.remove("leitnerModeCardNo");
		editor.remove("todayNewWordsCount");
		editor.remove("lastNewWordLearningDate");
		// commit writes synchronously, so the preferences are cleared before the toast and the
		// statistics refresh.
		editor.commit();
		AppUtils.showToastWithSizeOffset(
				activity,
				"برنامه یادگیری با موفقیت به حالت اولیه بازنشانی شد",
				5);
		activity.widgetResetPending = true;
		activity.refreshStatistics();
		dialog.dismiss();
	}
}
