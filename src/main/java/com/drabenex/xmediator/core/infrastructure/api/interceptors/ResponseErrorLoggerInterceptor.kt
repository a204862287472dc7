/*
 * An OkHttp interceptor that lets each request proceed and returns the same response in every
 * case. When the status falls outside 200 to 299, it first logs the method, the full URL, the
 * status code and the start of the body.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.utils.ApiRequest
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs every non-2xx response; the body is peeked, so the caller can still read it.
 */
internal class ResponseErrorLoggerInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isSuccessful) {
            // peekBody copies at most MAX_LOGGED_BODY_BYTES, so a 10000-byte error body logs only
            // its first 4096 bytes, and the original stream stays unread for the caller.
            val body = response.peekBody(MAX_LOGGED_BODY_BYTES).string()
            XMediatorLogger.error(Category.ApiRequest) {
                "${request.method} ${request.url} failed with ${response.code}: $body"
            }
        }
        return response
    }

    private companion object {
        const val MAX_LOGGED_BODY_BYTES = 4096L
    }
}
