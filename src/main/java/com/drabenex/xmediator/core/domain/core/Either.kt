/*
 * A two-sided result type. Out variance with Nothing lets Success and Error fit any Either. The
 * extension forms wrap their receiver instead of an argument.
 */
package com.drabenex.xmediator.core.domain.core

/**
 * A result that is either an error of type E or a success value of type V.
 */
sealed class Either<out E, out V> {
    data class Error<out E>(val error: E) : Either<E, Nothing>()
    data class Success<out V>(val value: V) : Either<Nothing, V>()
}

fun <V> success(value: V): Either<Nothing, V> = Either.Success(value)

fun <E> error(error: E): Either<E, Nothing> = Either.Error(error)

@JvmName("asSuccess")
fun <V> V.success(): Either<Nothing, V> = Either.Success(this)

@JvmName("asError")
fun <E> E.error(): Either<E, Nothing> = Either.Error(this)
