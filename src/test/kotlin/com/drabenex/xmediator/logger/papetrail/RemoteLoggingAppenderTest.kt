/*
 * Checks the filter that RemoteLoggingAppender applies before passing a log to its SLF4J logger: a
 * level threshold plus a category set, matched without regard to case. A Logback ListAppender on a
 * non-additive logger captures whatever gets through. Each captured event carries the category as
 * its marker and the app key and metadata in the MDC.
 */
package com.drabenex.xmediator.logger.papetrail

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.Metadata
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.slf4j.LoggerFactory

class RemoteLoggingAppenderTest {
    @Test
    fun sendsConfiguredLevelsAndCategoriesWithMetadataToItsLogger() {
        val events = ListAppender<ILoggingEvent>().apply { context = LoggerFactory.getILoggerFactory() as LoggerContext; start() }
        // Turning off additivity keeps the events from also reaching the root logger's appenders.
        val logger = (LoggerFactory.getLogger("remote-test") as Logger).apply { isAdditive = false; addAppender(events) }
        // Dispatchers.Unconfined runs each send in the calling thread, so the events are captured
        // before the assertions run.
        fun appender(level: Level, vararg categories: String) = RemoteLoggingAppender(
            LogConfig(level, categories.map { Category(it) }.toSet(), appKey = "key-1"), logger, CoroutineScope(Dispatchers.Unconfined)
        ).apply { setMetadata(Metadata("AR", "user-1")) }

        appender(Level.WARN, "AD-LOAD").run {
            sendLog(Category("AD-LOAD"), Level.INFO, "below level")
            sendLog(Category("INIT"), Level.ERROR, "other category")
            // AD-LOAD in the config matches ad-load here, and the marker keeps the caller's
            // spelling.
            sendLog(Category("ad-load"), Level.WARN, "sent")
        }
        // A config whose category is any lets every category through at its level.
        appender(Level.DEBUG, "any").sendLog(Category("INIT"), Level.DEBUG, "any category")

        assertEquals(listOf("WARN ad-load sent", "DEBUG INIT any category"), events.list.map { "${it.level} ${it.markerList.single()} ${it.message}" })
        // The MDC holds the app key and the metadata's toString.
        assertEquals(mapOf("appkey" to "key-1", "metadata" to Metadata("AR", "user-1").toString()), events.list[0].mdcPropertyMap)
    }
}
