/*
 * Assembles the Device sent with requests from the xifa provider, Build fields and, when enabled,
 * DeviceProperties.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import android.os.Build
import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * Read at each call, so a request carries the properties collected so far (e.g. the advertising
 * id once retrieved). They are left out while device properties tracking is disabled.
 */
internal class DeviceProviderDefault(private val xIfaProvider: XIfaProvider) : DeviceProvider {

    /**
     * The toggle is checked on every call, so switching it takes effect on the next request; the
     * first call may also suspend while the xifa is created and written to DataStore.
     */
    override suspend fun get(): Device = Device(
        xifa = xIfaProvider.provide(),
        osVersion = Build.VERSION.RELEASE,
        model = Build.MODEL,
        properties = if (XMediatorToggles.devicePropertiesEnabled) DeviceProperties.getProperties() else emptyMap(),
    )
}
