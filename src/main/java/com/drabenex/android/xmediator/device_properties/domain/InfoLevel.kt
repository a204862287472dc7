package com.drabenex.android.xmediator.device_properties.domain

/**
 * How detailed a device property is; properties are reported grouped by it. UNSET is for
 * properties with no level of their own (counters, for example).
 */
enum class InfoLevel { UNSET, LOW, MEDIUM, HIGH }
