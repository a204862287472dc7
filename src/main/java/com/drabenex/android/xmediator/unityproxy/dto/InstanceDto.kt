/*
 * Flattens a waterfall's instance results into InstanceDto objects. toInstancesDtoArray keeps the
 * order of instances and maps each one through toInstanceDto. toInstanceDto picks a result code
 * and hands off to buildInstanceDto, which copies the shared instance information and leaves null
 * any field the case does not pass.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceInformation
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

/**
 * result is -1, 0 or 1, as set below; ecpm comes from the instance information, not from the
 * outcome.
 */
class InstanceDto(
    val result: Int,
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val latency: Long?,
    val creativeId: String?,
    val error: InstanceErrorDto?
)

/**
 * An empty waterfall gives an empty array.
 */
internal fun WaterfallResult.toInstancesDtoArray(): Array<InstanceDto> = instances.map { it.toInstanceDto() }.toTypedArray()

/**
 * Result codes are -1 for failure, 0 for success and 1 for unused. Latency is sent in
 * milliseconds. Unused instances carry no latency, creative id or error, and failures carry no
 * creative id.
 */
private fun InstanceResult.toInstanceDto(): InstanceDto = when(this) {
    is InstanceResult.Failure -> buildInstanceDto(
        result = -1,
        information = information,
        latency = latency.inMilliseconds(),
        error = error.toInstanceErrorDto()
    )
    is InstanceResult.Success -> buildInstanceDto(
        result = 0,
        information = information,
        latency = latency.inMilliseconds(),
        creativeId = creativeId
    )
    is InstanceResult.Unused -> buildInstanceDto(
        result = 1,
        information = information
    )
}

/**
 * The null defaults let each case pass only the fields it has; id, name, classname and ecpm always
 * come from information.
 */
private fun buildInstanceDto(
    result: Int,
    information: InstanceInformation,
    latency: Long? = null,
    creativeId: String? = null,
    error: InstanceErrorDto? = null
) = InstanceDto(
    result = result,
    id = information.id,
    name = information.name,
    classname = information.classname,
    ecpm = information.ecpm,
    latency = latency,
    creativeId = creativeId,
    error = error
)
