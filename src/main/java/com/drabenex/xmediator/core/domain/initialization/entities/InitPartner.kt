package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * What a network is initialized with: its name and its init params.
 */
data class InitPartner(
    val name: String,
    val params: Map<String, Any>,
)
