/*
 * Forwards log lines and metadata to a remote appender that update rebuilds from a
 * LoggerRepository, holding null while logging is disabled.
 */
package com.drabenex.android.xmediator.unityproxy.logger

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import com.drabenex.xmediator.logger.papetrail.RemoteLoggingAppender

/**
 * This logging appender should listen for changes in the configuration and update remote appender instance
 */
class RemoteLoggingAppenderWrapper(
    private val repository: LoggerRepository,
) : LoggingAppender {
    private val id: String = "RemoteAppenderWrapper"
    private var remoteAppender: RemoteLoggingAppender? = null
    /**
     * Last metadata received, kept so an appender created later by update gets it too.
     */
    private var metadata: Metadata? = null

    /**
     * Logs sent before the first update, or while logging is disabled, are dropped.
     */
    override fun sendLog(category: Category, level: Level, message: String) {
        remoteAppender?.sendLog(category, level, message)
    }

    override fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
        remoteAppender?.setMetadata(metadata)
    }

    /**
     * Reads the repository on each call, so call it after the stored settings change; each enabled
     * call replaces the previous appender.
     */
    fun update() {
        remoteAppender = if (repository.isLoggingEnabled) {
            RemoteLoggingAppender.create(repository.logConfig)
                .apply {
                    metadata?.let { setMetadata(it) }
                }
        } else {
            null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteLoggingAppenderWrapper

        // Equality rests only on the constant id, so any two wrappers compare equal and share one
        // hash code.
        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
