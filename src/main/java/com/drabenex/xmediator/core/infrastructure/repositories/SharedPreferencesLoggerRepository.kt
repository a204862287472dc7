/*
 * Stores remote logging levels and categories from init toggles in a private SharedPreferences
 * file, and removes them on clear. save filters the toggles by two prefixes, strips the prefix and
 * writes each resulting set under its own key in one edit.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import android.content.Context
import android.content.SharedPreferences

/**
 * Writes the remote logging settings where the Unity bridge's SharedPreferencesLoggerRepository
 * reads them: toggle "xmediator_x3m_remote_logging_level_debug" is stored as level "debug", and
 * "xmediator_x3m_remote_logging_category_ad_load" as category "ad_load".
 */
internal class SharedPreferencesLoggerRepository(context: Context) : LoggerRepository {

    /**
     * The application context avoids holding an Activity, and the file name and keys below must
     * match what the reader expects.
     */
    private val sharedPreferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "com.drabenex.xmediator.unity.logging",
        Context.MODE_PRIVATE
    )

    /**
     * Both keys are always written, even as empty sets: their presence is what turns remote
     * logging on for the reader, which then uses level ERROR and every category.
     */
    override fun save(toggles: Set<String>) {
        // Each save replaces both sets rather than merging, and apply updates memory at once while
        // writing to disk in the background.
        sharedPreferences.edit()
            .putStringSet(LEVELS, toggles.valuesWithPrefix(LEVEL_PREFIX))
            .putStringSet(CATEGORIES, toggles.valuesWithPrefix(CATEGORY_PREFIX))
            .apply()
    }

    override fun clear() {
        sharedPreferences.edit()
            .remove(LEVELS)
            .remove(CATEGORIES)
            .apply()
    }

    /**
     * A toggle matching neither prefix is dropped, so {"xmediator_x3m_remote_logging_level_info",
     * "other_flag"} gives levels {"info"} and an empty category set.
     */
    private fun Set<String>.valuesWithPrefix(prefix: String): Set<String> =
        filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()

    private companion object {
        const val LEVELS = "levels"
        const val CATEGORIES = "categories"
        const val LEVEL_PREFIX = "xmediator_x3m_remote_logging_level_"
        const val CATEGORY_PREFIX = "xmediator_x3m_remote_logging_category_"
    }
}
