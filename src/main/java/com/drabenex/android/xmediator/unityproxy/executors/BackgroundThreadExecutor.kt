package com.drabenex.android.xmediator.unityproxy.executors

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs commands one at a time, in order, on a single daemon thread.
 */
object BackgroundThreadExecutor : Executor by Executors.newSingleThreadExecutor({ runnable ->
    Thread(runnable, "XMediatorUnityProxy").apply { isDaemon = true }
})
