/*
 * Checks that the XIFA identifier is created only once, even when the first calls run
 * concurrently, and that a new DataStore over the same file reads it back.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreXIfaProviderTest {

    @Test
    fun xifaIsMadeOnceAndKeptAcrossRestarts() = runBlocking {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "xifa_test.preferences_pb")
        val firstRun = Job()
        val first = DataStoreXIfaProvider(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + firstRun)) { file })

        // Eight concurrent calls must all return the same id.
        val ids = (1..8).map { async(Dispatchers.IO) { first.provide() } }.awaitAll().toSet()
        // Cancelling the first DataStore's scope shuts it down before a second instance opens the
        // same file, since DataStore allows only one active instance per file.
        firstRun.cancelAndJoin()
        val second = DataStoreXIfaProvider(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + Job())) { file })

        assertEquals(1, ids.size)
        // The new instance returns the stored id instead of creating another.
        assertEquals(ids.single(), second.provide())
    }
}
