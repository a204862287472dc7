/*
 * Requests a waterfall from the API and maps the Retrofit response into the domain Waterfall. The
 * mapping validates the response and fills defaults for optional fields, all inside handleRequest,
 * so the result is an Either of HttpError or Waterfall.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.utils.handleRequest
import retrofit2.Response

internal class WaterfallRepositoryDefault(private val api: WaterfallApi) : WaterfallRepository {

    override suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall> {
        return handleRequest {
            val bodyDto = WaterfallRequestDTO.from(waterfallRequest)
            val result = api.find(bodyDto)
            mapWaterfall(result)
        }
    }

    private fun mapWaterfall(result: Response<WaterfallResponseDTO>): Waterfall {
        val waterfallEntity = result.body()

        // A non-successful status or an empty body throws IllegalStateException with the code and
        // body in its message, for example "500 - null"; after this check, waterfallEntity is
        // smart-cast to non-null.
        check(result.isSuccessful && waterfallEntity != null) {
            "${result.code()} - $waterfallEntity"
        }

        return Waterfall(
            id = waterfallEntity.waterfallId,
            lifecycleId = waterfallEntity.lifecycleId,
            instances = waterfallEntity
                .instances
                .map { it.toConfiguration() },
            confidenceThreshold = waterfallEntity
                .confidence
                ?.threshold
                ?.toInt() ?: -1,
            confidenceTimeout = waterfallEntity
                .confidence
                ?.timeout ?: Long.MAX_VALUE,
            autoRefresh = waterfallEntity
                .autoRefresh ?: 30000L,
            notifyParams = waterfallEntity
                .notifyParams
        )
    }
}
