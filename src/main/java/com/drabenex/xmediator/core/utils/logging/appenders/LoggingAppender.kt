/*
 * The contract for log sinks; only sendLog must be implemented.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Metadata

/**
 * Receives the SDK's logs once registered with XMediatorLogger.addLoggingAppender.
 */
interface LoggingAppender {
    fun sendLog(category: Category, level: Level, message: String)

    /**
     * Does nothing by default, so appenders that ignore device and user facts need not override
     * it.
     */
    fun setMetadata(metadata: Metadata) {}
}
