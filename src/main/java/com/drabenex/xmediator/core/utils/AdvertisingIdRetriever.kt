/*
 * Resolves the advertising id on the IO dispatcher. Play services are asked first through
 * reflection. Only when that gives null are the secure settings read.
 */
package com.drabenex.xmediator.core.utils

import android.app.Application
import android.provider.Settings
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device advertising id: from Google Play services when they are in the app (looked up
 * by reflection, as they are optional), else from the system settings (as on Fire OS).
 * Null when the user limits ad tracking or no id is available.
 */
internal class AdvertisingIdRetriever {

    suspend fun retrieveAdvertisingId(application: Application): String? = withContext(Dispatchers.IO) {
        // Any null from Play services leads to the settings lookup, including the null returned
        // for limited tracking.
        fromPlayServices(application) ?: fromSettings(application)
    }

    private fun fromPlayServices(application: Application): String? = try {
        // Blocking call; it must not run on the main thread.
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", android.content.Context::class.java)
            .invoke(null, application)
        val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
        if (limited) null else info.javaClass.getMethod("getId").invoke(info) as String?
    } catch (e: ClassNotFoundException) {
        // Play services are not in the app, so nothing is logged and the settings fallback runs.
        null
    } catch (e: Exception) {
        // Any other reflection or client failure is logged at debug and also yields null, so the
        // fallback runs.
        XMediatorLogger.debug { "Advertising id not available from Play services: ${e.message}" }
        null
    }

    private fun fromSettings(application: Application): String? {
        val resolver = application.contentResolver
        // A missing limit_ad_tracking setting reads as the default 0, meaning not limited.
        val limited = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0
        // getString gives null when the setting does not exist, so the whole lookup can end as
        // null.
        return if (limited) null else Settings.Secure.getString(resolver, "advertising_id")
    }
}
