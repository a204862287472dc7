package com.drabenex.xmediator.core.infrastructure.errortracking

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendStandIn
import com.drabenex.xmediator.core.delivery.InitSettings
import com.drabenex.xmediator.core.delivery.XMediatorSdkInstance
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Initializes a fresh V1 SDK instance against the backend stand-in and records the SDK's logs. */
internal object Sdk : LoggingAppender {
    /**
     * A thread-safe list, since the SDK may log from background threads while a test reads.
     */
    val logs = CopyOnWriteArrayList<Triple<Category, Level, String>>()
    val app get() = RuntimeEnvironment.getApplication()

    override fun sendLog(category: Category, level: Level, message: String) { logs += Triple(category, level, message) }

    /**
     * Clears earlier logs and registers this object as a log appender.
     */
    fun record() = apply { logs.clear(); XMediatorLogger.addLoggingAppender(this) }
    fun logsOf(category: Category) = logs.filter { it.first == category }.map { it.third }

    /** Polls up to 10 s; without idle the main looper stands still, as in an ANR. */
    fun <T : Any> await(idle: Boolean = true, get: () -> T?): T {
        repeat(500) {
            // Runs posted main-looper work on each round, so callbacks dispatched there can
            // complete.
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** [toggles] come in the init response, [external] through XMediatorToggles.setToggles. */
    fun init(vararg toggles: String, external: String = "", verbose: Boolean = false, path: String = ""): InitResult {
        val standIn = BackendStandIn.start(
            """{"toggles":[${toggles.joinToString { "\"$it\"" }}],"networks":[],"placements":[]}"""
        )
        try {
            XMediatorToggles.setToggles(setOf("xmediator_x3m_host_disabled", external))
            HostSupplier.host = standIn.url() + path
            // Starts process lifecycle tracking through reflection, because the method is not
            // public.
            ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            var result: InitResult? = null
            // The first callback stores the init result, and await polls until it is there.
            XMediatorSdkInstance().initialize(activity, "app-key", InitSettings(verbose = verbose), { result = it }, {})
            return await { result }
        } finally {
            standIn.stop()
            // Toggles are reset even when init fails, so they do not leak into other tests.
            XMediatorToggles.setToggles(emptySet())
            XMediatorToggles.setInternalToggles(emptySet())
        }
    }
}
