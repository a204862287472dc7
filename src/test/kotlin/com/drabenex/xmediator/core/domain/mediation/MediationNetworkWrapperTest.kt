/*
 * Checks network initialization through the mediation wrapper and the caching of wrappers per
 * adapter class name. The first test makes three callers overlap on an init held back by a gate,
 * then has the network report itself uninitialized, and also checks that a failed init is not
 * retried. The second test counts the lookups the caching provider passes to its underlying
 * provider.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.*
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediationNetworkWrapperTest {
    private val factory = MediationNetworkWrapperFactory(CoroutineDispatchers(io = Dispatchers.IO), FakeStats(), noConsent)
    /**
     * No activity is given: the weak reference holds null.
     */
    private suspend fun MediationNetworkWrapper.init() =
        initIfRequired(InitPartner("n", emptyMap()), RuntimeEnvironment.getApplication(), WeakReference(null))

    @Test
    fun initRunsOnceForConcurrentCallersAgainWhenNetworkLostItAndNeverAfterFailure() = runBlocking {
        val net = FakeNetwork().apply { gate = CompletableDeferred() }
        val wrapper = factory.createFrom(net)
        val callers = List(3) { async(Dispatchers.IO) { wrapper.init() } }
        // Gives the three callers time to reach the held-back init before it is released.
        delay(200)
        net.gate.complete(Unit)
        assertEquals(List(3) { success(Unit) }, callers.awaitAll())
        assertEquals(success(Unit), wrapper.init())
        // Four successful calls, three concurrent and one later, ran the network's init only once.
        assertEquals(1, net.inits)
        // Once the network reports itself uninitialized, the wrapper initializes it again.
        net.initialized = false
        assertEquals(success(Unit), wrapper.init())
        assertEquals(2, net.inits)

        val failing = FakeNetwork().apply { failure = IllegalStateException() }
        val failed = factory.createFrom(failing)
        assertEquals(error(AdapterLoadError.Initialization), failed.init())
        // A failed init is remembered: the second call returns the same error without calling the
        // network again.
        assertEquals(error(AdapterLoadError.Initialization), failed.init())
        assertEquals(1, failing.inits)
    }

    @Test
    fun providerKeepsOneWrapperPerClassNameAndRetriesUnknownOnes() {
        val lookups = mutableListOf<String>()
        val networks = object : MediationNetworkProvider {
            // Records every lookup, so the list below shows which calls reached the underlying
            // provider.
            override fun get(adapterClassName: String) = lookups.add(adapterClassName)
                .let { if (adapterClassName == "bad") error(AdapterLoadError.InvalidClassname) else success(FakeNetwork()) }
        }
        val provider = CachingMediationNetworkWrapperProvider(networks, factory)
        fun get(name: String) = (provider.get(name) as Either.Success).value
        val a = get("a")
        assertSame(a, get("a"))
        assertNotSame(a, get("b"))
        assertEquals(error(AdapterLoadError.InvalidClassname), provider.get("bad"))
        assertEquals(error(AdapterLoadError.InvalidClassname), provider.get("bad"))
        // "a" is looked up once though it is fetched twice, while "bad" is looked up on every
        // call, so errors are not cached.
        assertEquals(listOf("a", "b", "bad", "bad"), lookups)
    }
}
