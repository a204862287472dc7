/*
 * Reports a crash stored by an earlier run: if the repository holds a report, it is logged as an
 * error under the CRASH category and then deleted.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.crash
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.CrashesRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class SendCrash(private val repository: CrashesRepository) {
    fun execute() {
        repository.findCrashReport()?.let { report ->
            XMediatorLogger.error(Category.crash) { report.toString() }
        // Deletion happens only after logging, and only when a report was found.
        repository.deleteReport()
        }
    }
}
