/*
 * Turns a throwable into a CrashReport stamped with the current time and stores it. CrashHandler
 * calls it while handling an uncaught exception.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashReport
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.CrashesRepository

internal class SaveCrash(
    private val repository: CrashesRepository
) {
    internal fun execute(throwable: Throwable) {
        repository.save(CrashReport.from(throwable))
    }
}
