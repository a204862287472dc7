/*
 * Turns UserProperties into a mutable string-keyed map, with the user id under a fixed key when
 * present, followed by every custom property.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.userproperties.UserProperties

internal class UserPropertiesDto private constructor() {

    companion object {

        internal fun from(userProperties: UserProperties) = mutableMapOf<String, Any>().apply {
            userProperties.userId?.let { userId -> set(USER_ID_KEY, userId) }
            // This runs after the user id is set, so a custom property using the same key replaces
            // it.
            putAll(userProperties.customProperties.getAll())
        }

        private const val USER_ID_KEY = "app_user_id"
    }
}
