/*
 * Declares the init call: the request DTO is posted as the JSON body of init, and the suspending
 * call returns the parsed response body.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.InitializationResponseDTO
import retrofit2.http.Body
import retrofit2.http.POST

internal interface InitializationApi {
    // A non-2xx status throws retrofit2.HttpException, which handleRequest turns into an error.
    @POST("init")
    suspend fun find(@Body request: InitializationRequestDTO): InitializationResponseDTO
}
