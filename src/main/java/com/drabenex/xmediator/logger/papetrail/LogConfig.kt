/*
 * Holds the minimum level, allowed categories and identity fields used to filter remote log
 * entries; category names are compared ignoring case.
 */
package com.drabenex.xmediator.logger.papetrail

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level

class LogConfig(
    internal val level: Level,
    private val categories: Set<Category>,
    internal val userId: String = "",
    internal val appKey: String = "",
    internal val country: String = ""
) {
    /**
     * Works as a wildcard flag: true when the set holds "ANY" in any letter case.
     */
    internal val allowsAnyCategory get() = allows(Category("ANY"))

    internal fun allows(category: Category): Boolean =
        categories.any { it.value.compareTo(category.value, ignoreCase = true) == 0 }
}
