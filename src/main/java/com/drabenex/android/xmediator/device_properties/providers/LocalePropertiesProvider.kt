/*
 * Reports the default time zone id and the default language code, both at LOW level.
 */
package com.drabenex.android.xmediator.device_properties.providers

import android.app.Application
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertiesProvider
import java.util.Locale
import java.util.TimeZone

/** The device time zone id and language, e.g. "Europe/Madrid" and "es". */
internal object LocalePropertiesProvider : PropertiesProvider {
    override val level = InfoLevel.LOW

    /**
     * Both defaults are read when provide runs, so a later change shows up only if initialize runs
     * again.
     */
    override fun provide(application: Application): Map<Key, Any?> = mapOf(
        Key.TIMEZONE to TimeZone.getDefault().id,
        Key.LANGUAGE to Locale.getDefault().language
    )
}
