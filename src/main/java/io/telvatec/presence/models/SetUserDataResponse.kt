package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response model for SetUserData
 */
@Serializable
data class SetUserDataResponse(
    @SerialName("user_data")
    val userData: UserData? = null,
)
