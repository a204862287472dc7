/*
 * Runs the SDK's one-time startup from an Activity and refuses a second init with a different app
 * key while one is stored. initialize picks one of three paths: replay or wait for an earlier
 * result, rerun only network initialization after a failed attempt, or do the first full setup
 * (logging, DI graph, HTTP client) and then start background work on Dispatchers.IO. That
 * background work sets logger metadata, stores the advertising id, starts strict mode detection
 * when toggled on, and then initializes the mediation networks. InitializationState is the shared
 * state: atomic flags pick the path, and synchronized methods store results and hand out the
 * callbacks that waited for them.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.delivery.InitSettings
import com.drabenex.xmediator.core.di.DIComponentV2
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.strictmode.StrictModeService
import com.drabenex.xmediator.core.infrastructure.api.interceptors.ResponseErrorLoggerInterceptor
import com.drabenex.xmediator.core.utils.AdvertisingIdRetriever
import com.drabenex.xmediator.core.utils.OkHttpClientSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

/**
 * The replay and retry logic covers only calls made on the same instance, since each instance owns
 * its own InitializationState.
 */
internal class Initializer {

    private val initializationState = InitializationState()

    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // Checked before updateAppKey, so a null stored key lets any key through. Null means this
        // is the first call or the last attempt failed. Example: a call with "A" stores A, then a
        // call with "B" gets ReInit.
        if (initializationState.initializedWithDifferentKey(appKey)) {
            XMediatorLogger.warning(Category.init) {
                "XMediator is already being initialized with a different appKey, ignoring init with appKey: $appKey"
            }
            initCallback(InitResult.Error.ReInit)
            return
        }

        // Also rewrites an equal key; after a failure cleared the key, this is where a new key is
        // accepted.
        initializationState.updateAppKey(appKey)

        when {
            // getAndSet lets only the first caller see false. A later caller gets the stored
            // success replayed. If no success is stored yet, this call's callbacks wait for the
            // results of the initialization in progress.
            initializationState.getAndSetIsInitialized() ->
                initializationState.executeForPreviousInitialization({ success ->
                    XMediatorLogger.debug(Category.init) { "XMediator already initialized" }
                    // Only the stored Success is replayed here; failures are never stored.
                    initCallback(success)
                    // If no mediation result has arrived yet, mediationCallback is queued instead
                    // of being dropped.
                    notifyMediationIfNeeded(mediationCallback)
                }, { initializationState.waitForResults(initCallback, mediationCallback) })

            // A failure resets initialized but never initialSetup, so later attempts skip logging,
            // DI and HTTP setup and only rerun network initialization.
            initializationState.getAndSetInitialSetup() ->
                retryXMediatorInit(activity, initSettings, appKey, initCallback, mediationCallback)

            else -> initialSetup(activity, initSettings, appKey, initCallback, mediationCallback)
        }
    }

    private fun initialSetup(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        if (initSettings.verbose) {
            XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        }
        // This must run before the log below, which reads appVersion from it. The retry path also
        // relies on it having been set here.
        DIComponentV2.initialize(
            activity.application,
            appKey,
            initSettings.clientVersion,
            getOkHttpClient(OkHttpClientSupplier.getOkHttpClient().invoke())
        )

        XMediatorLogger.info(Category.init) {
            "Running XMediator 0.88.0" +
                " | AppKey: $appKey" +
                " | AppVersion: ${DIComponentV2.appVersion}" +
                " | Client version: ${initSettings.clientVersion}"
        }

        XMediatorLogger.debug(Category.init) { "App is in $appVisibility" }

        // initialize returns before any of this runs; results reach the caller only through the
        // callbacks.
        CoroutineScope(Dispatchers.IO).launch {
            // The steps run one after another, so the logger metadata is set before the later
            // steps run.
            setupLogger(activity.applicationContext, initSettings.userProperties?.userId)
            // Suspends until the advertising id has been stored, because coroutineScope waits for
            // its children.
            initializeDeviceProperties(activity)
            initializeStrictModeService()
            initializeMediationNetworks(
                activity,
                initSettings,
                initCallback,
                mediationCallback
            )
        }
    }

    private fun retryXMediatorInit(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        XMediatorLogger.info(Category.init) {
            "Retrying Init XMediator 0.88.0" +
                " | AppKey: $appKey" +
                " | AppVersion: ${DIComponentV2.appVersion}" +
                " | Client version: ${initSettings.clientVersion}"
        }
        CoroutineScope(Dispatchers.IO).launch {
            initializeMediationNetworks(activity, initSettings, initCallback, mediationCallback)
        }
    }

    private fun initializeMediationNetworks(
        activity: Activity,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // Each result goes to this call's callback first, then to the callbacks queued by
        // concurrent calls. The waiting list is taken under the lock, but the callbacks run
        // outside it.
        DIComponentV2.createInitialize(activity, initSettings.test, initSettings.verbose).invoke(
            initSettings,
            { initResult ->
                val waiting = initializationState.updateInitResult(initResult)
                (listOf(initCallback) + waiting).forEach { it(initResult) }
            },
            { networksResult ->
                val waiting = initializationState.updateMediationResult(networksResult)
                (listOf(mediationCallback) + waiting).forEach { it(networksResult) }
            }
        )
    }

    private fun getOkHttpClient(okHttpClient: OkHttpClient): OkHttpClient {
        // ACCEPT_ALL keeps every cookie. Each client built here gets its own CookieManager with
        // its own store.
        val cookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }
        return okHttpClient.newBuilder()
            .addInterceptor(ResponseErrorLoggerInterceptor())
            .cookieJar(JavaNetCookieJar(cookieManager))
            .build()
    }

    private suspend fun initializeDeviceProperties(activity: Activity) {
        // launch inside coroutineScope still blocks the caller until the child finishes. It does
        // not run in parallel with the following steps.
        coroutineScope {
            launch { initializeAdvertisingId(activity) }
        }
    }

    private val appVisibility: String
        get() = if (ProcessLifecycleOwner.get().lifecycle.currentState < Lifecycle.State.STARTED) {
            "background"
        } else {
            "foreground"
        }

    private fun initializeStrictModeService() {
        if (XMediatorToggles.detectStrictModeViolationsEnabled) StrictModeService().initialize()
    }

    private suspend fun initializeAdvertisingId(activity: Activity) {
        val idRetriever = AdvertisingIdRetriever()
        val advertisingId = idRetriever.retrieveAdvertisingId(activity.applicationContext as Application)
        DeviceProperties.addCustomProperty(
            CustomKey.ADS_IFA.key() to advertisingId,
            InfoLevel.LOW
        )
    }

    /**
     * Replays the mediation result if one was already received; otherwise mediationCallback waits
     * for it.
     */
    private fun notifyMediationIfNeeded(mediationCallback: (MediationResult) -> Unit) {
        initializationState.executeIfMediationResult {
            mediationCallback(it)
        }
    }

    private suspend fun setupLogger(context: Context, userId: String?) {
        val country = getDeviceCountry(context)
        // A userId from the settings takes precedence over the provided id.
        val xid = userId ?: DIComponentV2.xIfaProvider.provide()
        XMediatorLogger.setMetadata(Metadata(country, xid))
    }

    private fun getDeviceCountry(context: Context): String {
        // Before API 24 the single deprecated locale is read; from N on, the first entry of the
        // locale list. Any null along the chain returns "".
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            context.resources?.configuration?.locale?.country ?: return ""
        } else {
            context.resources?.configuration?.locales?.get(0)?.country ?: return ""
        }
    }

    /**
     * Only the two flags are atomic. The results and the waiting callbacks are read and written
     * under this object's lock; the app key is a plain var.
     */
    private class InitializationState {
        private var success: InitResult.Success? = null
        private var mediationResult: MediationResult? = null
        /**
         * Null when no key has been accepted yet, or after a failed result.
         */
        private var initializingAppKey: String? = null
        /**
         * Callbacks from calls that arrived while no success was stored. Each list is emptied when
         * it is handed out.
         */
        private val waitingInitCallbacks = mutableListOf<(InitResult) -> Unit>()
        private val waitingMediationCallbacks = mutableListOf<(MediationResult) -> Unit>()

        private val initialized = AtomicBoolean(false)
        private val initialSetup = AtomicBoolean(false)

        /**
         * Returns the previous value, so only the first caller after a reset gets false.
         */
        fun getAndSetIsInitialized() = initialized.getAndSet(true)

        fun getAndSetInitialSetup() = initialSetup.getAndSet(true)

        /**
         * Stays false while the stored key is null, so the first call and any call after a failure
         * pass.
         */
        fun initializedWithDifferentKey(appKey: String) =
            initializingAppKey != null && appKey != initializingAppKey

        fun updateAppKey(appKey: String) {
            initializingAppKey = appKey
        }

        @Synchronized
        fun waitForResults(initCallback: (InitResult) -> Unit, mediationCallback: (MediationResult) -> Unit) {
            waitingInitCallbacks += initCallback
            waitingMediationCallbacks += mediationCallback
        }

        /**
         * Returns the init callbacks that waited for this result. After a failure no mediation
         * result follows, so the waiting mediation callbacks are dropped.
         */
        @Synchronized
        fun updateInitResult(initResult: InitResult): List<(InitResult) -> Unit> {
            when (initResult) {
                // On failure the key and the initialized flag are reset, so the next initialize
                // takes the retry path with any key. Callbacks already waiting for init still
                // receive the failure.
                InitResult.Error.ReInit,
                InitResult.Error.RequestFailed -> {
                    initializingAppKey = null
                    initialized.set(false)
                    waitingMediationCallbacks.clear()
                }

                is InitResult.Success -> success = initResult
            }
            // The list is copied before clearing, so the caller can iterate it after the lock is
            // released.
            return waitingInitCallbacks.toList().also { waitingInitCallbacks.clear() }
        }

        @Synchronized
        fun updateMediationResult(mediationResult: MediationResult): List<(MediationResult) -> Unit> {
            this.mediationResult = mediationResult
            // The result is kept, so later callers can get it replayed through
            // executeIfMediationResult.
            return waitingMediationCallbacks.toList().also { waitingMediationCallbacks.clear() }
        }

        @Synchronized
        fun executeIfMediationResult(block: (MediationResult) -> Unit) {
            val mediationResult = mediationResult
            // Without a result, block is queued and runs when updateMediationResult hands out the
            // waiting list.
            if (mediationResult != null) block(mediationResult) else waitingMediationCallbacks += block
        }

        @Synchronized
        fun executeForPreviousInitialization(onResultPresent: (InitResult.Success) -> Unit, onResultAbsent: () -> Unit) {
            val success = success
            if (success != null) {
                onResultPresent(success)
            } else {
                onResultAbsent()
            }
        }
    }
}
