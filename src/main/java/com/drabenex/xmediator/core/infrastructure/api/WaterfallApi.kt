/*
 * Declares the waterfall call.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface WaterfallApi {
    /**
     * Because it returns Response, a non-2xx status does not throw here, so the caller must check
     * isSuccessful and handle a null body().
     */
    @POST("waterfall")
    suspend fun find(@Body request: WaterfallRequestDTO): Response<WaterfallResponseDTO>
}
