/*
 * Recomputes ArabicTextUtil.fontSizeOffset with init's formula whenever selectedFontSize changes;
 * other keys are ignored. Views already styled keep their current size.
 */
package util;

import android.content.SharedPreferences;

final class FontSizePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if("selectedFontSize".equals(key))
        {
            ArabicTextUtil.fontSizeOffset = (sharedPreferences.getInt("selectedFontSize", 1) - 1) * 4;
        }
    }


}
