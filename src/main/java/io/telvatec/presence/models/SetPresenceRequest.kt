/*
 * Serializable model pairing an optional presence with a version string written under the key
 * user_data_version.
 */
package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetPresenceRequest(
    val presence: UserPresence? = null,
    @SerialName("user_data_version")
    val userDataVersion: String? = null,
)
