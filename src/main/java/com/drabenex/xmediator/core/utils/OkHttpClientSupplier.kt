/*
 * Builds one OkHttpClient lazily; the returned provider defers its creation until it is first
 * invoked.
 */
package com.drabenex.xmediator.core.utils

import okhttp3.OkHttpClient

/**
 * Supplies the base HTTP client; callers derive their own through newBuilder, sharing its pools.
 */
internal object OkHttpClientSupplier {
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    fun getOkHttpClient(): () -> OkHttpClient = { okHttpClient }
}
