package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response model for GetPresence
 */
@Serializable
data class GetPresenceResponse(
    @SerialName("sequence_number")
    val sequenceNumber: String? = null,
    @SerialName("total")
    val total: Int? = null,
    @SerialName("users")
    val users: Map<String, UserPresence>? = null,
)
