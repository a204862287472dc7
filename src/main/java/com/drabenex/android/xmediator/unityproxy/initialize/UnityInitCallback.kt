/*
 * The callback the Unity side supplies to receive the init outcome as an InitResultDto.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto

/**
 * Implemented on the Unity side; called on the background thread when initialization finishes.
 */
interface UnityInitCallback {
    fun onInitCompleted(initResult: InitResultDto)
}
