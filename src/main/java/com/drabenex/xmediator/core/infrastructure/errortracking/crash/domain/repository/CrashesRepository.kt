/*
 * Defines storage for one pending crash report: save it, read it back or get null, and delete it.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashReport

internal interface CrashesRepository {

    fun save(crashReport: CrashReport)

    fun findCrashReport(): CrashReport?

    fun deleteReport()
}
