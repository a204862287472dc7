package com.drabenex.xmediator.core.utils.logging

import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender

/**
 * This allows you to add appenders that receive the xmediator library logs,
 * you just need to register it and the xmediator library will call it when it considers it appropriate.
 */
object XMediatorLogger {

    /**
     * A set, so registering an appender equal to one already held replaces that one.
     */
    private val appenders = mutableSetOf<LoggingAppender>()
    private var metadata: Metadata? = null

    fun addLoggingAppender(appender: LoggingAppender) {
        // An appender added after setMetadata still receives the stored metadata right away.
        metadata?.let(appender::setMetadata)
        appenders.remove(appender)
        appenders.add(appender)
    }

    internal fun setMetadata(metadata: Metadata) {
        this.metadata = metadata
        appenders.forEach { it.setMetadata(metadata) }
    }

    fun debug(category: Category = Category.default, message: () -> String) {
        log(category, Level.DEBUG, message)
    }

    fun info(category: Category = Category.default, message: () -> String) {
        log(category, Level.INFO, message)
    }

    fun warning(category: Category = Category.default, message: () -> String) {
        log(category, Level.WARN, message)
    }

    fun error(category: Category = Category.default, message: () -> String) {
        log(category, Level.ERROR, message)
    }

    private fun log(category: Category, level: Level, message: () -> String) {
        // The message is built once per appender, and never if no appender is registered.
        appenders.forEach { it.sendLog(category, level, message.invoke()) }
    }

    internal fun clear() {
        appenders.clear()
    }
}
