/*
 * Bridges Unity calls to the XMediator core SDK through a singleton of static methods. initialize
 * builds a remote logging wrapper and keeps it in shared state. It then registers the wrapper with
 * the core logger on the main executor, refreshes it and starts the SDK there. User property and
 * consent updates are also converted and passed on through the main executor. SDK results come
 * back to the Unity callbacks on the background executor.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toMediationResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.android.xmediator.unityproxy.logger.RemoteLoggingAppenderWrapper
import com.drabenex.android.xmediator.unityproxy.logger.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.delivery.XMediatorSdk
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.Executor
import kotlin.jvm.JvmStatic

object XMediatorSdkProxy {

    /**
     * Written by initialize before its main-thread work is queued; while it is null, setupLogger
     * does nothing.
     */
    private var remoteLoggerWrapper: RemoteLoggingAppenderWrapper? = null
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private val mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback,
        mediationCallback: UnityMediationCallback
    ) {
        // Built on the caller's thread from the application context, the app key and the user id
        // in the init settings, which may be null.
        val loggerWrapper = buildLoggerWrapper(activity, initSettingsDto, appKey)
        remoteLoggerWrapper = loggerWrapper
        // Both steps share one main-thread block, so the appender is registered before the SDK
        // initializes.
        runOnUiThread {
            XMediatorLogger.addLoggingAppender(loggerWrapper)
            setupLogger()

            XMediatorSdk.initialize(
                activity,
                appKey,
                initSettingsDto.toInitSettings(),
                initCallback.initCallback(),
                mediationCallback.mediationCallback()
            )
        }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) {
        runOnUiThread {
            XMediatorSdk.setUserProperties(userProperties.toUserProperties())
        }
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) {
        runOnUiThread {
            XMediatorSdk.setConsentInformation(consentInformation.toConsentInformation())
        }
    }

    /**
     * Each init result is handed to Unity on the background executor, after the logger wrapper is
     * refreshed again.
     */
    private fun UnityInitCallback.initCallback(): (InitResult) -> Unit = {
        runOnBackgroundThread {
            setupLogger()
            onInitCompleted(it.toInitResultDto())
        }
    }

    /**
     * Mediation results skip the logger refresh and only switch to the background executor.
     */
    private fun UnityMediationCallback.mediationCallback(): (MediationResult) -> Unit = {
        runOnBackgroundThread {
            onMediationInitCompleted(it.toMediationResultDto())
        }
    }

    internal fun setupLogger() {
        remoteLoggerWrapper?.update()
    }

    /**
     * Both helpers only queue the block, so they return before it runs.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    internal fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    private fun buildLoggerWrapper(
        activity: Activity,
        initSettingsDto: InitSettingsDto,
        appKey: String
    ): RemoteLoggingAppenderWrapper {
        // Only the application context, not the activity, is passed to the repository.
        val context = activity.applicationContext
        return SharedPreferencesLoggerRepository(
            context,
            initSettingsDto.userPropertiesDto?.userId,
            appKey
        ).let {
            RemoteLoggingAppenderWrapper(it)
        }
    }
}
