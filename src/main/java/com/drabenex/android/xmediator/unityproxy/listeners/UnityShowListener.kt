/*
 * Callback contract for a shown ad, reporting display, impression with its load result and extras,
 * click, dismissal, or a show failure with its error.
 */
package com.drabenex.android.xmediator.unityproxy.listeners

import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto

interface UnityShowListener {
    fun onShowed()

    fun onImpression(loadResult: LoadResultDto, extras: Map<String, Any>)

    fun onClicked()

    fun onDismissed()

    fun onFailedToShow(showError: ShowErrorDto)
}
