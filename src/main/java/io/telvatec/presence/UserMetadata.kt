package io.telvatec.presence

import io.telvatec.presence.models.UserData

/**
 * A user's metadata map with its version, id and presence.
 */
class UserMetadata {
    val map: HashMap<String, String> = hashMapOf()
    var version: String? = null
    var id: String? = null
    var presence: Boolean = false

    val isPresent: Boolean
        get() = presence

    /**
     * The map and version as sent to SetUserData.
     */
    val data: UserData
        get() = UserData(map, version)

    fun put(key: String, value: String) {
        map[key] = value
    }

    /**
     * Leaves the map equal to userData. It is copied first, as userData may be this map itself.
     */
    fun update(userData: Map<String, String>) {
        val copy = HashMap(userData)
        map.clear()
        map.putAll(copy)
    }

    override fun toString(): String = "UserMetadata(id=$id, presence=$presence, version=$version, map=$map)"
}
