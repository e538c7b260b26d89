/*
 * Recomputes AppUtils.textSizeOffset as (id - 1) * 4 whenever the selectedFontSize preference
 * changes.
 */
package com.cyrinex;

import android.content.SharedPreferences;

final class FontSizePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if ("selectedFontSize".equals(key)) {
			int id = preferences.getInt("selectedFontSize", 1);
			AppUtils.textSizeOffset = (id - 1) * 4;
		}
	}
}
