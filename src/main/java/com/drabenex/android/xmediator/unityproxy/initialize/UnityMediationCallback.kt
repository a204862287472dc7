/*
 * The callback the Unity side supplies to receive every network's init outcome in one
 * MediationResultDto.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto

/**
 * Implemented on the Unity side; called on the background thread once the networks are initialized.
 */
interface UnityMediationCallback {
    fun onMediationInitCompleted(mediationResult: MediationResultDto)
}
