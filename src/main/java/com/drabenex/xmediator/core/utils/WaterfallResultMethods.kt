package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult

// Kept apart from HelperMethods.kt, whose networkName/impressionTimeout getters have these JVM signatures.
internal fun getNetworkName(result: ResolveWaterfallResult.Success): String? = result.networkName

internal fun ResolveWaterfallResult.Success.getImpressionTimeout(): Long = impressionTimeout
