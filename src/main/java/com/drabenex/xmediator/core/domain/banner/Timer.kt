/*
 * Runs one delayed callback that can be paused and resumed without losing the time left. schedule
 * stores the callback and the time and, unless paused, starts a coroutine that counts down in
 * fixed steps. pause stops that coroutine but keeps both values, resume reschedules with what
 * remains, and cancel discards them.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class Timer(
    private val coroutineContext: CoroutineContext,
    private val interval: Long = 200,
    private val taskName: String,
    private val adTypeLogger: AdTypeLogger,
) {

    private var job: Job? = null
    private var savedCallback: (() -> Unit)? = null
    val remainingTime = AtomicLong(0)
    private var resumed = true

    fun schedule(time: Long, callback: () -> Unit) {
        job?.cancel()

        remainingTime.set(time)

        savedCallback = callback

        // While paused, only the time and callback are stored, and the next resume starts the
        // countdown.
        if (resumed) {
            log { "Scheduling $taskName in $time ms" }
            job = CoroutineScope(coroutineContext).launch {
                // Count down in steps of [interval] so pausing keeps the remaining time
                while (remainingTime.get() > 0) {
                    // The wait rounds up to whole intervals: 250 ms with a 200 ms interval runs
                    // two steps, about 400 ms in total.
                    delay(interval)
                    remainingTime.addAndGet(-interval)
                }

                log { "Executing $taskName" }
                callback()
                // Clears the saved callback and remaining time, so a later resume does not run the
                // callback again.
                cancel()
            }
        }
    }

    fun pause() {
        log { "$taskName is now paused" }
        resumed = false
        job?.cancel()
    }

    fun cancel() {
        savedCallback = null
        remainingTime.set(0)
        if (job?.isActive == true) {
            log { "$taskName cancelled" }
            job?.cancel()
        }
    }

    fun resume() {
        log { "$taskName is now resumed" }
        resumed = true
        if (job?.isActive != true) {
            savedCallback?.let { callback ->
                schedule(remainingTime.get(), callback)
            }
        }
    }

    private fun log(message: () -> String) {
        adTypeLogger.log(Level.INFO, message)
    }
}
