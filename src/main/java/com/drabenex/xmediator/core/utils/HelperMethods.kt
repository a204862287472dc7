/*
 * Shared helpers for the mediation core: timing a block, splitting an iterable by type, and
 * wrapping a request as an Either of HttpError or value. They also read fields from waterfall
 * results, look up enum constants by a derived value, shorten UUIDs and run code that swallows
 * exceptions. handleRequest and safeCall log each caught failure, with its message at error or
 * warning level and its stack trace at debug level.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.core.HttpError.SocketTimeout
import com.drabenex.xmediator.core.domain.core.HttpError.Unexpected
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.net.SocketTimeoutException
import java.util.UUID
import kotlinx.coroutines.CancellationException

/**
 * Backs the Category.ApiRequest extension below.
 */
private val logCategory = Category("API-REQUEST")
/**
 * Uses wall-clock time, so a clock change while block runs skews the duration.
 */
internal inline fun <T> measureTimeAndReturn(block: () -> T): Pair<Duration, T> {
    val timeStart = System.currentTimeMillis()
    val result = block()
    val elapsed = System.currentTimeMillis() - timeStart
    return Pair(Duration.fromMilliseconds(elapsed), result)
}

/**
 * Same as above with a supplied clock. E.g. a clock returning 100 and then 350 gives 250 ms.
 */
internal inline fun <T> measureTimeAndReturn(currentTime: () -> Long, block: () -> T): Pair<Duration, T> {
    val timeStart = currentTime()
    val result = block()
    val elapsed = currentTime() - timeStart
    return Pair(Duration.fromMilliseconds(elapsed), result)
}

/**
 * Every element must be an A or a B: anything that is not an A is cast to B.
 */
internal inline fun <reified A : T, reified B : T, T> Iterable<T>.partitionByType(): Pair<List<A>, List<B>> {
    val A = mutableListOf<A>()
    val B = mutableListOf<B>()
    for (element in this) if (element is A) A.add(element) else B.add(element as B)
    return Pair(A, B)
}

/**
 * Every Throwable but a cancellation becomes an error value. Socket timeouts map to SocketTimeout,
 * and anything else to Unexpected with its message, or "" when the message is null.
 */
internal suspend fun <T> handleRequest(retrofitRequest: suspend () -> T): Either<HttpError, T> {
    return try {
        success(retrofitRequest())
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of becoming an error value.
        throw cancellation
    } catch (networkError: Throwable) {
        XMediatorLogger.error(Category.ApiRequest) { "Error: ${networkError.message}" }
        XMediatorLogger.debug(Category.ApiRequest) { "Stacktrace: ${networkError.stackTrace.joinToString("\n")}" }
        error(if (networkError is SocketTimeoutException) SocketTimeout else Unexpected(networkError.message ?: ""))
    }
}

val Category.Companion.ApiRequest: Category
    get() = logCategory

inline fun <reified T> Any.asTypeOrNull(): T? = this as? T

inline fun <reified T> Any.asTypeOrDefault(defaultValue: T): T = (this as? T) ?: defaultValue

/**
 * Name of the first successful instance in the waterfall. Null when no instance succeeded or its
 * information carries no name.
 */
internal val Either.Success<ResolveWaterfallResult.Success>.networkName: String?
    get() = this.value.waterfallResult.instances.filterIsInstance<InstanceResult.Success>().firstOrNull()?.information?.name
/**
 * Same lookup on an unwrapped result.
 */
internal val ResolveWaterfallResult.Success.networkName: String?
    get() = this.waterfallResult.instances.filterIsInstance<InstanceResult.Success>().firstOrNull()?.information?.name

/**
 * 50 when the extras carry no impression timeout.
 */
internal val ResolveWaterfallResult.Success.impressionTimeout: Long
    get() = this.extras.impressionTimeout ?: 50L

/**
 * Applies the function to each constant in declaration order and returns the first whose result
 * equals value, or null if none does.
 */
internal inline fun <reified T : Enum<T>, V> ((T) -> V).find(
    value: V
): T? = enumValues<T>().firstOrNull { this(it) == value }

/**
 * Last dash-separated group of the standard UUID text, i.e. its final 12 hex digits.
 */
internal fun UUID.short() : String = this.toString().split("-").last()

/**
 * Returns func's result, or Unit after calling error and logging when an Exception is thrown.
 * Throwables that are not Exceptions propagate, and the Any? result must be cast by the caller.
 */
internal inline fun <T> safeCall(
    error: (Exception) -> Unit = {}, func: () -> T
): Any? {
    return try {
        func()
    } catch (e: Exception) {
        error(e)
        XMediatorLogger.warning { "Error: ${e.message}" }
        XMediatorLogger.debug { "Stacktrace: ${e.stackTrace.joinToString("\n")}" }
        Unit
    }
}

/**
 * Gives defaultValue when func throws an Exception; otherwise gives func's result.
 */
internal inline fun <T> safeCall(defaultValue: T, func: () -> T): T {
    var result: T = defaultValue
    try {
        result = func()
    } catch (e: Exception) {
        XMediatorLogger.warning { "Error: ${e.message}" }
        XMediatorLogger.debug { "Stacktrace: ${e.stackTrace.joinToString("\n")}" }
    }
    return result
}
