package com.drabenex.xmediator.core.domain.tracking

/**
 * The device as sent in requests and notifications: the SDK's own install id (xifa), the OS
 * version, the model and the collected device properties.
 */
data class Device(
    val xifa: String,
    val osVersion: String,
    val model: String,
    val properties: Map<String, Any?>,
)
