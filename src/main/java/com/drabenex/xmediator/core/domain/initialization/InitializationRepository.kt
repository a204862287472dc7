/*
 * Sends a built init request and suspends for the reply, which is an InitResponse or an HttpError
 * that Initialize reports as RequestFailed.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest

interface InitializationRepository {
    suspend fun find(initializationRequest: InitializationRequest): Either<HttpError, InitResponse>
}
