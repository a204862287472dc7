/*
 * Levels are ordered by verbosity, from DEBUG at 0 to ERROR at 3.
 */
package com.drabenex.xmediator.core.utils.logging

/**
 * Log levels; a smaller verbosity is more verbose.
 */
enum class Level(val verbosity: Int) {
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3)
}
