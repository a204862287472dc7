/*
 * Backend failure kinds: a socket-timeout singleton and an Unexpected class carrying a free-text
 * message, each with a readable toString.
 */
package com.drabenex.xmediator.core.domain.core

/**
 * Why a request to the backend failed.
 */
sealed class HttpError(val message: String) {
    object SocketTimeout : HttpError("Socket timeout") {
        override fun toString(): String = "SocketTimeout"
    }

    class Unexpected(message: String) : HttpError(message) {
        override fun toString(): String = "Unexpected(message=$message)"
    }
}
