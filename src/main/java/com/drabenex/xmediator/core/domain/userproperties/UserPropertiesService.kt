/*
 * Keeps the latest UserProperties in memory, starting from an empty one; each update replaces the
 * whole object.
 */
package com.drabenex.xmediator.core.domain.userproperties

class UserPropertiesService {
    private var userProperties = UserProperties()

    fun update(userProperties: UserProperties) {
        this.userProperties = userProperties
    }

    fun getAllProperties(): UserProperties = userProperties
}
