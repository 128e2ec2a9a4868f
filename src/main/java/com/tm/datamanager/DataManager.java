/*
 * Holds one process-wide PreferencesManager. init must run before getPreferencesManagerInstance,
 * which returns null until then, and each later init call replaces the instance.
 */
package com.tm.datamanager;

import android.content.Context;

import com.tm.datamanager.preferencesmanager.PreferencesManager;

public class DataManager {

    private static PreferencesManager preferencesManager;

    public static void init(Context context) {
        preferencesManager = new PreferencesManager(context);
    }

    public static PreferencesManager getPreferencesManagerInstance() {
        return preferencesManager;
    }
}
