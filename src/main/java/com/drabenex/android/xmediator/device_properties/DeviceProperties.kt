/*
 * Keeps a process-wide map of device properties, each value stored with the InfoLevel it was
 * reported at. initialize runs the given providers and stores their keys under their lowercase
 * names. addCustomProperty writes single values, and both paths go through put, so a later write
 * replaces both value and level. getProperties builds a fresh nested map grouped by level name on
 * every call.
 */
package com.drabenex.android.xmediator.device_properties

import android.app.Application
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.PropertiesProvider
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.android.xmediator.device_properties.providers.DisplayPropertiesProvider
import com.drabenex.android.xmediator.device_properties.providers.LocalePropertiesProvider
import com.drabenex.android.xmediator.device_properties.providers.MemoryPropertiesProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Device properties from the providers and from the SDK (advertising id, ANR count), each kept
 * with its InfoLevel. A later value for the same key replaces the earlier one.
 */
object DeviceProperties {
    private class Property(val value: Any, val level: InfoLevel)

    /**
     * ConcurrentHashMap accepts no null values, so put turns a null into a removal instead of
     * storing it.
     */
    private val properties = ConcurrentHashMap<String, Property>()

    /**
     * The built-in providers; initialize uses only the list it is given.
     */
    val allProviders: List<PropertiesProvider> =
        listOf(DisplayPropertiesProvider, LocalePropertiesProvider, MemoryPropertiesProvider)

    /**
     * Collects each provider's properties once, at the provider's level.
     */
    fun initialize(application: Application, providers: List<PropertiesProvider>) {
        /**
         * Providers run in list order, so when two report the same key, the later one's value and
         * level win.
         */
        providers.forEach { provider ->
            provider.provide(application).forEach { (key, value) -> put(key.key(), value, provider.level) }
        }
    }

    /**
     * A null value removes the property, e.g. when no advertising id is available.
     */
    fun addCustomProperty(property: Pair<String, Any?>, level: InfoLevel) {
        put(property.first, property.second, level)
    }

    /**
     * The current properties grouped by level name, e.g. {"low": {"ads_ifa": "..."}, "unset": {"total_anr": 2}}.
     */
    fun getProperties(): Map<String, Map<String, Any>> =
        properties.entries
            .groupBy({ it.value.level.key() }, { it.key to it.value.value })
            .mapValues { (_, entries) -> entries.toMap() }

    private fun put(key: String, value: Any?, level: InfoLevel) {
        if (value == null) properties.remove(key) else properties[key] = Property(value, level)
    }
}
