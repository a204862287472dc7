/*
 * Builds one shared object graph for the ad SDK and hands out ready-to-use initialization, banner,
 * interstitial and rewarded objects. The constructor creates the shared pieces once: the Retrofit
 * APIs, repositories, crash and ANR handlers and the mediation wrapper provider. Every ad built
 * afterward reuses them. Each ad factory call creates a fresh short UUID and builds its own
 * logger, notifier service, waterfall resolver and bid fetcher tied to that UUID and placement.
 * Properties initialize top to bottom, so a field may only use fields declared above it, and a few
 * repositories and providers are lazy and built on first use.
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
import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.initialization.InitializationRequestFactory
import com.drabenex.xmediator.core.domain.initialization.Initialize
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
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds one instance of each shared dependency for as long as the component lives. The HTTP
 * client, user properties service and consent repository come from the caller, and the latter two
 * are exposed again as internal properties so other SDK code reaches these same instances.
 */
internal class DIComponent(
    applicationContext: Context,
    appKey: String,
    clientVersion: String?,
    okHttpClient: OkHttpClient,
    userPropertiesService: UserPropertiesService,
    consentRepository: ConsentInformationRepository
) {

    internal val userPropertiesService = userPropertiesService
    internal val consentRepository = consentRepository
    /**
     * Wraps the given consent repository together with the application context. The mediation
     * wrapper factory, waterfall requests and bid fetching all read consent through this one
     * object.
     */
    private val cmpEnrichedConsentRepository = LocalCMPEnrichedConsentRepository(applicationContext, consentRepository)
    private val bundleId = applicationContext.packageName
    /**
     * Reads the host app's version name from the package manager with flags 0. A thrown exception
     * or a null versionName yields an empty string, so a lookup failure cannot break construction.
     */
    internal val appVersion: String = try {
        applicationContext.packageManager.getPackageInfo(bundleId, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
    /**
     * App-level details attached to initialization, waterfall and notification payloads. Platform
     * and SDK version are fixed literals here, and clientVersion may be null.
     */
    private val appDetails = AppDetails(appKey, "android", "0.88.0", bundleId, appVersion, clientVersion)
    private val coroutineDispatchers = CoroutineDispatchers()
    private val statsRepository = StatsRepositoryDefault()
    /**
     * SaveCrash and SendCrash below share this one file-backed repository, so whatever one saves
     * the other can read.
     */
    private val crashesRepository = FileCrashesRepository(applicationContext)
    /**
     * The same attribution service instance is given to the crash handler and to both ANR
     * handlers. All three handlers are used only by createInitialize.
     */
    private val errorAttributionService = ErrorAttributionService()
    private val crashHandler = CrashHandler(SaveCrash(crashesRepository), SendCrash(crashesRepository), errorAttributionService)
    private val anrHandler = AnrHandler(errorAttributionService)
    private val anrHandlerV2 = AnrHandlerV2(applicationContext, errorAttributionService)
    /**
     * One provider instance is shared by initialization, every waterfall's AdapterLoader and every
     * bid fetcher. Wrapper creation and caching therefore go through a single place for all ads.
     */
    private val cachingMediationNetworkWrapperProvider = CachingMediationNetworkWrapperProvider(
        mediationNetworkProvider = ReflectingMediationNetworkProvider(),
        mediationNetworkWrapperFactory = MediationNetworkWrapperFactory(coroutineDispatchers, statsRepository, cmpEnrichedConsentRepository)
    )

    // Falls back to the host supplier when the default host is toggled off
    private fun getXMediatorHost(): String =
        if (XMediatorToggles.xmediatorX3MHostDisabled) HostSupplier.host else "https://api.example"

    /**
     * Built eagerly during construction, so the host toggle is read exactly once here, and a later
     * change to the toggle does not affect this component. Retrofit's builder throws if the chosen
     * base URL is not a valid HTTP URL.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(getXMediatorHost())
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpClient)
        .build()
    /**
     * All three API interfaces come from the same Retrofit instance and so share its HTTP client,
     * base URL and Gson converter.
     */
    private val initializationApi = retrofit.create(InitializationApi::class.java)
    private val waterfallApi = retrofit.create(WaterfallApi::class.java)
    private val notifierApi = retrofit.create(NotifierApi::class.java)
    /**
     * Public identifier provider backed by a DataStore obtained for the application context. Both
     * the lazy device provider and each notifier's device provider read through this instance.
     */
    val xIfaProvider: XIfaProvider = DataStoreXIfaProvider(getDataStore(applicationContext))
    /**
     * Lazy: the repository is created on first access, which happens when a waterfall is first
     * used rather than at construction. Kotlin's default lazy is synchronized, so concurrent first
     * access still yields one instance.
     */
    private val waterfallRepository: WaterfallRepository by lazy { WaterfallRepositoryDefault(waterfallApi) }
    private val notifierRepository: NotifierRepository by lazy { NotifierRepositoryDefault(notifierApi) }
    /**
     * Eager, unlike the waterfall and notifier repositories. It pairs the initialization API with
     * a logger repository backed by shared preferences.
     */
    private val initializationRepository = InitializationRepositoryDefault(
        initializationApi,
        SharedPreferencesLoggerRepository(applicationContext)
    )
    /**
     * Lazy shared providers used by initialization and waterfall request factories.
     * appStatusProvider reads the same statsRepository that the init block below may initialize.
     */
    private val deviceProvider: DeviceProvider by lazy { DeviceProviderDefault(xIfaProvider) }
    private val appStatusProvider: AppStatusProvider by lazy { AppStatusProviderDefault(statsRepository) }

    /**
     * Runs after every property initializer above it, because Kotlin executes initializers and
     * init blocks in textual order, so statsRepository already exists. When the toggle is off, the
     * repository is not initialized here but is still passed to every consumer.
     */
    init {
        if (XMediatorToggles.devicePropertiesEnabled) {
            statsRepository.initialize(applicationContext)
        }
    }

    /**
     * Keeps only a weak reference to the activity, so Initialize cannot keep it alive, while the
     * application is held strongly. A new request factory is built per call to capture the test
     * and verbose flags; every other argument is a shared instance.
     */
    fun createInitialize(
        activity: Activity,
        test: Boolean,
        verbose: Boolean
    ): Initialize {
        val application = activity.application
        val activityWeakReference = WeakReference<Activity>(activity)
        return Initialize(
            coroutineDispatchers = coroutineDispatchers,
            initializationRequestFactory = InitializationRequestFactory(test, verbose, appDetails, deviceProvider, appStatusProvider),
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            initializationRepository = initializationRepository,
            application = application,
            activityWeakReference = activityWeakReference,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            crashHandler = crashHandler,
            anrHandler = anrHandler,
            anrHandlerV2 = anrHandlerV2,
            logger = AppLifecycleLogger(),
            consentRepository = consentRepository,
        )
    }

    /**
     * Builds one banner whose collaborators are all bound to a freshly generated UUID and the
     * given placement. The waterfall and inflater get the real bannerSize, while bidders get the
     * size from getBannerSize.
     */
    fun createBanner(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        test: Boolean = false,
        verbose: Boolean = false
    ): Banner {
        // Fails with IllegalStateException if applicationContext is not an Application.
        val application = context.applicationContext as? Application
            ?: error("XMediator Banner context must be an Activity or Application!")
        // Holds null when the context is not an Activity. For example, passing an Application
        // yields an empty reference, which downstream loaders receive as-is.
        val activityWeakReference = WeakReference<Activity?>(context as? Activity)
        // A single short UUID is shared by the logger, notifier service, waterfall, bid fetcher
        // and banner, so their activity can be correlated per ad instance.
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(AdType.BANNER.longName, uuid)
        val notifierService = createNotifierService(placementId, AdType.BANNER, uuid)
        // A null retryLoad is what the banner receives when backoff is toggled off. Otherwise the
        // value is read from the session params object at creation time, so later changes reach
        // only banners created afterward.
        val retryLoad = if (XMediatorToggles.bannerExponentialBackoffDisabled) null else SessionParamsRepositoryDefault.retryLoad
        // The autorefresh timer gets its own SupervisorJob on the main dispatcher, so each
        // banner's timer has a separate parent job and runs its tasks on the main thread.
        return Banner(
            placementId = placementId,
            uuid = uuid,
            embeddableInflater = EmbeddableInflaterDefault(context.applicationContext, bannerSize),
            resolveWaterfall = createResolveWaterfall(
                placementId = placementId,
                adType = AdType.BANNER,
                uuid = uuid,
                test = test,
                verbose = verbose,
                application = application,
                activityWeakReference = activityWeakReference,
                bannerSize = bannerSize,
                notifierService = notifierService
            ),
            autorefreshTimer = Timer(
                coroutineContext = SupervisorJob() + coroutineDispatchers.main,
                taskName = "Autorefresh",
                adTypeLogger = logger
            ),
            bannerLifecycleHandler = BannerLifecycleHandler(),
            coroutineDispatchers = coroutineDispatchers,
            getBidsDefault = createGetBidsDefault(
                placementId,
                BannerBidderAdapterFactory(bannerSize.getBannerSize()),
                application,
                activityWeakReference,
                uuid
            ),
            retryLoad = retryLoad,
            adNotifierProvider = AdNotifierProvider(notifierService),
            adTypeLogger = logger,
        )
    }

    // Bidders get the phone size unless app bidder sizing is enabled
    private fun BannerSize.getBannerSize(): BannerSize =
        if (!XMediatorToggles.bannerAppBidderSizeEnabled) BannerSize.Phone else this

    /**
     * Shared builder for interstitial and rewarded ads, with the same context rules and UUID
     * binding as createBanner. It differs in three ways: no bannerSize is passed, so
     * createResolveWaterfall gets null; InterstitialBidderAdapterFactory serves both ad types; and
     * there is no timer or retry policy.
     */
    private fun createFullscreen(
        adType: AdType,
        context: Context,
        placementId: String,
        test: Boolean = false,
        verbose: Boolean = false
    ): Fullscreen {
        val application = context.applicationContext as? Application
            ?: error("XMediator ${adType.longName} context must be an Activity or Application!")
        val activityWeakReference = WeakReference<Activity?>(context as? Activity)
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(adType.longName, uuid)
        val notifierService = createNotifierService(placementId, adType, uuid)
        return Fullscreen(
            uuid = uuid,
            placementId = placementId,
            adType = adType,
            resolveWaterfall = createResolveWaterfall(
                placementId = placementId,
                adType = adType,
                uuid = uuid,
                test = test,
                verbose = verbose,
                application = application,
                activityWeakReference = activityWeakReference,
                notifierService = notifierService
            ),
            coroutineDispatchers = coroutineDispatchers,
            getBidsDefault = createGetBidsDefault(
                placementId,
                InterstitialBidderAdapterFactory(),
                application,
                activityWeakReference,
                uuid
            ),
            logger = logger,
            notifierProvider = AdNotifierProvider(notifierService),
        )
    }

    /**
     * Interstitial and rewarded differ here only in the AdType passed down, which selects the
     * loadable factory and the log and notification labels.
     */
    fun createInterstitial(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false): Interstitial =
        Interstitial(createFullscreen(AdType.INTERSTITIAL, context, placementId, test, verbose))

    fun createRewarded(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false): Rewarded =
        Rewarded(createFullscreen(AdType.REWARDED, context, placementId, test, verbose))

    /**
     * Builds a waterfall resolver for one ad instance. A new request factory captures the
     * placement, type, flags and optional size, and a new AdapterLoader captures the UUID and
     * activity reference. The repository, dispatchers, stats and mediation provider are the
     * component's shared instances.
     */
    private fun createResolveWaterfall(
        placementId: String,
        adType: AdType,
        uuid: String,
        test: Boolean,
        verbose: Boolean,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
        bannerSize: BannerSize? = null,
        notifierService: NotifierService,
    ): ResolveWaterfall =
        ResolveWaterfall(
            placementId = placementId,
            waterfallRequestFactory = WaterfallRequestFactory(
                placementId,
                adType,
                test,
                verbose,
                SessionParamsRepositoryDefault,
                appDetails,
                deviceProvider,
                statsRepository,
                userPropertiesService,
                appStatusProvider,
                bannerSize,
                cmpEnrichedConsentRepository,
            ),
            adapterLoader = AdapterLoader(
                uuid = uuid,
                mediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
                coroutineDispatchers = coroutineDispatchers,
                application = application,
                activityWeakReference = activityWeakReference,
                loadableFactory = when (adType) {
                    // Only createBanner supplies bannerSize. A BANNER call with the default null
                    // throws IllegalStateException here. The when is used as a value, so every
                    // AdType needs a branch.
                    AdType.BANNER -> BannerLoadableFactory(bannerSize ?: error("Banner size should not be null"))
                    AdType.INTERSTITIAL -> InterstitialLoadableFactory()
                    AdType.REWARDED -> RewardedLoadableFactory()
                }
            ),
            repository = waterfallRepository,
            dispatchers = coroutineDispatchers,
            uuid = uuid,
            statsRepository = statsRepository,
            notifierService = notifierService,
        )

    /**
     * The session params object doubles as bid configuration, and the caller picks the bidder
     * adapter factory: banner-sized for banners, interstitial for both fullscreen types.
     */
    private fun createGetBidsDefault(placementId: String, bidderAdapterFactory: BidderAdapterFactory, application: Application,
                                     activityWeakReference: WeakReference<Activity?>, uuid: String) =
        GetBidsDefault.create(
            placementId = placementId,
            configuration = SessionParamsRepositoryDefault,
            bidderAdapterFactory = bidderAdapterFactory,
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            application = application,
            activityWeakReference = activityWeakReference,
            uuid = uuid,
        )

    /**
     * Builds the per-ad tracking service. The tracking toggle is read at call time, so changing it
     * affects only ads created afterward.
     */
    private fun createNotifierService(
        placementId: String,
        adType: AdType,
        uuid: String,
    ): NotifierService {
        // A new DeviceProviderDefault is built per call rather than reusing the lazy
        // deviceProvider, but both wrap the same xIfaProvider. Passing notifierRepository is the
        // first access that can trigger its lazy creation.
        return NotifierService(
            NotificationPayloadFactory(
                placementId = placementId,
                adType = adType,
                appDetails = appDetails,
                userPropertiesService = userPropertiesService,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                deviceProvider = DeviceProviderDefault(xIfaProvider)
            ),
            notifierRepository,
            XMediatorToggles.trackingEnabled,
            uuid = uuid,
        )
    }
}
