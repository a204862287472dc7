/*
 * Builds AdColony initialization settings from a loosely typed map and combines successive
 * configurations for the same app. createFrom reads each entry through its string form and
 * requires app_id and zone_ids. It always folds the single zone_id into the zone set. merge keeps
 * the union of zone ids, takes every other field from the newer params, and refuses params whose
 * appId differs. Both functions report problems as InvalidConfiguration inside Either instead of
 * throwing.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.adcolony.utils.adColony

data class AdColonyInitParams(
    val appId: String,
    val zoneIds: MutableSet<String>,
    val zoneId: String?,
    val test: Boolean,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val economicArea: String?
) {

    fun merge(initParams: AdColonyInitParams): Either<AdapterLoadError, AdColonyInitParams> {
        return if (appId != initParams.appId) {
            error(AdapterLoadError.InvalidConfiguration)
        } else {
            val appId = initParams.appId
            // The result is a new set, so neither input is changed. For example, {a, b} merged
            // with {b, c} and zoneId d gives {a, b, c, d}.
            val zoneIds = (this.zoneIds + initParams.zoneIds).toMutableSet()
            initParams.zoneId?.let { zoneIds.add(it) }
            // The newer values win even when they are null, so a null consent in initParams clears
            // an earlier one.
            val zoneId = initParams.zoneId
            val test = initParams.test
            val hasUserConsent = initParams.hasUserConsent
            val doNotSell = initParams.doNotSell
            val economicArea = initParams.economicArea

            success(
                AdColonyInitParams(
                    appId,
                    zoneIds,
                    zoneId,
                    test,
                    hasUserConsent,
                    doNotSell,
                    economicArea
                )
            )
        }
    }

    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, AdColonyInitParams> {
            val appId: String? = params["app_id"]?.toString()
            // Trimming and splitting on commas with surrounding whitespace turns " z1 , z2,z3 "
            // into {z1, z2, z3}, and any duplicates collapse in the set.
            val zoneIds: MutableSet<String>? = params["zone_ids"]?.toString()
                ?.trim()
                ?.split("\\s*,\\s*".toRegex())
                ?.toMutableSet()
            val zoneId: String? = params["zone_id"]?.toString()
            // toBoolean gives true only for "true" in any letter case, so a missing key or any
            // other text gives false.
            val test: Boolean = params["test"]?.toString()?.toBoolean() ?: false
            // Unlike test, a missing key here stays null, which keeps "not provided" apart from
            // false.
            val hasUserConsent = params["com_drabenex_xmediator_has_user_consent"]?.toString()?.toBoolean()
            val doNotSell: Boolean? = params["com_drabenex_xmediator_do_not_sell"]?.toString()?.toBoolean()
            val economicArea: String? = params["com_drabenex_xmediator_economic_area"]?.toString()

            // zone_ids is required, while zone_id is optional.
            return if (appId.isNullOrBlank() || zoneIds == null) {
                XMediatorLogger.error(Category.adColony) { "Init: params error $params" }
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                // The single zone is added to the freshly built set so it is always part of
                // zoneIds.
                zoneId?.let { zoneIds.add(it) }
                return success(
                    AdColonyInitParams(
                        appId,
                        zoneIds,
                        zoneId,
                        test,
                        hasUserConsent,
                        doNotSell,
                        economicArea
                    )
                )
            }
        }
    }
}
