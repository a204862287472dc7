/*
 * Show failure reasons. Fullscreen picks one from its state or from a network's own show failure.
 */
package com.drabenex.xmediator.core.domain.core.errors

/**
 * Why an ad could not be shown.
 */
sealed class ShowError(val message: String) {
    object NotRequested : ShowError("Ad was not loaded")

    object Loading : ShowError("Ad is still loading")

    object NoLongerAvailable : ShowError("Ad is no longer available")

    object AlreadyUsed : ShowError("Ad already used")

    /**
     * Both fields default to null, so ShowFailed() reads: Show failed (code: null, name: null).
     */
    class ShowFailed(val adapterCode: Int? = null, val errorName: String? = null) :
        ShowError("Show failed (code: $adapterCode, name: $errorName)") {
        override fun toString() = "ShowFailed(adapterCode=$adapterCode, errorName=$errorName)"
    }

    override fun toString(): String = this::class.java.simpleName
}
