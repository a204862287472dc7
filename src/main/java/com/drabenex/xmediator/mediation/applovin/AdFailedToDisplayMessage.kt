/*
 * Wraps an AppLovin display error code so that the message text, prefixed with adFailedToDisplay
 * and naming the code, is built only when invoked.
 */
package com.drabenex.xmediator.mediation.applovin

import com.applovin.adview.AppLovinAdViewDisplayErrorCode

internal class AdFailedToDisplayMessage(private val code: AppLovinAdViewDisplayErrorCode) : () -> String {

    override fun invoke(): String = "adFailedToDisplay: ${code.name}"
}
