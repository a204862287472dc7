/*
 * Builds the remote LogConfig from a private preferences file. Logging counts as enabled only when
 * both the levels and categories string sets are stored. Each read of logConfig decodes them into
 * one level and a category set, then adds the user id, app key and device country.
 */
package com.drabenex.android.xmediator.unityproxy.logger

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.logger.papetrail.LogConfig
import java.util.Locale
import java.util.UUID

class SharedPreferencesLoggerRepository(
    private val context: Context,
    private val userId: String?,
    private val appKey: String
) : LoggerRepository {

    private val sharedPreferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "com.drabenex.xmediator.unity.logging",
        Context.MODE_PRIVATE
    )

    override val isLoggingEnabled: Boolean
        get() = sharedPreferences.contains("levels") && sharedPreferences.contains("categories")

    override val logConfig: LogConfig
        get() {
            val level = readLevel()
            val categories = readCategories()
            // Without a userId, a fresh random UUID is made on every read, so the value differs
            // between reads.
            val userId = userId ?: UUID.randomUUID().toString()

            return LogConfig(
                level,
                categories,
                userId,
                appKey,
                getDeviceCountry(context.applicationContext)
            )
        }

    /**
     * Unknown strings map to ERROR; among the mapped levels the one with the smallest verbosity
     * wins, and an empty set yields ERROR.
     */
    private fun readLevel(): Level {
        val levels = sharedPreferences.getStringSet("levels", setOf())?.map { levelString ->
            when (levelString) {
                "info" -> Level.INFO
                "warn" -> Level.WARN
                "debug" -> Level.DEBUG
                "error" -> Level.ERROR
                else -> Level.ERROR
            }
        }
        return levels?.minByOrNull { it.verbosity } ?: Level.ERROR
    }

    private fun readCategories(): Set<Category> {
        // Underscores become hyphens and names are upper-cased, so "ad_load" becomes "AD-LOAD".
        val categories = sharedPreferences.getStringSet("categories", setOf())
            ?.map { category -> category.replace("_", "-") }
            ?.map { category -> category.uppercase(Locale.ENGLISH) }
            ?.map { Category(it) }
            ?.toSet()
            ?: setOf()

        // An empty stored set falls back to the single ANY category.
        return categories.ifEmpty {
            setOf(Category("ANY"))
        }
    }

    private fun getDeviceCountry(context: Context): String {
        val configuration = context.resources.configuration ?: return ""

        // Before Android N the single locale field is read, otherwise the first entry of the
        // locale list; a missing configuration, locale or country gives an empty string.
        val deviceLocale = (
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                configuration.locale
            } else {
                configuration.locales?.get(0)
            }
            ) ?: return ""

        return deviceLocale.country ?: ""
    }
}
