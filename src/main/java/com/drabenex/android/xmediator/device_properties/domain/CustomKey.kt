/*
 * Keys outside Key; key() turns each into its stored lowercase name.
 */
package com.drabenex.android.xmediator.device_properties.domain

/** Properties added from outside the providers through DeviceProperties.addCustomProperty. */
enum class CustomKey {
    ADS_IFA
}
