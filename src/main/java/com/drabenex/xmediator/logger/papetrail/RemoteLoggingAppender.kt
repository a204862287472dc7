/*
 * Filters log calls against a LogConfig and forwards the ones that pass to the Papertrail logger
 * on a background coroutine. A call is dropped if 24 hours have passed since construction, if its
 * level is below the configured one, or if its category isn't allowed and "ANY" isn't configured.
 * Before logging, it writes the app key and the latest metadata into the slf4j MDC, which the
 * layout reads.
 */
package com.drabenex.xmediator.logger.papetrail

import ch.qos.logback.classic.Logger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.MDC
import org.slf4j.MarkerFactory

class RemoteLoggingAppender(
    private val logConfig: LogConfig,
    private val remoteLogger: Logger = PaperTrailLogger.getLogger(TAG),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : LoggingAppender {

    private val id = "RemoteAppender"
    private val remoteConfigExpireTime = System.currentTimeMillis() + REMOTE_CONFIG_TIMEOUT
    private var metadata: Metadata? = null

    companion object {
        private const val TAG = "XMed"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
         */
        private const val REMOTE_CONFIG_TIMEOUT = 24 * 60 * 60 * 1000L
        fun create(logConfig: LogConfig) = RemoteLoggingAppender(logConfig)
    }

    override fun sendLog(category: Category, level: Level, message: String) {
        coroutineScope.launch {
            if (System.currentTimeMillis() > remoteConfigExpireTime)
                return@launch

            if (level.verbosity < logConfig.level.verbosity)
                return@launch

            if (!logConfig.allowsAnyCategory && !logConfig.allows(category))
                return@launch

            // MDC is per thread, so the values are set inside the coroutine, on the same thread
            // that makes the log call.
            MDC.put("appkey", logConfig.appKey)
            updateLoggerMetadata()
            when (level) {
                Level.DEBUG -> remoteLogger.debug(MarkerFactory.getMarker(category.value), message)
                Level.INFO -> remoteLogger.info(MarkerFactory.getMarker(category.value), message)
                Level.WARN -> remoteLogger.warn(MarkerFactory.getMarker(category.value), message)
                Level.ERROR -> remoteLogger.error(MarkerFactory.getMarker(category.value), message)
                else -> Unit
            }
        }
    }

    override fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
        // This puts the value on the caller's thread only; sendLog reapplies the stored metadata
        // on its own thread.
        updateLoggerMetadata()
    }

    private fun updateLoggerMetadata() {
        metadata?.let { MDC.put("metadata", it.toString()) }
    }

    /**
     * Equality and hash use only the constant id, so all instances compare equal, and a set holds
     * at most one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteLoggingAppender

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
