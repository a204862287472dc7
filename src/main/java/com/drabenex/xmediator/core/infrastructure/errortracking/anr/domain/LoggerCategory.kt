/*
 * Adds an ANR logging category, reachable as Category.anr and backed by a single shared instance.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain

import com.drabenex.xmediator.core.utils.logging.Category

private val anrLogCategory = Category("ANR")

internal val Category.Companion.anr: Category get() = anrLogCategory
