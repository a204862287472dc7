/*
 * Adds an appLovin category to Category's companion, backed by one shared instance.
 */
package com.drabenex.xmediator.mediation.applovin.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val appLovinLogCategory = Category("APPLOVIN")

internal val Category.Companion.appLovin: Category get() = appLovinLogCategory
