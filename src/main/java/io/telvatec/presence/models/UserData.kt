package io.telvatec.presence.models

import kotlinx.serialization.Serializable

// [data] is a map of user data, [version] is the version of that data.
@Serializable
data class UserData(
    val data: Map<String, String>? = null,
    val version: String? = null
)
