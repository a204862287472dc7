/*
 * Supplies whether remote logging is on and the configuration to build it.
 */
package com.drabenex.android.xmediator.unityproxy.logger

import com.drabenex.xmediator.logger.papetrail.LogConfig

interface LoggerRepository {

    val isLoggingEnabled: Boolean

    val logConfig: LogConfig
}
