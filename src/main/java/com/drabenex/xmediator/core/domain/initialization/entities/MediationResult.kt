/*
 * Wraps a list of per-network initialization outcomes.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

data class MediationResult(val networks: List<NetworkInitResult>)
