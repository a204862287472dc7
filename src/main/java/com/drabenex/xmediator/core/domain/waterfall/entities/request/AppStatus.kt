/*
 * Holds the app's foreground flag and its initialized networks, together with the provider
 * interface that supplies them for each request.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

/**
 * State of the app when a request is sent: whether it is in the foreground and which networks
 * this session has initialized.
 */
data class AppStatus(
    val foreground: Boolean,
    val initializedNetworks: List<String>,
)

interface AppStatusProvider {
    suspend fun get(): AppStatus
}
