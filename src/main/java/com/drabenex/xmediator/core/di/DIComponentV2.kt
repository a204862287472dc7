/*
 * Builds and wires the SDK's object graph. A singleton holds process-wide collaborators as lazily
 * created values: HTTP APIs, repositories, providers, and the crash and ANR handlers. Factory
 * methods assemble from them a fresh initialization action and fresh banner, interstitial and
 * rewarded ad objects. initialize must run first, because many lazy values read the stored
 * Application, app key and OkHttpClient when first touched, and each lazy keeps the value it
 * computed then. Every ad gets its own short UUID, logger, notifier service, waterfall resolver
 * and bid fetcher, while sharing the wrapper provider, repositories and dispatchers. Feature
 * toggles pick the backend host, the bidder banner size, the banner retry policy and whether
 * tracking is on.
 */
package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.delivery.Interstitial
import com.drabenex.xmediator.core.delivery.Rewarded
import com.drabenex.xmediator.core.domain.banner.Banner
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflaterDefault
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.InMemoryConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.initialization.InitializationRequestFactory
import com.drabenex.xmediator.core.domain.initialization.Initialize
import com.drabenex.xmediator.core.domain.initialization.Initializer
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.NotificationPayloadFactory
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdapterLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.BannerLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.InterstitialLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.LoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfall
import com.drabenex.xmediator.core.domain.waterfall.actions.RewardedLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandlerV2
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SendCrash
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileCrashesRepository
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.DataStoreXIfaProvider
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingMediationNetworkProvider
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.NotifierRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.drabenex.xmediator.core.utils.short
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.ref.WeakReference
import java.util.UUID

@Suppress("MemberVisibilityCanBePrivate", "MemberVisibilityCanBePrivate")
object DIComponentV2 {

    /**
     * Set only by initialize. While unset, isInitialized is false, and reading it (for example
     * through appDetails) throws UninitializedPropertyAccessException.
     */
    internal lateinit var appKey: String

    /**
     * Nullable and passed straight into AppDetails. Once appDetails has been built, later changes
     * here are not seen.
     */
    private var clientVersion: String? = null

    /**
     * Supplied by the host app in initialize and used as the HTTP client for retrofit. Touching
     * any API before initialize throws, because this lateinit is still unset.
     */
    private lateinit var okHttpClient: OkHttpClient

    /**
     * True once initialize has assigned appKey. It is not tied to whether an Initialize action has
     * been created or run.
     */
    val isInitialized: Boolean
        get() = ::appKey.isInitialized

    /**
     * Holds the Application set by initialize and is read only through application, which turns
     * null into an error.
     */
    private var nullableApplication: Application? = null

    /**
     * Throws IllegalStateException with a hint to call initialize when read too early. Every lazy
     * value built on application inherits that failure on its first access.
     */
    internal val application: Application
        get() = nullableApplication
            ?: error("Application should not be null. Make sure to call XMediator.initialize() before requesting any ads.")

    /**
     * Neither this nor consentRepository needs the Application, so both can be used before
     * initialize. The same instances reach Initialize, waterfall requests and notifier payloads.
     */
    internal val userPropertiesService by lazy { UserPropertiesService() }

    internal val consentRepository: ConsentInformationRepository by lazy { InMemoryConsentInformationRepository() }

    /**
     * Wraps the in-memory consent repository together with the Application. This is the consent
     * source for network wrappers, waterfall requests and bid fetching, while Initialize gets the
     * plain consentRepository.
     */
    private val cmpEnrichedConsentRepository by lazy {
        LocalCMPEnrichedConsentRepository(application, consentRepository)
    }

    private val bundleId: String by lazy { application.packageName }

    /**
     * Falls back to an empty string in two cases. One is getPackageInfo throwing, since any
     * exception is caught; the other is a null versionName, which the trailing elvis handles. So
     * an app without a versionName reports "" rather than null.
     */
    internal val appVersion: String by lazy {
        @Suppress("TooGenericExceptionCaught")
        try {
            application.packageManager.getPackageInfo(bundleId, 0).versionName
        } catch (e: Exception) {
            ""
        } ?: ""
    }

    /**
     * Built once, on first use, from appKey, bundleId, appVersion and clientVersion, so it must
     * not be touched before initialize. The same instance is shared by initialization, waterfall
     * and notifier requests.
     */
    private val appDetails by lazy {
        AppDetails(
            appKey = appKey,
            appOS = "android",
            appSDKVersion = "0.88.0",
            bundleId = bundleId,
            appVersion = appVersion,
            clientVersion = clientVersion
        )
    }

    private val coroutineDispatchers by lazy { CoroutineDispatchers() }

    private val statsRepository by lazy { StatsRepositoryDefault() }

    private val crashesRepository by lazy { FileCrashesRepository(application) }

    private val errorAttributionService by lazy { ErrorAttributionService() }

    /**
     * Save and send actions share one file-based crash repository, and the crash and ANR handlers
     * share one attribution service. All three handlers are handed only to Initialize.
     */
    private val crashHandler by lazy {
        CrashHandler(
            saveCrash = SaveCrash(crashesRepository),
            sendCrash = SendCrash(crashesRepository),
            errorAttributionService = errorAttributionService
        )
    }

    private val anrHandler by lazy { AnrHandler(errorAttributionService) }

    private val anrHandlerV2 by lazy { AnrHandlerV2(application, errorAttributionService) }

    /**
     * One provider for the whole process. Initialize, every AdapterLoader and every bid fetcher
     * receive this same instance, together with the shared dispatchers, stats and consent-enriched
     * repository.
     */
    private val cachingMediationNetworkWrapperProvider by lazy {
        CachingMediationNetworkWrapperProvider(
            ReflectingMediationNetworkProvider(),
            MediationNetworkWrapperFactory(coroutineDispatchers, statsRepository, cmpEnrichedConsentRepository)
        )
    }

    /**
     * Re-evaluated on each read, but read only by the retrofit lazy. The toggle value at the first
     * API access therefore fixes the base URL for the rest of the process: with the toggle on the
     * host comes from HostSupplier, otherwise the fixed literal is used.
     */
    private val xMediatorHost: String
        get() = if (XMediatorToggles.xmediatorX3MHostDisabled) HostSupplier.host else "https://x3m.adtech.example"

    /**
     * A Gson-converting Retrofit bound to the caller's OkHttpClient. The three API interfaces
     * below are all created from this one instance.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(xMediatorHost)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    /**
     * Each API is created on first use, which forces retrofit, and with it the host choice, to be
     * built at that moment.
     */
    private val initializationApi: InitializationApi by lazy {
        retrofit.create(InitializationApi::class.java)
    }

    private val waterfallApi: WaterfallApi by lazy {
        retrofit.create(WaterfallApi::class.java)
    }

    private val notifierApi: NotifierApi by lazy {
        retrofit.create(NotifierApi::class.java)
    }

    /**
     * Public and shared through deviceProvider. Its DataStore is obtained through the Application,
     * so first access needs initialize to have run.
     */
    val xIfaProvider: XIfaProvider by lazy {
        DataStoreXIfaProvider(getDataStore(application))
    }

    /**
     * Pairs the initialization API with a SharedPreferences-backed logger repository built from
     * the Application.
     */
    private val initializationRepository by lazy {
        InitializationRepositoryDefault(
            initializationApi,
            SharedPreferencesLoggerRepository(application)
        )
    }

    private val waterfallRepository: WaterfallRepository by lazy {
        WaterfallRepositoryDefault(waterfallApi)
    }

    private val notifierRepository: NotifierRepository by lazy {
        NotifierRepositoryDefault(notifierApi)
    }

    /**
     * Shared by the initialization request and every waterfall request. Device identifiers come
     * through the shared xIfaProvider.
     */
    private val deviceProvider: DeviceProvider by lazy { DeviceProviderDefault(xIfaProvider) }

    /**
     * Derives app status from the same statsRepository that initialize may set up.
     */
    private val appStatusProvider: AppStatusProvider by lazy { AppStatusProviderDefault(statsRepository) }

    internal val initializer by lazy { Initializer() }

    /**
     * Stores the host app's settings and overwrites every value on each call, but lazy values
     * already built keep what they read the first time. Stats collection is initialized here only
     * when device properties are enabled; with the toggle off, statsRepository is created later
     * without this step.
     */
    fun initialize(application: Application, appKey: String, clientVersion: String?, okHttpClient: OkHttpClient) {
        this.nullableApplication = application
        this.appKey = appKey
        this.clientVersion = clientVersion
        this.okHttpClient = okHttpClient

        if (XMediatorToggles.devicePropertiesEnabled) {
            statsRepository.initialize(application)
        }
    }

    /**
     * Assembles a new Initialize action on each call. Its request factory reuses the shared
     * appDetails and providers, so this call triggers their lazy creation and needs initialize
     * first.
     */
    fun createInitialize(
        activity: Activity,
        test: Boolean,
        verbose: Boolean,
    ): Initialize {
        // Uses the activity's own Application rather than the stored one. The Activity is kept
        // only weakly, so the action does not stop it from being garbage-collected.
        val application = activity.application
        val weakReference = WeakReference(activity)
        val initializationRequestFactory = InitializationRequestFactory(
            test = test,
            verbose = verbose,
            appDetails = appDetails,
            deviceProvider = deviceProvider,
            appStatusProvider = appStatusProvider
        )
        return Initialize(
            coroutineDispatchers = coroutineDispatchers,
            initializationRequestFactory = initializationRequestFactory,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            initializationRepository = initializationRepository,
            application = application,
            activityWeakReference = weakReference,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            crashHandler = crashHandler,
            anrHandler = anrHandler,
            anrHandlerV2 = anrHandlerV2,
            logger = AppLifecycleLogger(),
            consentRepository = consentRepository
        )
    }

    fun createBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        test: Boolean = false,
        verbose: Boolean = false
    ): Banner {
        // A failed cast of applicationContext to Application throws IllegalStateException. The
        // Activity is kept weakly, and for a non-Activity context the reference holds null.
        val application = context.applicationContext as? Application ?: error("XMediator Banner context must be an Activity or Application!")
        val weakReference = WeakReference(context as? Activity)
        // One short id per ad object, tying together its logger, notifier service, AdapterLoader,
        // waterfall resolver and bid fetcher.
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(AdType.BANNER.longName, uuid)
        val notifierService = createNotifierService(placementId, AdType.BANNER, uuid)
        // Null when exponential backoff is disabled. Otherwise the banner takes the retry setting
        // from the session params object.
        val retryLoad = if (!XMediatorToggles.bannerExponentialBackoffDisabled) SessionParamsRepositoryDefault.retryLoad else null
        // The inflater gets the real banner size, as do the waterfall request and
        // BannerLoadableFactory. Only the bidder factory below goes through getBannerSize.
        val embeddableInflater = EmbeddableInflaterDefault(context.applicationContext, bannerSize)

        // The autorefresh Timer runs on the main dispatcher under its own new SupervisorJob, so it
        // is not tied to any other banner's job, and a failing child does not cancel its siblings.
        return Banner(
            placementId = placementId,
            uuid = uuid,
            embeddableInflater = embeddableInflater,
            resolveWaterfall = createResolveWaterfall(
                placementId,
                AdType.BANNER,
                uuid,
                test,
                verbose,
                application,
                weakReference,
                bannerSize,
                notifierService
            ),
            autorefreshTimer = Timer(SupervisorJob() + coroutineDispatchers.main, taskName = "Autorefresh", adTypeLogger = logger),
            bannerLifecycleHandler = BannerLifecycleHandler(),
            coroutineDispatchers = coroutineDispatchers,
            getBidsDefault = createGetBidsDefault(
                placementId,
                BannerBidderAdapterFactory(bannerSize.getBannerSize()),
                application,
                weakReference,
                uuid
            ),
            retryLoad = retryLoad,
            adNotifierProvider = AdNotifierProvider(notifierService),
            adTypeLogger = logger
        )
    }

    // Bidders get the phone size unless app bidder sizes are enabled
    private fun BannerSize.getBannerSize(): BannerSize {
        return when {
            // With the toggle off, any requested size, including a non-phone one, yields
            // BannerSize.Phone for bidders.
            !XMediatorToggles.bannerAppBidderSizeEnabled -> BannerSize.Phone
            else -> this
        }
    }

    /**
     * Shared builder for interstitial and rewarded ads. Unlike createBanner, it passes no banner
     * size to the waterfall, uses InterstitialBidderAdapterFactory for both types, and has no
     * timer, inflater or retry setting.
     */
    private fun createFullscreen(
        adType: AdType,
        context: Context,
        placementId: String,
        testMode: Boolean = false,
        verboseMode: Boolean = false
    ): Fullscreen {
        val application = context.applicationContext as? Application
            ?: error("XMediator ${adType.longName} context must be an Activity or Application!")
        val weakReference = WeakReference(context as? Activity)
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(adType.longName, uuid)
        val notifierService = createNotifierService(placementId, adType, uuid)

        return Fullscreen(
            uuid = uuid,
            placementId = placementId,
            adType = adType,
            resolveWaterfall = createResolveWaterfall(
                placementId,
                adType,
                uuid,
                testMode,
                verboseMode,
                application,
                weakReference,
                notifierService = notifierService
            ),
            coroutineDispatchers = coroutineDispatchers,
            getBidsDefault = createGetBidsDefault(
                placementId,
                InterstitialBidderAdapterFactory(),
                application,
                weakReference,
                uuid
            ),
            logger = logger,
            notifierProvider = AdNotifierProvider(notifierService),
        )
    }

    fun createInterstitial(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false): Interstitial {
        // Wraps a full-screen object built for INTERSTITIAL; test and verbose default to false.
        return Interstitial(createFullscreen(AdType.INTERSTITIAL, context, placementId, test, verbose))
    }

    fun createRewarded(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false): Rewarded {
        // Follows the same path as createInterstitial with REWARDED. The loadable factory chosen
        // later is RewardedLoadableFactory, while bids still use the interstitial bidder factory.
        return Rewarded(createFullscreen(AdType.REWARDED, context, placementId, test, verbose))
    }

    /**
     * Builds the per-ad waterfall resolver from three parts: a request factory describing this
     * placement, an AdapterLoader working through the shared wrapper provider, and the shared
     * repository backed by the waterfall API.
     */
    private fun createResolveWaterfall(
        placementId: String,
        adType: AdType,
        uuid: String,
        testMode: Boolean,
        verboseMode: Boolean,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        bannerSize: BannerSize? = null,
        notifierService: NotifierService,
        ): ResolveWaterfall {
        // Uses the consent-enriched repository and the SessionParamsRepositoryDefault object.
        // bannerSize stays null for full-screen types.
        val waterfallRequestFactory = WaterfallRequestFactory(
            placementId = placementId,
            adType = adType,
            test = testMode,
            verbose = verboseMode,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            appDetails = appDetails,
            deviceProvider = deviceProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            appStatusProvider = appStatusProvider,
            bannerSize = bannerSize,
            consentRepository = cmpEnrichedConsentRepository
        )

        // As a value-producing when with no else branch, it must cover every AdType. Adding a type
        // therefore fails to compile until a branch is added here.
        val loadableFactory: LoadableFactory = when (adType) {
            AdType.BANNER -> {
                // Throws IllegalStateException if a banner arrives without a size, and smart-casts
                // bannerSize to non-null for the next line. createBanner always passes one.
                checkNotNull(bannerSize) { "Banner size should not be null" }
                BannerLoadableFactory(bannerSize)
            }

            AdType.INTERSTITIAL -> InterstitialLoadableFactory()
            AdType.REWARDED -> RewardedLoadableFactory()
        }

        val adapterLoader = AdapterLoader(
            uuid = uuid,
            mediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            coroutineDispatchers = coroutineDispatchers,
            application = application,
            activityWeakReference = activityWeakReference,
            loadableFactory = loadableFactory
        )

        // The same notifierService also goes to the ad's AdNotifierProvider, so waterfall and ad
        // notifications are built for the same placement, ad type and uuid.
        return ResolveWaterfall(
            placementId = placementId,
            waterfallRequestFactory = waterfallRequestFactory,
            repository = waterfallRepository,
            adapterLoader = adapterLoader,
            dispatchers = coroutineDispatchers,
            statsRepository = statsRepository,
            uuid = uuid,
            notifierService = notifierService
        )
    }

    private fun createGetBidsDefault(
        placementId: String,
        bidderAdapterFactory: BidderAdapterFactory,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        uuid: String
    ): GetBidsDefault {
        // Uses the session params object as configuration and the consent-enriched repository. The
        // bidder factory passed in decides between banner and full-screen bidding.
        return GetBidsDefault.create(
            placementId = placementId,
            configuration = SessionParamsRepositoryDefault,
            bidderAdapterFactory = bidderAdapterFactory,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            application = application,
            activityWeakReference = activityWeakReference,
            uuid = uuid
        )
    }

    /**
     * Builds one notifier per ad. shouldTrack copies the tracking toggle at creation, so a later
     * toggle change does not affect ads already built. The payload factory gets its own
     * DeviceProviderDefault over the shared xIfaProvider rather than the shared deviceProvider.
     */
    private fun createNotifierService(
        placementId: String,
        adType: AdType,
        uuid: String
    ) = NotifierService(
            payloadFactory = NotificationPayloadFactory(
                placementId = placementId,
                adType = adType,
                appDetails = appDetails,
                userPropertiesService = userPropertiesService,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                deviceProvider = DeviceProviderDefault(xIfaProvider)
            ),
            notifierRepository = notifierRepository,
            shouldTrack = XMediatorToggles.trackingEnabled,
            uuid = uuid
        )

}
