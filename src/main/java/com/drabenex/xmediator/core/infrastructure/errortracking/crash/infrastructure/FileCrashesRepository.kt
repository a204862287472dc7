/*
 * Keeps at most one crash report, stored as JSON in a fixed file under the app cache directory,
 * and each save overwrites the last. Every operation swallows exceptions, so a failed write or
 * delete is silent and a failed read returns null. All three methods find the file through
 * getCrashReportFile, which creates the directory when it is needed.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import android.content.Context
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashReport
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.CrashesRepository
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

internal class FileCrashesRepository(
    private val context: Context
) : CrashesRepository {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Runs synchronously on the calling thread, which under CrashHandler is the crashing thread,
     * before the prior handler runs.
     */
    override fun save(crashReport: CrashReport) {
        try {
            crashReport.toJSONObject().let { jsonObject ->
                FileWriter(getCrashReportFile()).use { writer ->
                    writer.write(jsonObject.toString())
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun findCrashReport(): CrashReport? =
        try {
            getCrashReportFile().let { file ->
                if (file.exists()) {
                    // Corrupt or partial JSON, or a missing date field, throws here and ends up as
                    // null.
                    FileReader(file).use { reader ->
                        JSONObject(reader.readText()).toCrashReport()
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }

    override fun deleteReport() {
        try {
            getCrashReportFile().delete()
        } catch (e: Exception) {
        }
    }

    private fun getCrashReportFile(): File {
        val directory = File(context.applicationContext.cacheDir, "xmediator-crashes")
        if (!directory.exists()) {
            // The result of mkdir is ignored; if the directory cannot be created, the later file
            // access throws and the caller swallows it.
            directory.mkdir()
        }
        return File(directory, "crash.json")
    }
}
