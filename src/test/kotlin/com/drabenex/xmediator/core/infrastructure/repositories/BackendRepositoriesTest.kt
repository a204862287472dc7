package com.drabenex.xmediator.core.infrastructure.repositories

import backend.BackendStandIn
import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.di.getDataStore
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBid
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidResult
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import com.drabenex.xmediator.core.domain.userproperties.buildCustomProperties
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.drabenex.xmediator.core.domain.waterfall.entities.request.Prebid
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.request.impressionTimeout
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceInformation
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.api.interceptors.ResponseErrorLoggerInterceptor
import com.drabenex.xmediator.core.infrastructure.providers.DataStoreXIfaProvider
import com.drabenex.xmediator.core.infrastructure.providers.DeviceProviderDefault
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.drabenex.android.xmediator.unityproxy.logger.SharedPreferencesLoggerRepository as UnityLoggerReader

/** Request and response mapping of the three backend repositories, over Retrofit built as the DI graphs build it. */
@RunWith(RobolectricTestRunner::class)
class BackendRepositoriesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<BackendStandIn>()
    private val appDetails = AppDetails("key1", "android", "0.88.0", "com.example.app", "1.2", "unity-3")
    private val user = UserProperties("u1", buildCustomProperties { addString("tier", "gold") })
    private val device = Device("xifa-1", "15", "Pixel", emptyMap())

    private fun <T> api(json: String, type: Class<T>): Pair<BackendStandIn, T> {
        val server = BackendStandIn.start(json).also { servers += it }
        val client = OkHttpClient().newBuilder().addInterceptor(ResponseErrorLoggerInterceptor()).build()
        val retrofit = Retrofit.Builder().baseUrl(server.url())
            .addConverterFactory(GsonConverterFactory.create()).client(client).build()
        return server to retrofit.create(type)
    }

    /**
     * Walks a dotted path through the parsed JSON, using a segment as a number inside arrays and
     * as a key inside objects, so "prebids.1.id" is the id of the second prebid; a missing key
     * throws with the path and the JSON.
     */
    private fun String.at(path: String): JsonElement = path.split('.').fold(JsonParser.parseString(this)) { e, k ->
        if (e.isJsonArray) e.asJsonArray[k.toInt()] else e.asJsonObject[k] ?: error("no $path in $this")
    }

    /**
     * True when the path resolves; any failure along the way, including a non-numeric segment
     * inside an array, counts as absent.
     */
    private fun String.has(path: String) = runCatching { at(path) }.isSuccess

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        // Init responses write internal toggles and the Unity logging preferences, so both are
        // cleared between tests.
        XMediatorToggles.setInternalToggles(emptySet())
        app.getSharedPreferences("com.drabenex.xmediator.unity.logging", 0).edit().clear().commit()
    }

    @Test
    fun initSendsDeviceAndMapsPartnersTogglesAndRemoteLogging() = runBlocking {
        // Starts with no toggles, so the stats toggle checked below can only come from the
        // response.
        XMediatorToggles.setToggles(emptySet())
        DeviceProperties.initialize(app, DeviceProperties.allProviders)
        DeviceProperties.addCustomProperty(CustomKey.ADS_IFA.key() to "gaid", InfoLevel.LOW)
        // Setting ADS_IFA back to null removes it, so the request carries no ads_ifa.
        DeviceProperties.addCustomProperty(CustomKey.ADS_IFA.key() to null, InfoLevel.LOW)
        // The device is built as production builds it, with the XIFA from the app's DataStore.
        val realDevice = DeviceProviderDefault(DataStoreXIfaProvider(getDataStore(app))).get()
        val (server, initApi) = api(
            """{"toggles": ["xmediator_historic_stats_enabled", "xmediator_x3m_remote_logging_enabled",
              "xmediator_x3m_remote_logging_level_debug", "xmediator_x3m_remote_logging_category_ad_load"],
              "auction_timeout": 1500, "stats_params": {"history_hours": 5, "max_history_hours": 50},
              "retry_load": {"initial_delay": 100, "multiplier": 1.5, "max_delay": 900},
              "networks": [{"id": "al", "name": "AppLovin", "classname": "c.AL", "mode": "client_bidding",
                "params": {"sdk_key": "k"}, "bid_config": {"p1": [{"bid_id": "b1", "ad_type": "interstitial", "bid_type": "video"}]}}]}""",
            InitializationApi::class.java
        )
        val repository = InitializationRepositoryDefault(initApi, SharedPreferencesLoggerRepository(app))
        val request = InitializationRequest(true, false, user, setOf("p1"), appDetails, realDevice, AppStatus(true, listOf("al")))

        val response = (repository.find(request) as Either.Success).value

        val body = server.initRequests().single()
        assertEquals(listOf("gold", "u1"), listOf("tier", "app_user_id").map { body.at("user_properties.$it").asString })
        assertEquals(DataStoreXIfaProvider(getDataStore(app)).provide(), body.at("device.xifa").asString)
        assertTrue(body.has("device.properties.low.screen_width") && body.has("device.properties.medium.total_memory"))
        assertFalse(body.has("device.properties.low.ads_ifa"))

        val slot = BidSlot(AdType.INTERSTITIAL, "b1", BidType.VIDEO)
        // client_bidding maps to CLIENT_BIDDING, and bid_config becomes bid slots per placement.
        assertEquals(Partner("al", "AppLovin", "c.AL", PartnerMode.CLIENT_BIDDING, mapOf("sdk_key" to "k"), mapOf("p1" to listOf(slot))),
            response.partners.single())
        assertEquals(Triple(1500L, 50, 1.5f), response.run { Triple(auctionTimeout, statsParams.maxHistoryHours, retryLoad.multiplier) })
        // Toggles in the response are applied to XMediatorToggles.
        assertTrue(XMediatorToggles.statsLocalEnabled)
        // The remote logging toggles are stored for the Unity logger, which reads back logging
        // enabled at DEBUG and limited to the AD-LOAD category that ad_load maps to.
        val reader = UnityLoggerReader(app, "u1", "key1")
        assertTrue(reader.isLoggingEnabled)
        assertEquals(Level.DEBUG, reader.logConfig.level)
        assertTrue(reader.logConfig.allows(Category("AD-LOAD")) && !reader.logConfig.allowsAnyCategory)

        val (_, resetApi) = api("""{"toggles": ["xmediator_x3m_remote_logging_reset"]}""", InitializationApi::class.java)
        // A response holding only the reset toggle turns remote logging off; its toggle list lacks
        // the stats toggle, so local stats are off too.
        InitializationRepositoryDefault(resetApi, SharedPreferencesLoggerRepository(app)).find(request)
        assertFalse(reader.isLoggingEnabled)
        assertFalse(XMediatorToggles.statsLocalEnabled)

        server.stop()
        // With the server down, the call maps to HttpError.Unexpected.
        assertTrue((repository.find(request) as Either.Error).error is HttpError.Unexpected)
    }

    @Test
    fun waterfallSendsBidsAndMapsInstancesInOrder() = runBlocking {
        val (server, waterfallApi) = api(
            """{"networks": [{"id": "al", "name": "AppLovin", "classname": "c.AL"},
                {"id": "is", "name": "IronSource", "classname": "c.IS", "bid_ecpm": 1.0}],
              "placements": [{"id": "p1", "confidence": {"threshold": 1.5, "timeout": 800}, "auto_refresh": 20000,
                "notify_params": {"np": "w"}, "instances": [{"id": "i1", "name": "Unity", "classname": "c.UN", "ecpm": 2.0,
                "confidence": 5, "timeout": 3000, "params": {"impression_timeout": 2000}, "notify_params": {"ip": "x"}}]},
                {"id": "p2", "instances": []}]}""",
            WaterfallApi::class.java
        )
        val repository = WaterfallRepositoryDefault(waterfallApi)
        // One server bid and two client bids, one of them failed, so the request carries prebids
        // and prebid results of both kinds.
        val bids = BidResult(
            listOf(ServerBidResult(ServerBidConfiguration("is", "IronSource"), Either.Success(ServerBid(mapOf("buyer_uid" to "B"))))),
            listOf(
                ClientBidResult(ClientBidConfiguration("al", "AppLovin", BidSlot(AdType.INTERSTITIAL, "b1", BidType.VIDEO)),
                    Either.Success(Prebid("al", bidIdentifier = "bid-1", ecpm = 3.5f, adType = BidType.VIDEO)), Duration.fromMilliseconds(40)),
                ClientBidResult(ClientBidConfiguration("gam", "GAM", BidSlot(AdType.INTERSTITIAL, "b2")),
                    Either.Error(InstanceError.LoadFailed(3, "NoFill", null)), Duration.fromMilliseconds(70)),
            )
        )
        fun request(placement: String) = WaterfallRequest(
            "s1", false, true, AdType.INTERSTITIAL, placement, buildCustomProperties { addInt("level", 7) }, bids,
            mapOf("req_count" to 2), BannerSize.Phone, appDetails, device, mapOf("al" to 120L), user,
            AppStatus(false, emptyList()), CMPEnrichedConsent(hasUserConsent = true, tcString = "TC")
        )

        val waterfall = (repository.find(request("p1")) as Either.Success).value

        val body = server.waterfallRequests().single()
        // The server bid comes before the client bid in prebids; prebid result 1 is the AppLovin
        // client bid with its 40 ms latency and result 2 the failed bid, whose error is written as
        // code_name (3_NoFill); the Phone banner size sends width 320.
        assertEquals(
            listOf("s1", "interstitial", "7", "is", "B", "al", "bid-1", "video", "40", "3_NoFill", "320", "TC"),
            listOf("session_id", "ad_type", "custom_properties.level", "prebids.0.id", "prebids.0.params.buyer_uid", "prebids.1.id",
                "prebids.1.bid_identifier", "prebids.1.bid_type", "prebid_results.1.latency", "prebid_results.2.error",
                "banner_size.width", "consent.tc_string").map { body.at(it).asString }
        )
        // Consent fields that were not set are left out.
        assertFalse(body.has("consent.do_not_sell"))

        // Bidding networks come back as instances with a -bid suffix; the order here follows ecpm
        // 3.5, 2.0 and 1.0.
        assertEquals(listOf("al-bid", "i1", "is-bid"), waterfall.instances.map { it.id })
        // A client bid instance carries its bid identifier as a param.
        assertEquals("bid-1", waterfall.instances[0].params["bid_identifier"])
        val unity = waterfall.instances[1]
        assertEquals(Triple(5, 3000L, mapOf("ip" to "x")), unity.run { Triple(confidence, timeout, notifyParams) })
        // A bid instance without confidence or timeout gets confidence 0 and an unbounded timeout.
        assertEquals(0 to Long.MAX_VALUE, waterfall.instances[2].let { it.confidence to it.timeout })
        // The confidence threshold of 1.5 maps to the Int 1.
        assertEquals(Triple(1, 800L, 20000L), waterfall.run { Triple(confidenceThreshold, confidenceTimeout, autoRefresh) })
        assertEquals(mapOf("np" to "w"), waterfall.notifyParams)

        val bare = (repository.find(request("p2")) as Either.Success).value
        // A placement without confidence or auto_refresh gets threshold -1, an unbounded
        // confidence timeout and a 30000 ms auto refresh.
        assertEquals(Triple(-1, Long.MAX_VALUE, 30000L), bare.run { Triple(confidenceThreshold, confidenceTimeout, autoRefresh) })

        val failed = (repository.find(request("unknown")) as Either.Error).error
        // The unknown placement gets a 400, which maps to Unexpected with the status at the start
        // of its message.
        assertTrue(failed is HttpError.Unexpected && failed.message.startsWith("400"))
        // The impression timeout is read from the instance params.
        assertEquals(2000L, unity.impressionTimeout)
    }

    @Test
    fun notificationCarriesAttemptedInstancesAndShowError() = runBlocking {
        val (server, notifierApi) = api("{}", NotifierApi::class.java)
        // Each instance's notify params hold its own id, so every sent entry can be matched back
        // to its instance.
        fun info(id: String) = InstanceInformation(id, "N$id", "c.$id", 1.5f, mapOf("n" to id))
        val result = WaterfallResult(
            "w1",
            listOf(
                InstanceResult.Failure(info("a"), Duration.fromMilliseconds(120), InstanceError.Timeout),
                InstanceResult.Success(info("b"), Duration.fromMilliseconds(80), "cr"),
                InstanceResult.Unused(info("c")),
            ),
            "l1", emptyMap(), mapOf("req_count" to 1), buildCustomProperties { addString("lvl", "5") }, null
        )
        val payload = NotificationPayload(
            "p1", "s1", appDetails, result, user, AdType.REWARDED, device, ShowDetails(1500, ShowError.ShowFailed(2, "Timeout"))
        )

        assertTrue(NotifierRepositoryDefault(notifierApi).notify(Event.ImpressionError, payload) is Either.Success)

        val sent = server.notifications().single()
        // The event's name is sent in snake case.
        assertEquals("impression_error", sent.name)
        val body = sent.body
        // The timed-out instance sends error timeout and latency 120; waterfall_position 2 is the
        // 1-based position of the filled instance b; the show error becomes show_failed_2_Timeout.
        assertEquals(
            listOf("s1", "p1", "l1", "w1", "rewarded", "timeout", "120", "b", "2", "5", "show_failed_2_Timeout"),
            listOf("session_id", "placement_id", "lifecycle_id", "waterfall_id", "type", "waterfall_result.0.error",
                "waterfall_result.0.latency", "waterfall_result.1.notify_params.n", "waterfall_position",
                "custom_event_properties.lvl", "show_details.show_error").map { body.at(it).asString }
        )
        // The unused instance is not sent, which leaves two entries.
        assertEquals(2, body.at("waterfall_result").asJsonArray.size())
        // A successful instance carries no error field.
        assertFalse(body.has("waterfall_result.1.error"))
        assertEquals(0, body.at("notify_params").asJsonObject.size())

        server.stop()
        // With the server stopped, the notification returns an error.
        assertTrue(NotifierRepositoryDefault(notifierApi).notify(Event.Click, payload) is Either.Error)
    }
}
