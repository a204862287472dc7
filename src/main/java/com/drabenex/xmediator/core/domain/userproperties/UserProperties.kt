/*
 * Pairs an optional user id with custom properties; both default to empty values.
 */
package com.drabenex.xmediator.core.domain.userproperties

class UserProperties(
    val userId: String? = null,
    val customProperties: CustomProperties = CustomProperties()
) {

    override fun toString() = "[userId = $userId, customProperties = $customProperties]"

}
