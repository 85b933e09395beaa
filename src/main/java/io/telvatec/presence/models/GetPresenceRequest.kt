/*
 * Request model holding an optional starting sequence number and long-poll timeout, both carried
 * as strings.
 */
package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either may be left unset.
 */
@Serializable
data class GetPresenceRequest(
    @SerialName("from_sequence_number")
    val fromSequenceNumber: String? = null,
    @SerialName("long_poll_timeout_millis")
    val longPollTimeoutMillis: String? = null,
)
