package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request model for SetUserData
 */
@Serializable
data class SetUserDataRequest(
    @SerialName("user_data")
    val userData: UserData? = null,
)
