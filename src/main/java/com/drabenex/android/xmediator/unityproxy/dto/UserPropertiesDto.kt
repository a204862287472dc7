/*
 * Carries a user id and optional custom properties, and converts them into the core UserProperties
 * value.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.userproperties.UserProperties

class UserPropertiesDto(
    val userId: String?,
    val customProperties: CustomPropertiesDto?,
) {
    internal fun toUserProperties(): UserProperties =
        customProperties
            ?.let {
                UserProperties(userId, it.toCustomProperties())
            }
            ?: UserProperties(userId)
}
