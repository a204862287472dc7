/*
 * Lists the built-in property keys and gives any enum a lowercase stored name; Locale.US keeps
 * that name the same whatever the device locale.
 */
package com.drabenex.android.xmediator.device_properties.domain

import java.util.Locale

/** Properties collected by the built-in providers or tracked by the SDK itself. */
enum class Key {
    SCREEN_WIDTH,
    SCREEN_HEIGHT,
    SCREEN_DENSITY,
    TOTAL_MEMORY,
    LOW_MEMORY,
    TIMEZONE,
    LANGUAGE,
    TOTAL_ANR,
    TOTAL_CRASH
}

/** The name a key is stored and reported under, e.g. "ads_ifa". */
fun Enum<*>.key(): String = name.lowercase(Locale.US)
