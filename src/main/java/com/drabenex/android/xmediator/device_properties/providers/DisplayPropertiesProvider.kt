/*
 * Reads the application's display metrics and reports the screen width and height in pixels and
 * the density scale, all at LOW level.
 */
package com.drabenex.android.xmediator.device_properties.providers

import android.app.Application
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertiesProvider

/** Screen size in pixels and its density. */
internal object DisplayPropertiesProvider : PropertiesProvider {
    override val level = InfoLevel.LOW

    override fun provide(application: Application): Map<Key, Any?> {
        // Read from the application's resources each time provide runs. density is a scale factor
        // of 1.0 at the 160 dpi baseline, so a 320 dpi screen reports 2.0.
        val metrics = application.resources.displayMetrics
        return mapOf(
            Key.SCREEN_WIDTH to metrics.widthPixels,
            Key.SCREEN_HEIGHT to metrics.heightPixels,
            Key.SCREEN_DENSITY to metrics.density
        )
    }
}
