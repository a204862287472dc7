/*
 * Adds an adColony category to Category's companion, backed by one shared instance.
 */
package com.drabenex.xmediator.mediation.adcolony.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val adColonyLogCategory = Category("ADCOLONY")

internal val Category.Companion.adColony: Category get() = adColonyLogCategory
