package io.telvatec.presence.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response model for GetUserData
 */
@Serializable
data class GetUserDataResponse(
    @SerialName("user_data")
    val userData: UserData? = null,
)
