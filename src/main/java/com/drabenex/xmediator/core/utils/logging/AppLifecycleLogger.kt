/*
 * After start registers it, each activity lifecycle callback is logged at debug. A count of
 * started activities marks foreground and background moves at info: it rises on each start and
 * falls on each stop, so 0 to 1 is foreground and 1 to 0 is background.
 */
package com.drabenex.xmediator.core.utils.logging

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Logs the app's activity lifecycle and its moves between foreground and background, once started.
 */
internal class AppLifecycleLogger : Application.ActivityLifecycleCallbacks {
    private val category = Category("APP-LIFECYCLE")
    /**
     * Prevents a second registration, which would log every event twice and double the count.
     */
    private val started = AtomicBoolean(false)
    private var startedActivities = 0

    /**
     * Registers on the application; further calls do nothing.
     */
    fun start(application: Application) {
        if (started.compareAndSet(false, true)) application.registerActivityLifecycleCallbacks(this)
    }

    private fun log(activity: Activity, event: String) {
        XMediatorLogger.debug(category) { "${activity.javaClass.simpleName} $event" }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = log(activity, "created")

    override fun onActivityStarted(activity: Activity) {
        log(activity, "started")
        // Post-increment: only the start that finds the count at 0 reports foreground, so a second
        // activity starting over the first stays silent.
        if (startedActivities++ == 0) XMediatorLogger.info(category) { "App moved to foreground" }
    }

    override fun onActivityResumed(activity: Activity) = log(activity, "resumed")

    override fun onActivityPaused(activity: Activity) = log(activity, "paused")

    override fun onActivityStopped(activity: Activity) {
        log(activity, "stopped")
        // The > 0 check stops the count going negative when a stop arrives for an activity started
        // before registration.
        if (startedActivities > 0 && --startedActivities == 0) XMediatorLogger.info(category) { "App moved to background" }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = log(activity, "saved its state")

    override fun onActivityDestroyed(activity: Activity) = log(activity, "destroyed")
}
