/*
 * Builds a single logback pipeline that sends events to Papertrail over SSL TCP syslog. A pattern
 * layout formats each event, a Syslog4j appender sends it, and an async appender wraps that
 * appender so log calls don't wait on the network. The pieces are created and started when the
 * object is first used, in dependency order, because each one needs the one before it. getLogger
 * attaches the async appender to a logger and caches that logger.
 */
package com.drabenex.xmediator.logger.papetrail

import ch.qos.logback.classic.AsyncAppender
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.spi.ILoggingEvent
import com.papertrailapp.logback.Syslog4jAppender
import org.productivity.java.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslogConfig
import org.slf4j.LoggerFactory

internal object PaperTrailLogger {
    private const val papertrailHost = "logs6.papertrailapp.com"
    private const val papertrailPort = 47717
    /**
     * The appkey and metadata MDC keys are filled in by RemoteLoggingAppender just before each log
     * call.
     */
    private const val logPattern = "Android %mdc{appkey} %mdc{metadata} %-5level %marker %logger{35} %m%n"

    private val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val ssltcpNetSyslogConfig: SSLTCPNetSyslogConfig = SSLTCPNetSyslogConfig().apply {
        host = papertrailHost
        port = papertrailPort
        isSendLocalName = false
        maxMessageLength = 2048
    }

    private val patternLayout = PatternLayout().apply {
        context = loggerContext
        pattern = logPattern
        start()
    }

    private val syslog4jAppender = Syslog4jAppender<ILoggingEvent>().apply {
        context = loggerContext
        syslogConfig = ssltcpNetSyslogConfig
        layout = patternLayout
        start()
    }

    private val asyncAppender = AsyncAppender().apply {
        context = loggerContext
        addAppender(syslog4jAppender)
        start()
    }

    private var logger: Logger? = null

    /**
     * After the first call, the cached logger is returned whatever tag is passed, so the appender
     * is attached only once.
     */
    fun getLogger(tag: String): Logger {
        // Check if the logger has already been initialized and return it if so.
        logger?.let { return it }
        return loggerContext.getLogger(tag).apply {
            addAppender(asyncAppender)
        }.also {
            logger = it
        }
    }
}
