/*
 * As a data class, categories compare by value, so modules can add more through companion
 * extensions.
 */
package com.drabenex.xmediator.core.utils.logging

/**
 * The area of the SDK a log line comes from; appenders may filter by it.
 */
data class Category(val value: String) {
    companion object {
        val default = Category("DEFAULT")
        val prebid = Category("PREBID")
        val waterfall = Category("WATERFALL")
        val notifier = Category("NOTIFIER")
    }
}
