/*
 * Checks initialization through XMediatorSdkInstance, XMediatorSdkV2 and Initializer. A first call
 * reports InitResult.Success and a MediationResult naming every network in CONFIG. A repeat with
 * the same key replays that success, and a different key is refused with ReInit. Concurrent calls
 * share one run, and a failed init request is retried by the next call. Results go into
 * CopyOnWriteArrayList because callbacks may arrive on other threads while await polls from the
 * test thread.
 */
package com.drabenex.xmediator.core.delivery

import android.app.Activity
import com.drabenex.xmediator.core.domain.initialization.Initializer
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.initialization.entities.NetworkInitResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    /**
     * Shared body for the V1 and V2 tests: initialize adapts each entry point to one signature, so
     * the same assertions run against both.
     */
    private fun initializesThenReplaysAndRefusesAnotherKey(
        key: String,
        initialize: (Activity, String, (InitResult) -> Unit, (MediationResult) -> Unit) -> Unit,
    ) {
        val activity = startActivity()
        val results = CopyOnWriteArrayList<InitResult>()
        val mediation = CopyOnWriteArrayList<MediationResult>()
        initialize(activity, key, { results += it }, { mediation += it })
        val success = await { results.firstOrNull() } as InitResult.Success
        assertFalse(success.sessionId.isBlank())
        val networks = await { mediation.firstOrNull() }.networks
        // The order follows CONFIG's networks array, and the client bidder TestBidder gets a
        // network init like the rest.
        assertEquals(listOf("AdColony", "AppLovin", "GoogleAdManager", "IronSource", "Unity", "TestBidder"), networks.map { it.name })
        networks.forEach { assertEquals(it.name, NetworkInitResult.Success::class, it::class) }

        initialize(activity, key, { results += it }, { mediation += it })
        initialize(activity, "other-key", { results += it }, { mediation += it })
        // The same key gives back the cached Success, equal to the first one, and other-key gives
        // ReInit without a new init.
        assertEquals(listOf(success, success, InitResult.Error.ReInit), await { results.takeIf { it.size == 3 } })
        // The same-key replay also delivers a MediationResult while the refused key gets none, so
        // there are two in all.
        assertEquals(2, mediation.size)
    }

    @Test
    fun `XMediatorSdk initializes, replays the success for the same key and refuses another key`() {
        val sdk = XMediatorSdkInstance()
        initializesThenReplaysAndRefusesAnotherKey("key-v1") { a, k, r, m -> sdk.initialize(a, k, InitSettings(), r, m) }
        // CONFIG's toggles include xmediator_log_database_queries_disabled, so once the init
        // response is applied this flag reads false.
        assertFalse("toggle from the init response", XMediatorToggles.logDatabaseQueriesEnabled)
        // standIn keeps the init requests of every test in this JVM. The unique key-v1 singles out
        // this test's requests, and a count of one shows the replay sent no second request.
        assertEquals(1, standIn.initRequests().count { json(it)["app"].asJsonObject["app_key"].asString == "key-v1" })
    }

    @Test
    fun `XMediatorSdkV2 initializes, replays the success for the same key and refuses another key`() {
        // XMediatorSdkV2 is called as a single shared object, so this uses KEY, the same key
        // initV2 uses. Any other key would get ReInit once another test had initialized it.
        initializesThenReplaysAndRefusesAnotherKey(KEY) { a, k, r, m -> XMediatorSdkV2.initialize(a, k, InitSettings(), r, m) }
    }

    @Test
    fun `initialize calls made while the first one runs get its results, V1 and V2`() {
        val activity = startActivity()
        val sdk = XMediatorSdkInstance()
        val initializer = Initializer()
        listOf<(String, (InitResult) -> Unit, (MediationResult) -> Unit) -> Unit>(
            { k, r, m -> sdk.initialize(activity, k, InitSettings(), r, m) },
            { k, r, m -> initializer.initialize(activity, k, InitSettings(), r, m) },
        ).forEach { initialize ->
            val results = CopyOnWriteArrayList<InitResult>()
            val mediation = CopyOnWriteArrayList<MediationResult>()
            val record = { result: InitResult -> results += result }
            // The second call comes before any result, the third when only the init result is in.
            initialize(KEY, { record(it); initialize(KEY, record) { m -> mediation += m } }, { mediation += it })
            initialize(KEY, record) { mediation += it }
            // Three calls must get three results, all equal to one another, so there is one
            // distinct value.
            assertEquals(1, await { results.takeIf { it.size == 3 } }.distinct().size)
            assertEquals(InitResult.Success::class, results[0]::class)
            // The mediation results are also joined: three arrivals, one distinct value.
            assertEquals(1, await { mediation.takeIf { it.size == 3 } }.distinct().size)
        }
    }

    @Test
    fun `a failed init request gives RequestFailed and a later call retries`() {
        val activity = startActivity()
        val sdk = XMediatorSdkInstance()
        val results = CopyOnWriteArrayList<InitResult>()
        // makes standIn refuse one init request, so the first call fails.
        standIn.failInits(1)
        sdk.initialize(activity, "key-retry", InitSettings(), { results += it }, {})
        assertEquals(InitResult.Error.RequestFailed, await { results.firstOrNull() })
        // The failure is not cached: this call sends a new request and gets Success.
        sdk.initialize(activity, "key-retry", InitSettings(), { results += it }, {})
        assertEquals(InitResult.Success::class, await { results.getOrNull(1) }::class)
    }
}
