/*
 * Wraps the app's private SharedPreferences file, storing and reading one flag that records
 * whether the first help has been seen.
 */
package com.tellaza.lassu.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaza.lassu.LassuApplication;

public class SharedPreferencesManager {

    public static SharedPreferences getSharedPreferences() {
        return LassuApplication.getApplication()
                .getSharedPreferences("com.example.lassu.shared_preferences", Context.MODE_PRIVATE);
    }

    public static void setHasSeenFirstHelp(boolean hasSeenFirstHelp) {
        // apply() updates memory at once and writes to disk asynchronously; the getter returns
        // false until the flag is set.
        getSharedPreferences().edit().putBoolean("com.example.lassu.has_seen_first_help", hasSeenFirstHelp)
                .apply();
    }

    public static boolean getHasSeenFirstHelp() {
        return getSharedPreferences().getBoolean("com.example.lassu.has_seen_first_help", false);
    }
}
