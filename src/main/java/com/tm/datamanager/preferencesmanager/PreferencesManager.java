/*
 * Reads and writes int values in the app's private SharedPreferences file named DataManager.
 */
package com.tm.datamanager.preferencesmanager;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences("DataManager", Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        // A missing key yields -1, so callers cannot tell an absent key from a stored -1.
        return preferences.getInt(key, -1);
    }

    public void setValue(int value, String key) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getIntValue already sees the new value.
        preferences.edit().putInt(key, value).apply();
    }
}
