/*
 * Runs the SDK start-up once per app key and lets repeated start-up calls share its outcome. The
 * first accepted call builds the DI component around an HTTP client. It then sets logger metadata,
 * device properties, strict mode detection and the mediation networks, in that order, on an IO
 * coroutine. InitializationState holds the app key, the success and mediation results, and the
 * callbacks of calls that arrive while a run is in progress. The wrapped callbacks in
 * initializeMediationNetworks pass each result to the caller and to those waiting callbacks. A run
 * that ends in ReInit or RequestFailed resets the key and flag, so a later call repeats only the
 * network step and reuses the DI component.
 */
package com.drabenex.xmediator.core.delivery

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
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.consent.ConsentInformation
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.InMemoryConsentInformationRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.strictmode.StrictModeService
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.infrastructure.api.interceptors.ResponseErrorLoggerInterceptor
import com.drabenex.xmediator.core.utils.AdvertisingIdRetriever
import com.drabenex.xmediator.core.utils.OkHttpClientSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import com.drabenex.xmediator.healthcheck.HealthTracker
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

class XMediatorSdkInstance {

    /**
     * Stays null until initialSetup builds it, and requireDIComponent throws while it is null.
     */
    private var diComponent: DIComponent? = null
    /**
     * Created together with the instance, so user properties and consent set before initialize
     * land in the same objects that DIComponent receives.
     */
    private val userPropertiesService: UserPropertiesService = UserPropertiesService()
    private val consentRepository: ConsentInformationRepository = InMemoryConsentInformationRepository()
    private val initializationState: InitializationState = InitializationState()

    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // Example: after initialize("A"), a call with "B" gets ReInit until a failed run sets the
        // key back to null.
        if (initializationState.initializedWithDifferentKey(appKey)) {
            XMediatorLogger.warning(Category.init) { "Mediation reinitialization failure, with key $appKey" }
            initCallback.invoke(InitResult.Error.ReInit)
            return
        }

        // The key is stored before the branch below, so a call running at the same time with
        // another key is rejected by the check above.
        initializationState.updateAppKey(appKey)

        when {
            // getAndSet makes only the first caller see false. If this returns true, an earlier
            // call has either finished with Success (its result is replayed) or is still running.
            // In the running case this caller's callbacks wait for that call's results, as does
            // the mediation callback of a replayed Success whose mediation result is still to come.
            initializationState.getAndSetIsInitialized() -> {
                initializationState.executeForPreviousInitialization(
                    onResultPresent = { success ->
                        XMediatorLogger.debug(Category.init) { "Mediation Init was called again, with same key" }
                        initCallback.invoke(success)
                        notifyMediationIfNeeded(mediationCallback)
                    },
                    onResultAbsent = {
                        XMediatorLogger.warning(Category.init) {
                            "Initialization was called again while a previous one was still in progress"
                        }
                        initializationState.waitForResults(initCallback, mediationCallback)
                    }
                )
            }

            // Reached when an earlier run failed and cleared the initialized flag while
            // initialSetup stayed true. The DI component already exists, so only the networks are
            // started again.
            initializationState.getAndSetInitialSetup() -> {
                retryXMediatorInit(
                    activity,
                    initSettings,
                    appKey,
                    initCallback,
                    mediationCallback
                )
            }

            else -> {
                // Only the very first call gets here, because both flags were false before this
                // call set them.
                initialSetup(
                    activity,
                    initSettings,
                    appKey,
                    initCallback,
                    mediationCallback
                )
            }
        }
    }

    /**
     * Can be called before initialize, because the service is shared with the DI component once
     * that is built.
     */
    fun setUserProperties(userProperties: UserProperties) {
        userPropertiesService.update(userProperties)
    }

    fun setConsentInformation(consentInformation: ConsentInformation) {
        consentRepository.save(consentInformation)
    }

    private fun initialSetup(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        // Verbose output adds a local appender, and nothing here removes it.
        if (initSettings.verbose) {
            XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        }

        val applicationContext = activity.applicationContext
        val clientVersion = initSettings.clientVersion
        // The trailing getOkHttpClient is the private extension below, which adds the
        // error-logging interceptor and a cookie jar.
        val okHttpClient = OkHttpClientSupplier.getOkHttpClient().invoke().getOkHttpClient()
        diComponent = DIComponent(
            applicationContext,
            appKey,
            clientVersion,
            okHttpClient,
            userPropertiesService,
            consentRepository,
        )

        XMediatorLogger.info(Category.init) {
            "Running XMediator 0.88.0 | AppKey: $appKey | AppVersion: ${diComponent?.appVersion} | Client version: ${initSettings.clientVersion}"
        }

        XMediatorLogger.debug(Category.init) {
            "App is in " + getAppVisibility()
        }

        // Runs in this order, one step after another. setupLogger may read diComponent, which is
        // assigned above before the launch. The scope is not stored, so nothing here cancels this
        // job.
        CoroutineScope(Dispatchers.IO).launch {
            setupLogger(activity.applicationContext, initSettings.userProperties?.userId)
            initializeDeviceProperties(activity)
            initializeStrictModeService()
            initializeMediationNetworks(activity, initSettings, initCallback, mediationCallback)
        }
    }

    /**
     * Does not rebuild the DI component, logger metadata or device properties from the first run.
     * It only starts the mediation networks again with this call's settings.
     */
    private fun retryXMediatorInit(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit
    ) {
        XMediatorLogger.info(Category.init) {
            "Retrying Init XMediator 0.88.0 | AppKey: $appKey | AppVersion: ${diComponent?.appVersion} | Client version: ${initSettings.clientVersion}"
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
        // The test and verbose flags of the current call are passed on, so a retry can use
        // different flags than the first run.
        val initialize = requireDIComponent().createInitialize(
            activity,
            initSettings.test,
            initSettings.verbose
        )

        // Each result is stored under the state lock, which hands back the waiting callbacks.
        // Those are invoked after the lock is released, this call's own callback first.
        initialize(
            initSettings = initSettings,
            initCallback = { result ->
                val waiting = initializationState.updateInitResult(result)
                (listOf(initCallback) + waiting).forEach { it(result) }
            },
            mediationCallback = { mediationResult ->
                val waiting = initializationState.updateMediationResult(mediationResult)
                (listOf(mediationCallback) + waiting).forEach { it(mediationResult) }
            }
        )
    }

    /**
     * Throws IllegalStateException when used before initialSetup has run.
     */
    internal fun requireDIComponent(): DIComponent {
        return diComponent ?: throw IllegalStateException(
            "XMediator has not been initialized yet. Make sure to call XMediator.initialize()"
        )
    }

    /**
     * newBuilder keeps the supplied client's settings. Cookies go into a new in-memory
     * CookieManager that accepts every cookie, held by this client alone.
     */
    private fun OkHttpClient.getOkHttpClient(): OkHttpClient {
        return this.newBuilder()
            .addInterceptor(ResponseErrorLoggerInterceptor())
            .cookieJar(JavaNetCookieJar(CookieManager().apply {
                setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            }))
            .build()
    }

    private suspend fun initializeDeviceProperties(activity: Activity) {
        // coroutineScope returns only after the advertising-ID child finishes, so strict mode and
        // network start-up wait for it. Health tracking starts while that child runs.
        coroutineScope {
            if (XMediatorToggles.devicePropertiesEnabled) {
                DeviceProperties.initialize(
                    activity.applicationContext as Application,
                    DeviceProperties.allProviders,
                )
                launch {
                    initializeAdvertisingId(activity)
                }
            }

            if (XMediatorToggles.healthTrackingEnabled) {
                // The logger is set before initialize so that messages raised during HealthTracker
                // start-up reach the SDK error log.
                HealthTracker.logger = { XMediatorLogger.error { "(HealthTracker) $it" } }
                HealthTracker.initialize(
                    activity.applicationContext as Application,
                )
            }
        }
    }

    private fun getAppVisibility(): String {
        // Lifecycle states are ordered. INITIALIZED or CREATED reports background, while STARTED
        // or RESUMED reports foreground.
        return when (ProcessLifecycleOwner.get().lifecycle.currentState < Lifecycle.State.STARTED) {
            true -> "background"
            else -> "foreground"
        }
    }

    private fun initializeStrictModeService() {
        if (XMediatorToggles.detectStrictModeViolationsEnabled) {
            StrictModeService().initialize()
        }
    }

    private suspend fun initializeAdvertisingId(activity: Activity) {
        val idRetriever = AdvertisingIdRetriever()
        val advertisingId = idRetriever.retrieveAdvertisingId(
            activity.applicationContext as Application,
        )
        // Stored as a custom device property under the ADS_IFA key at LOW info level.
        DeviceProperties.addCustomProperty(
            CustomKey.ADS_IFA.key() to advertisingId,
            InfoLevel.LOW,
        )
    }

    private fun notifyMediationIfNeeded(mediationCallback: (MediationResult) -> Unit) {
        // A stored mediation result is replayed at once; otherwise the callback is queued for
        // updateMediationResult.
        initializationState.executeIfMediationResult { mediationResult ->
            mediationCallback(mediationResult)
        }
    }

    private suspend fun setupLogger(context: Context, userId: String?) {
        XMediatorLogger.setMetadata(Metadata(
            deviceCountry = context.getDeviceCountry(),
            userId = userId ?: requireDIComponent().xIfaProvider.provide()
        ))
    }

    private fun Context.getDeviceCountry(): String {
        // Below API 24 the single configuration locale is read, and from API 24 the first entry of
        // the locale list. Either branch returns an empty string when the configuration or locale
        // is null.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            resources.configuration?.locale?.country ?: return ""
        } else {
            resources.configuration?.locales?.get(0)?.country ?: return ""
        }
    }

    /**
     * The key is a plain var. The two results and the waiting callbacks are read and written under
     * this object's lock.
     */
    private class InitializationState {
        /**
         * Null means no key has been accepted yet, or the last run failed.
         */
        private var initializingAppKey: String? = null
        /**
         * True from the first accepted call until a ReInit or RequestFailed result resets it.
         */
        private val initialized: AtomicBoolean = AtomicBoolean(false)
        /**
         * Set once and never reset, which sends every later fresh start to retryXMediatorInit.
         */
        private val initialSetup: AtomicBoolean = AtomicBoolean(false)
        /**
         * Only a Success is kept; errors are not stored for replay.
         */
        private var success: InitResult.Success? = null
        private var mediationResult: MediationResult? = null
        private val waitingInitCallbacks = mutableListOf<(InitResult) -> Unit>()
        private val waitingMediationCallbacks = mutableListOf<(MediationResult) -> Unit>()

        /**
         * Returns the previous value, so only one caller per reset sees false.
         */
        fun getAndSetIsInitialized(): Boolean {
            return initialized.getAndSet(true)
        }

        fun getAndSetInitialSetup(): Boolean {
            return initialSetup.getAndSet(true)
        }

        fun initializedWithDifferentKey(appKey: String): Boolean {
            // A null key accepts any key. With key "A", "A" passes and "B" is rejected.
            return initializingAppKey != null && appKey != initializingAppKey
        }

        fun updateAppKey(appKey: String) {
            initializingAppKey = appKey
        }

        @Synchronized
        fun waitForResults(initCallback: (InitResult) -> Unit, mediationCallback: (MediationResult) -> Unit) {
            // The init callback is drained by updateInitResult. The mediation callback is drained
            // by updateMediationResult, or dropped when the run fails.
            waitingInitCallbacks += initCallback
            waitingMediationCallbacks += mediationCallback
        }

        /**
         * Returns the init callbacks that waited for this result. After a failure no mediation
         * result follows, so the waiting mediation callbacks are dropped.
         */
        @Synchronized
        fun updateInitResult(result: InitResult): List<(InitResult) -> Unit> {
            // Other error results leave the key, the flag and the waiting mediation callbacks
            // unchanged.
            when (result) {
                InitResult.Error.ReInit, InitResult.Error.RequestFailed -> {
                    initializingAppKey = null
                    initialized.set(false)
                    waitingMediationCallbacks.clear()
                }
                is InitResult.Success -> {
                    success = result
                }
                else -> {}
            }
            // Copies the list before clearing it, so each waiting callback gets this result once
            // and runs outside the lock.
            return waitingInitCallbacks.toList().also { waitingInitCallbacks.clear() }
        }

        @Synchronized
        fun updateMediationResult(result: MediationResult): List<(MediationResult) -> Unit> {
            // Kept so that later calls reusing a Success can replay it through
            // executeIfMediationResult.
            mediationResult = result
            return waitingMediationCallbacks.toList().also { waitingMediationCallbacks.clear() }
        }

        @Synchronized
        fun executeIfMediationResult(callback: (MediationResult) -> Unit) {
            val mediationResult = mediationResult
            // The callback runs while this object's lock is held.
            if (mediationResult != null) callback(mediationResult) else waitingMediationCallbacks += callback
        }

        @Synchronized
        fun executeForPreviousInitialization(
            onResultPresent: (InitResult.Success) -> Unit,
            onResultAbsent: () -> Unit
        ) {
            // The local copy lets the null check smart-cast the value.
            val success = success
            if (success != null) {
                onResultPresent(success)
            } else {
                onResultAbsent()
            }
        }
    }
}
