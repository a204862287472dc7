/*
 * Supplies the Device data attached to outgoing requests.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.tracking.Device

interface DeviceProvider {
    suspend fun get(): Device
}
