/*
 * Turns on StrictMode's detect-all policies, with violations only logged. initialize just posts
 * the work, so the policies take effect later on the main thread.
 */
package com.drabenex.xmediator.core.domain.strictmode

import android.os.Handler
import android.os.Looper
import android.os.StrictMode

/**
 * Turns on Android StrictMode detection, logging violations: the thread policy on the main thread
 * (where disk and network access hurt) and the VM policy for the process.
 */
internal class StrictModeService(
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    fun initialize() {
        // setThreadPolicy applies only to the thread that calls it, so the work is posted to the
        // main thread whichever thread calls initialize.
        mainHandler.post {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
        }
    }
}
