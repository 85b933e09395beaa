/*
 * Serializable model holding a sequence_number string and a string-keyed map of presences, both
 * null when absent.
 */
package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetPresenceResponse(
    @SerialName("sequence_number")
    val sequenceNumber: String? = null,
    val users: Map<String, UserPresence>? = null,
)
