/*
 * Defines the INIT logging category once and exposes it as Category.init.
 */
package com.drabenex.xmediator.core.domain.initialization.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val initLogCategory = Category("INIT")

// The initialization log category.
val Category.Companion.init: Category get() = initLogCategory
