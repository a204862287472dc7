/*
 * Checks how handleRequest turns a thrown exception into Either.Error. A socket timeout becomes
 * the shared HttpError.SocketTimeout object, and any other throwable becomes an Unexpected error
 * carrying the exception's message.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelperMethodsTest {
    @Test
    fun handleRequestMapsSocketTimeoutAndOtherThrowables() = runBlocking {
        assertSame(HttpError.SocketTimeout, (handleRequest<Int> { throw SocketTimeoutException() } as Either.Error).error)
        val unexpected = (handleRequest<Int> { throw IOException("refused") } as Either.Error).error
        // The check compares the toString of the error, which includes the message.
        assertEquals("Unexpected(message=refused)", "$unexpected")
    }
}
