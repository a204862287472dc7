/*
 * An Executor that hands every command to a Handler bound to the main looper.
 */
package com.drabenex.android.xmediator.unityproxy.executors

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Posts every command to the main looper, even when already on the main thread.
 */
object MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // post only queues the command, so it never runs inside execute itself.
        handler.post(command)
    }
}
