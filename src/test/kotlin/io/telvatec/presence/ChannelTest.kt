package io.telvatec.presence

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.PresenceServer

class ChannelTest {
    private val server = PresenceServer().start()
    private val channels = mutableListOf<Channel>()

    private class Recorder : PresenceListener {
        val successes = CopyOnWriteArrayList<Any?>()
        val errors = CopyOnWriteArrayList<Int?>()
        /** Ids in onlineRemoved as each Result arrived; a later update clears that delta. */
        val onlineRemoved = CopyOnWriteArraySet<String?>()

        val result: Result? get() = successes.lastOrNull { it != null } as Result?

        override fun onSuccess(data: Any?) {
            (data as? Result)?.getOnlineRemoved()?.mapTo(onlineRemoved) { it.id }
            successes += data
        }

        override fun onError(code: Int?, type: String?, message: String?) {
            errors += code
        }

        override fun onTokenInvalid() {}
    }

    private fun channel(userId: String, isSAT: Boolean = false) =
        Channel("$userId-token", isSAT, userId, "room", apiServiceUrl = server.url).also { channels += it }

    private fun named(name: String) = UserMetadata().apply { put("name", name) }

    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time")
            Thread.sleep(20)
        }
    }

    @AfterEach
    fun leaveAll() {
        channels.forEach { it.leave() }
        server.stop()
    }

    @Test
    fun `join hands bob's presence and metadata to alice's listener`() {
        val joined = Recorder()
        channel("alice").join(joined)
        channel("bob").setPresence(true, named("Bob"))
        eventually { joined.result?.getOnline()?.any { it.id == "bob" && it.map["name"] == "Bob" } == true }
        assertTrue(joined.result!!.getPresence("bob"))
    }

    @Test
    fun `setPresence writes metadata with joinedSessionAt only while online`() {
        val bob = channel("bob")
        val set = Recorder()
        bob.setPresence(true, named("Bob"), set)
        eventually { set.successes.size == 1 }
        assertEquals(setOf("name", "joinedSessionAt"), bob.getMetaData()!!.map.keys)

        // An app may hand the channel's own metadata back.
        bob.setPresence(false, bob.getMetaData(), set)
        eventually { set.successes.size == 2 }
        assertEquals(mapOf("name" to "Bob"), bob.getMetaData()!!.map)
        assertTrue(set.errors.isEmpty())
    }

    @Test
    fun `leave shows bob offline to alice and a join after leave does nothing`() {
        val alice = channel("alice")
        val bob = channel("bob")
        val joined = Recorder()
        alice.join(joined)
        bob.setPresence(true, named("Bob"))
        eventually { joined.result?.getPresence("bob") == true }

        bob.leave()
        eventually { joined.result!!.getOffline().any { it.id == "bob" } && "bob" in joined.onlineRemoved }

        alice.leave()
        alice.join(Recorder())
        assertEquals(JoinState.terminated, alice.joinState)
    }

    @Test
    fun `updateSessionAuthToken replaces the token only on a session-auth channel`() {
        val sessionAuth = channel("carol", isSAT = true)
        val plain = channel("dave")
        val sessionAuthSet = Recorder()
        val plainSet = Recorder()
        sessionAuth.updateSessionAuthToken("")
        plain.updateSessionAuthToken("")
        sessionAuth.setPresence(true, named("Carol"), sessionAuthSet)
        plain.setPresence(true, named("Dave"), plainSet)

        eventually { sessionAuthSet.errors.isNotEmpty() && plainSet.successes.isNotEmpty() }
        assertEquals(listOf(401), sessionAuthSet.errors)
        assertTrue(sessionAuthSet.successes.isEmpty() && plainSet.errors.isEmpty())
    }
}
