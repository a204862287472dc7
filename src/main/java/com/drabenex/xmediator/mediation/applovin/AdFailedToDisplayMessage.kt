package com.drabenex.xmediator.mediation.applovin

import com.applovin.adview.AppLovinAdViewDisplayErrorCode
import kotlin.jvm.internal.Lambda

/**
 * Builds the text only when invoked, from the error code's enum name.
 */
internal class AdFailedToDisplayMessage(private val code: AppLovinAdViewDisplayErrorCode) :
    Lambda<String>(0), () -> String {

    override fun invoke(): String = "adFailedToDisplay: ${code.name}"
}
