/*
 * Links each partner mode to its string value; parse matches those strings exactly and is
 * case-sensitive.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

enum class PartnerMode(val value: String) {
    MEDIATION("mediation"),
    CLIENT_BIDDING("client_bidding"),
    SERVER_BIDDING("server_bidding");

    companion object {
        @SuppressWarnings("ComplexCondition")
        fun parse(value: String) = when (value) {
            MEDIATION.value -> MEDIATION
            CLIENT_BIDDING.value -> CLIENT_BIDDING
            SERVER_BIDDING.value -> SERVER_BIDDING
            else -> error("Unknown Mode: $value")
        }
    }
}
