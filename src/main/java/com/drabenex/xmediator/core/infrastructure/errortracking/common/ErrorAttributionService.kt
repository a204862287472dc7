/*
 * Decides whether an error belongs to this SDK or a bundled ad network by matching stack frame
 * class names against a fixed set of package prefixes. The Throwable overload walks the cause
 * chain and passes each throwable's frames to the array overload. That overload returns true at
 * the first matching frame.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

internal class ErrorAttributionService {

    fun isRelatedToXMediator(throwable: Throwable): Boolean {
        var curEx: Throwable? = throwable
        var prevEx: Throwable? = null
        // The prevEx check keeps a throwable that is its own cause from looping forever.
        while (curEx != null && curEx != prevEx) {
            if (isRelatedToXMediator(curEx.stackTrace)) return true
            prevEx = curEx
            curEx = curEx.cause
        }

        return false
    }

    fun isRelatedToXMediator(stacktrace: Array<StackTraceElement>): Boolean =
        stacktrace.any { stackTraceElement ->
            staticRules.any { rule -> stackTraceElement.className.startsWith(rule) }
        }

    private companion object {
        val staticRules = setOf(
            "com.drabenex.xmediator",
            "com.drabenex.android.xmediator",
            // Ad Networks
            "com.adcolony.sdk",
            "com.advg",
            "com.amazon.device.ads",
            "com.chartboost.sdk",
            "com.criteo.publisher",
            "com.facebook.ads",
            "com.fyber.inneractive.sdk",
            "com.iab.omid.library.fyber",
            "com.google.android.gms.ads",
            "com.hyprmx.android",
            "com.iab.omid.library.jungroup",
            "com.ironsource",
            "com.mbridge.msdk",
            "com.ogury.core",
            "com.iab.omid.library.oguryco",
            "io.presage",
            "com.bytedance",
            "com.bykv.vk.openvk",
            "com.apm.insight",
            "com.drabenex.xmediator.mediation.ra",
            "io.bidmachine",
            "com.explorestack",
            "com.startapp",
            "com.iab.omid.library.startio",
            "com.unity3d",
            "com.vungle.warren",
            "com.pollfish"
        )
    }
}
