/*
 * Fetches the initialization response from the API inside handleRequest, which yields an Either of
 * HttpError or InitResponse. Before the response is mapped, its toggle list is applied as a side
 * effect: it is stored globally in XMediatorToggles, and it can reset or update the stored remote
 * logging state.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.initialization.InitializationRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.handleRequest

internal class InitializationRepositoryDefault(
    private val api: InitializationApi,
    private val loggerRepository: LoggerRepository
) : InitializationRepository {

    override suspend fun find(initializationRequest: InitializationRequest): Either<HttpError, InitResponse> {
        return handleRequest {
            val requestDto = InitializationRequestDTO.from(initializationRequest)
            api.find(requestDto)
                .also {
                    val internalToggles = it.toggles
                    // The toggles are stored before toInitResponse runs, so code that reads
                    // XMediatorToggles sees the values from the latest init.
                    XMediatorToggles.setInternalToggles(internalToggles)

                    // Reset is checked before enable, so when both toggles arrive the stored
                    // logging data is cleared first and then saved again with the new toggle list.
                    if (internalToggles.contains("xmediator_x3m_remote_logging_reset")) {
                        loggerRepository.clear()
                    }
                    if (internalToggles.contains("xmediator_x3m_remote_logging_enabled")) {
                        loggerRepository.save(internalToggles)
                    }
                }
                .toInitResponse()
        }
    }
}
