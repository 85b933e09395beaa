/*
 * Exercises Result's bookkeeping: update files users into online and offline by status and returns
 * the ids that are new or whose version changed, along with added and removed deltas;
 * updateMetadata applies a user's data only when its version is not below the user's presence
 * version, and records the update per status until clearMetaDataDeltas.
 */
package io.telvatec.presence

import io.telvatec.presence.models.ConnectionStatus.OFFLINE
import io.telvatec.presence.models.ConnectionStatus.ONLINE
import io.telvatec.presence.models.ConnectionStatus
import io.telvatec.presence.models.UserPresence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ResultTest {

    /**
     * Only status and userDataVersion vary; the sequence number is always "1".
     */
    private fun user(status: ConnectionStatus, version: String = "1") = UserPresence("1", status, version)

    /**
     * Sorted ids, so the asserts do not depend on the order Result returns users in.
     */
    private fun Array<UserMetadata>.ids() = map { it.id }.sortedBy { it }

    @Test
    fun `update files users by status and returns new users and changed versions`() {
        val result = Result()
        assertEquals(listOf("a", "b"), result.update(mapOf("a" to user(ONLINE), "b" to user(OFFLINE))).sorted())
        assertEquals(listOf("a"), result.getOnlineAdded().ids())
        assertEquals(listOf("b"), result.getOfflineAdded().ids())

        // a flips to offline with a new version; b is unchanged.
        assertEquals(listOf("a"), result.update(mapOf("a" to user(OFFLINE, "2"), "b" to user(OFFLINE))))
        assertEquals(listOf("a"), result.getOnlineRemoved().ids())
        assertEquals(listOf("a"), result.getOfflineAdded().ids())
        assertEquals(listOf("a", "b"), result.getOffline().ids())
        assertFalse(result.getPresence("a"))
    }

    @Test
    fun `updateMetadata skips older versions and reports applied ones until cleared`() {
        val result = Result()
        result.update(mapOf("a" to user(ONLINE, "5"), "b" to user(OFFLINE, "5")))
        // Version 4 is below a's presence version 5, so it is skipped and no update is reported.
        result.updateMetadata("a", mapOf("name" to "old"), "4")
        assertTrue(result.getOnlineUpdated().isEmpty())

        result.updateMetadata("a", mapOf("name" to "A"), "5")
        result.updateMetadata("b", mapOf("name" to "B"), "6")
        assertEquals(mapOf("name" to "A"), result.map["a"]!!.map)
        assertEquals(listOf("a"), result.getOnlineUpdated().ids())
        assertEquals(listOf("b"), result.getOfflineUpdated().ids())

        result.clearMetaDataDeltas()
        assertTrue(result.getOnlineUpdated().isEmpty() && result.getOfflineUpdated().isEmpty())
    }
}
