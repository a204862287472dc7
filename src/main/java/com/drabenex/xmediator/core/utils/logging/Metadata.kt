package com.drabenex.xmediator.core.utils.logging

/**
 * Facts about the device and user that appenders attach to every log line.
 */
data class Metadata(val deviceCountry: String, val userId: String?)
