/*
 * Holds typed user key-value properties, built with a chainable Builder or the
 * buildCustomProperties block. Typed getters read them back and return null when a key is missing
 * or its value has another type.
 */
package com.drabenex.xmediator.core.domain.userproperties

data class CustomProperties(private val properties: Map<String, Any> = emptyMap()) {
    class Builder {

        private val properties = mutableMapOf<String, Any>()

        /**
         * Every add method writes into the same map, so adding an existing key replaces its value,
         * even with another type: addInt("a", 1) then addString("a", "x") leaves only "x".
         */
        fun addBoolean(key: String, value: Boolean): Builder {
            properties[key] = value
            return this
        }

        fun addInt(key: String, value: Int): Builder {
            properties[key] = value
            return this
        }

        fun addLong(key: String, value: Long): Builder {
            properties[key] = value
            return this
        }

        fun addFloat(key: String, value: Float): Builder {
            properties[key] = value
            return this
        }

        fun addDouble(key: String, value: Double): Builder {
            properties[key] = value
            return this
        }

        fun addString(key: String, value: String): Builder {
            properties[key] = value
            return this
        }

        fun addStringSet(key: String, value: Set<String>): Builder {
            properties[key] = value
            return this
        }

        fun build() = CustomProperties(properties)

    }

    /**
     * The is-check does no numeric conversion: after addInt("n", 5), getLong("n") returns null
     * because the stored value is an Int.
     */
    fun getInt(key: String): Int? = properties[key].let {
        if (it is Int) it else null
    }

    fun getLong(key: String): Long? = properties[key].let {
        if (it is Long) it else null
    }

    fun getFloat(key: String): Float? = properties[key].let {
        if (it is Float) it else null
    }

    fun getDouble(key: String): Double? = properties[key].let {
        if (it is Double) it else null
    }

    fun getString(key: String): String? = properties[key].let {
        if (it is String) it else null
    }

    /**
     * Only the Set type is checked, not the types of its elements.
     */
    @Suppress("UNCHECKED_CAST")
    fun getStringSet(key: String): Set<String>? = properties[key].let {
        if (it is Set<*>) it as Set<String> else null
    }

    fun getAll(): Map<String, Any> {
        return properties
    }

}

/**
 * Applies the block to a fresh Builder and then builds the result.
 */
fun buildCustomProperties(block: CustomProperties.Builder.() -> Unit): CustomProperties {
    return CustomProperties.Builder().apply(block).build()
}
