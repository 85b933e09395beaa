/*
 * Holds a user's presence as a serializable record with snake_case keys, where any field may be
 * omitted.
 */
package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing status decodes as UNSPECIFIED rather than null.
 */
@Serializable
data class UserPresence(
    @SerialName("sequence_number")
    val sequenceNumber: String? = null,

    @SerialName("status")
    val status: ConnectionStatus? = ConnectionStatus.UNSPECIFIED,

    @SerialName("user_data_version")
    val userDataVersion: String? = null
)
