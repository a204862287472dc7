package com.drabenex.xmediator.healthcheck.domain

/** A named value, e.g. "engine_version" to "2021.3", stored with later events; a key given again replaces its value. */
data class ExternalProperty(val key: String, val value: String)
