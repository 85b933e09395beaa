package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Define the status of the user to be online or offline.
 */
@Serializable
enum class ConnectionStatus(val value: String) {
    /**
     * UNSPECIFIED status will be set when the online status of the user is not set.
     */
    @SerialName(value = "CONNECTION_STATUS_UNSPECIFIED")
    UNSPECIFIED("CONNECTION_STATUS_UNSPECIFIED"),

    /**
     * ONLINE status will be set when the user is online. The value of the status will be set as CONNECTION_STATUS_ONLINE.
     */
    @SerialName(value = "CONNECTION_STATUS_ONLINE")
    ONLINE("CONNECTION_STATUS_ONLINE"),

    /**
     * OFFLINE status will be set when the user is offline. The value of the status will be set as CONNECTION_STATUS_OFFLINE.
     */
    @SerialName(value = "CONNECTION_STATUS_OFFLINE")
    OFFLINE("CONNECTION_STATUS_OFFLINE");

    /**
     * Returns the wire value, so encode yields the serialized name, e.g.
     * "CONNECTION_STATUS_ONLINE".
     */
    override fun toString(): String {
        return value
    }

    companion object {
        fun encode(data: Any?): String? {
            return if (data is ConnectionStatus) data.toString() else null
        }

        /**
         * Accepts an instance itself or its wire value in any letter case, e.g.
         * "connection_status_offline" gives OFFLINE. Bare "ONLINE" does not match. Returns null
         * for null or unmatched input.
         */
        fun decode(data: Any?): ConnectionStatus? {
            return data?.let {
                val lowerData = data.toString().lowercase()
                values().find { value ->
                    data === value || lowerData == value.toString().lowercase()
                }
            }
        }

    }
}
