/*
 * Exposes one shared IRONSOURCE log Category as Category.ironSource, an extension on Category's
 * companion.
 */
package com.drabenex.xmediator.mediation.ironsource.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val ironSourceLogCategory = Category("IRONSOURCE")

val Category.Companion.ironSource: Category get() = ironSourceLogCategory
