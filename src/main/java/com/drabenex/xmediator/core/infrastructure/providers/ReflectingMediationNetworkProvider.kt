/*
 * Creates a mediation network adapter at runtime from its class name, using the class's
 * no-argument constructor, and turns failures into a logged load error.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class ReflectingMediationNetworkProvider : MediationNetworkProvider {

    override fun get(adapterClassName: String): Either<AdapterLoadError, MediationNetwork> {
        return try {
            // Exceptions such as ClassNotFoundException, InstantiationException,
            // IllegalAccessException, or a ClassCastException when the class is not a
            // MediationNetwork, are caught, logged and returned as InvalidClassname instead of
            // being thrown.
            success(Class.forName(adapterClassName).newInstance() as MediationNetwork)
        } catch (e: Exception) {
            XMediatorLogger.error { "(Reflection) exception: ${e.message}" }
            error(AdapterLoadError.InvalidClassname)
        }
    }
}
