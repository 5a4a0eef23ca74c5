/*
 * Reads, writes and removes a username and password kept under two keys in one private preferences
 * file. Each call opens that file by name, so all three calls work on the same stored values.
 */
package com.torratix.ecr.cro.screenSettings.fiscalization2

import android.content.Context

/**
 * Stores the MER e-invoice provider credentials in the app's private shared preferences.
 * Missing values come back as null.
 */
object Fiscalization2Prefs {

    private const val PREFS_NAME = "Fiscalization2.SharedPreferences"
    private const val KEY_MER_USERNAME = "MER_USERNAME"
    private const val KEY_MER_PASSWORD = "MER_PASSWORD"

    fun getMerCredentials(context: Context): Pair<String?, String?> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return Pair(prefs.getString(KEY_MER_USERNAME, null), prefs.getString(KEY_MER_PASSWORD, null))
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * later getMerCredentials already returns the new pair.
     */
    fun saveMerCredentials(context: Context, username: String, password: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_MER_USERNAME, username)
            .putString(KEY_MER_PASSWORD, password)
            .apply()
    }

    /**
     * Removes only the two credential keys; a key that is already absent is not an error.
     */
    fun clearMerCredentials(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_MER_USERNAME)
            .remove(KEY_MER_PASSWORD)
            .apply()
    }
}
