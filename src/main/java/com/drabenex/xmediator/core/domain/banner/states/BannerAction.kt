/*
 * Inputs to the banner state machine: a load request, its three outcomes, and destroy.
 */
package com.drabenex.xmediator.core.domain.banner.states

internal enum class BannerAction { Load, Fill, NoFill, RequestFailed, Destroy }
