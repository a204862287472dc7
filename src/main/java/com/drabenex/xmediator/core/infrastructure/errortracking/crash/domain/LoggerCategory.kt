/*
 * Adds a CRASH log category, reachable as Category.crash, for SendCrash.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain

import com.drabenex.xmediator.core.utils.logging.Category

// Crash
private val crashLogCategory = Category("CRASH")
val Category.Companion.crash get() = crashLogCategory
