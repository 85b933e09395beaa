/*
 * Keeps one UserMetadata entry per user id and derives the online and offline lists from each
 * entry's isPresent flag. update merges a presence snapshot into the map. It refills the added and
 * removed delta lists from scratch and returns the ids that are new or whose data version differs.
 * updateMetadata applies user data whose version is not older than the stored one and appends the
 * entry to an updated list. Those updated lists persist across update calls until
 * clearMetaDataDeltas runs, while presence deltas reset on every update.
 */
package io.telvatec.presence

import io.telvatec.presence.models.ConnectionStatus
import io.telvatec.presence.models.UserPresence
import kotlin.js.ExperimentalJsExport

@ExperimentalJsExport
class Result {

    /**
     * Keyed by user id; entries leave only through clear, so a user absent from a later snapshot
     * keeps its last presence.
     */
    private val userMetadata = hashMapOf<String, UserMetadata>()

    private val onlineAdded = mutableListOf<UserMetadata>()
    private val onlineRemoved = mutableListOf<UserMetadata>()
    private val onlineUpdated = mutableListOf<UserMetadata>()

    private val offlineAdded = mutableListOf<UserMetadata>()
    private val offlineRemoved = mutableListOf<UserMetadata>()
    private val offlineUpdated = mutableListOf<UserMetadata>()


    /**
     * Builds a new array on each call by scanning the map, so its order follows HashMap iteration
     * rather than insertion.
     */
    fun getOnline(): Array<UserMetadata> {
        val items = mutableListOf<UserMetadata>()
        for(entry in userMetadata) {
            if(entry.value.isPresent) {
                items.add(entry.value)
            }
        }
        return items.toTypedArray()
    }

    fun getOffline(): Array<UserMetadata> {
        val items = mutableListOf<UserMetadata>()
        for(entry in userMetadata) {
            if(!entry.value.isPresent) {
                items.add(entry.value)
            }
        }
        return items.toTypedArray()
    }

    /**
     * Each getter returns a copy, so callers cannot alter the stored delta lists.
     */
    fun getOnlineAdded(): Array<UserMetadata> = onlineAdded.toTypedArray()

    fun getOnlineRemoved(): Array<UserMetadata> = onlineRemoved.toTypedArray()

    fun getOnlineUpdated(): Array<UserMetadata> = onlineUpdated.toTypedArray()

    fun getOfflineAdded(): Array<UserMetadata> = offlineAdded.toTypedArray()

    fun getOfflineRemoved(): Array<UserMetadata> = offlineRemoved.toTypedArray()

    fun getOfflineUpdated(): Array<UserMetadata> = offlineUpdated.toTypedArray()



    internal val map get() = userMetadata

    /**
     * Only ONLINE counts as present, so UNSPECIFIED and null statuses are treated as offline. For
     * example, a stored online user reported OFFLINE goes into onlineRemoved and offlineAdded.
     */
    internal fun update(other: Map<String, UserPresence>): MutableList<String> {
        clearPresenceDeltas()

        val userIdsToUpdate = mutableListOf<String>()
        for(entry in other) {
            println("userId : ${entry.key}  | present : ${entry.value.status?.name} | version : ${entry.value.userDataVersion}")
            val existing = userMetadata[entry.key]
            // A new user is always returned for a metadata update and lands in exactly one added
            // list.
            if (existing == null) {
                val item = UserMetadata().apply {
                    this.id = entry.key
                    this.version = entry.value.userDataVersion
                }
                userIdsToUpdate.add(entry.key)
                if(entry.value.status == ConnectionStatus.ONLINE) {
                    onlineAdded.add(item)
                } else {
                    offlineAdded.add(item)
                }
                userMetadata[entry.key] = item.apply { this.presence = (entry.value.status == ConnectionStatus.ONLINE) }
            } else {
                // Any difference counts, including a change to or from null, not only a higher
                // version.
                if(entry.value.userDataVersion != existing.version) {
                    existing.version = entry.value.userDataVersion
                    userIdsToUpdate.add(entry.key)
                }
                if(entry.value.status==ConnectionStatus.ONLINE) {
                    if(!existing.isPresent) {
                        onlineAdded.add(existing)
                        offlineRemoved.add(existing)
                    }
                } else {
                    if(existing.isPresent) {
                        onlineRemoved.add(existing)
                        offlineAdded.add(existing)
                    }
                }
                existing.presence = (entry.value.status == ConnectionStatus.ONLINE)
                userMetadata[entry.key] = existing
            }
        }
        println("Online : ${getOnline().size} | Offline : ${getOffline().size} | versionsToUpdate : ${userIdsToUpdate.joinToString(",","[","]")} ")
        return userIdsToUpdate
    }

    internal fun clearPresenceDeltas() {
        onlineAdded.clear()
        onlineRemoved.clear()

        offlineAdded.clear()
        offlineRemoved.clear()
    }

    /**
     * update does not reset these lists, so entries from updateMetadata accumulate until this is
     * called.
     */
    fun clearMetaDataDeltas() {
        onlineUpdated.clear()
        offlineUpdated.clear()
    }

    /**
     * Unknown ids report false.
     */
    fun getPresence(userId: String): Boolean {
        val user = userMetadata[userId]
        return  user?.isPresent?:false
    }

    internal fun updateMetadata(userId : String,
                       userData: Map<String,String>,
                       userDataVersion: String?) {
        var existing = userMetadata[userId]
        // Throws NumberFormatException if the stored version is not numeric text.
        val existingVersion = userMetadata[userId]?.version?.toLong()
        if(existing == null) {
            existing = UserMetadata().apply {
                this.id = userId
            }
        }
        // Only a strictly older version is rejected, which lets data through when update has
        // already stored the same version. Stored "5" with incoming "5" applies, "4" is skipped, a
        // null incoming version is skipped, and no stored version applies.
        val shouldUpdate = !(userDataVersion == null || existingVersion != null && userDataVersion.toLong() < existingVersion)
        println("updateMetadata userId: $userId | userDataVersion : $userDataVersion | existingVersion : ${userMetadata[userId]?.version} | shouldUpdate : $shouldUpdate")
        // The updated list is chosen from current presence, so a user first seen offline goes to
        // offlineUpdated.
        if(shouldUpdate) {
            existing.id = userId
            existing.version = userDataVersion
            existing.update(userData)
            userMetadata[userId] = existing
            (if (existing.isPresent) onlineUpdated else offlineUpdated).add(existing)
        }
    }

    /**
     * Resets the map and both kinds of delta lists.
     */
    internal fun clear() {
        userMetadata.clear()
        clearMetaDataDeltas()
        clearPresenceDeltas()
    }
}
