/*
 * Turns an untyped key-value map into core CustomProperties by checking each value's runtime type.
 * Java callers can fill a mutable map through the static put helpers, wrap it in this class, then
 * call toCustomProperties.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.userproperties.buildCustomProperties

class CustomPropertiesDto(val properties: Map<String, Any>) {

    fun toCustomProperties(): CustomProperties = buildCustomProperties {
        // A value of any type not listed, such as Short or a nested Map, matches no branch and is
        // silently dropped. Collections and arrays become sets of each element's toString, so [1,
        // "1"] yields {"1"}.
        properties.forEach { (key: String, value) ->
            when(value) {
                is Boolean -> addBoolean(key, value)
                is Int -> addInt(key, value)
                is Long -> addLong(key, value)
                is Float -> addFloat(key, value)
                is Double -> addDouble(key, value)
                is String -> addString(key, value)
                is Collection<*> -> addStringSet(key, value.map{ it.toString() }.toSet())
                is Array<*> -> addStringSet(key, value.map{ it.toString() }.toSet())
            }
        }
    }

    companion object {
        @JvmStatic
        fun putInt(map: MutableMap<String, Any>, key: String, value: Int) {
            map[key] = value
        }

        @JvmStatic
        fun putFloat(map: MutableMap<String, Any>, key: String, value: Float) {
            map[key] = value
        }

        @JvmStatic
        fun putDouble(map: MutableMap<String, Any>, key: String, value: Double) {
            map[key] = value
        }

        @JvmStatic
        fun putString(map: MutableMap<String, Any>, key: String, value: String) {
            map[key] = value
        }

        @JvmStatic
        fun putBool(map: MutableMap<String, Any>, key: String, value: Boolean) {
            map[key] = value
        }

        /**
         * Stores the raw Array, which toCustomProperties later reads through its Array branch.
         */
        @JvmStatic
        fun putStringSet(map: MutableMap<String, Any>, key: String, value: Array<String>) {
            map[key] = value
        }
    }
}
