/*
 * Asks ActivityManager for memory info and reports total memory and the low-memory flag at MEDIUM
 * level, so both appear under "medium".
 */
package com.drabenex.android.xmediator.device_properties.providers

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertiesProvider

/** Total memory in bytes and whether the system considers memory low. */
internal object MemoryPropertiesProvider : PropertiesProvider {
    override val level = InfoLevel.MEDIUM

    override fun provide(application: Application): Map<Key, Any?> {
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills the object it is given, so also passes in the fresh MemoryInfo and
        // keeps it for reading. totalMem is a Long in bytes and lowMemory a Boolean.
        val memoryInfo = ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }
        return mapOf(
            Key.TOTAL_MEMORY to memoryInfo.totalMem,
            Key.LOW_MEMORY to memoryInfo.lowMemory
        )
    }
}
