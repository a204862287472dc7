/*
 * The contract DeviceProperties.initialize runs: provide returns keyed values, and a null value
 * removes that key.
 */
package com.drabenex.android.xmediator.device_properties.domain

import android.app.Application

/** Collects a group of device properties, all reported at the provider's level. */
interface PropertiesProvider {
    val level: InfoLevel

    fun provide(application: Application): Map<Key, Any?>
}
