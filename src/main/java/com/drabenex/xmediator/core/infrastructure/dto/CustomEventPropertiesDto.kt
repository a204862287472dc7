/*
 * Turns custom properties into a plain map for serialization by returning what getAll() gives.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.userproperties.CustomProperties

class CustomEventPropertiesDto private constructor() {
    companion object {
        fun from(customProperties: CustomProperties): Map<String, Any> = customProperties.getAll()
    }
}
