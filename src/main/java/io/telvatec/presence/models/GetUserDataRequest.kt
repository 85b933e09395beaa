/*
 * Holds an optional user ID, serialized under the name user_id and null by default.
 */
package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetUserDataRequest(
    @SerialName("user_id")
    val userId: String? = null,
)
