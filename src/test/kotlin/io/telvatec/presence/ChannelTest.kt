package io.telvatec.presence

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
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

    private fun channel(userId: String, isSAT: Boolean = false, apiUrl: String = server.url) =
        Channel("$userId-token", isSAT, userId, "room", apiServiceUrl = apiUrl).also { channels += it }

    private fun named(name: String) = UserMetadata().apply { put("name", name) }

    /**
     * Polls every 20 ms and fails the test after 10 s; a condition already true returns at once.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time")
            Thread.sleep(20)
        }
    }

    private var fakeApi: HttpServer? = null
    private val fetches = AtomicInteger()

    /**
     * An API whose first GetUserData answer is not JSON. Polls from sequence "0" see x online, later
     * ones x and y after a short wait.
     */
    private fun apiFailingFirstFetch(): String {
        // Port 0 takes a free loopback port; fakeApi keeps the server so leaveAll can stop it.
        val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { fakeApi = it }
        api.createContext("/") { exchange ->
            val request = exchange.requestBody.readBytes().decodeToString()
            val online = """{"status":"CONNECTION_STATUS_ONLINE"}"""
            // Branches are tried in order: from_sequence_number "0" marks the first poll, any
            // other value a later poll that waits 100 ms first; only the first GetUserData across
            // the test gets a body that is not JSON.
            val text = when {
                "\"from_sequence_number\":\"0\"" in request -> """{"sequence_number":"1","users":{"x":$online}}"""
                "from_sequence_number" in request -> """{"sequence_number":"2","users":{"x":$online,"y":$online}}"""
                    .also { Thread.sleep(100) }
                exchange.requestURI.path.endsWith("GetUserData") && fetches.getAndIncrement() == 0 -> "not json"
                else -> """{"user_data":{"data":{"name":"Y"},"version":"1"}}"""
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            // text.length equals the byte count only because every answer here is ASCII.
            exchange.sendResponseHeaders(200, text.length.toLong())
            exchange.responseBody.use { it.write(text.toByteArray()) }
        }
        api.start()
        return "http://127.0.0.1:${api.address.port}"
    }

    @AfterEach
    fun leaveAll() {
        // Channels are left before the servers stop, so their last requests still find a server.
        channels.forEach { it.leave() }
        server.stop()
        fakeApi?.stop(0)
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
    fun `a metadata fetch that fails leaves later users' fetches running`() {
        val joined = Recorder()
        channel("x", apiUrl = apiFailingFirstFetch()).join(joined)
        // x's metadata is the first GetUserData and gets "not json"; y comes with the second poll,
        // and its name "Y" shows fetching went on.
        eventually { joined.result?.map?.get("y")?.map?.get("name") == "Y" }
    }

    @Test
    fun `setPresence writes metadata with joinedSessionAt only while online`() {
        val bob = channel("bob")
        val set = Recorder()
        bob.setPresence(true, named("Bob"), set)
        eventually { set.successes.size == 1 }
        // Going online adds joinedSessionAt beside the name the app gave.
        assertEquals(setOf("name", "joinedSessionAt"), bob.getMetaData()!!.map.keys)

        // An app may hand the channel's own metadata back.
        bob.setPresence(false, bob.getMetaData(), set)
        eventually { set.successes.size == 2 }
        // Going offline drops joinedSessionAt; the map handed back must survive update copying it
        // onto itself.
        assertEquals(mapOf("name" to "Bob"), bob.getMetaData()!!.map)
        assertTrue(set.errors.isEmpty())
    }

    @Test
    fun `setPresence still runs after an earlier call failed`() {
        val y = channel("y", apiUrl = apiFailingFirstFetch())
        val set = Recorder()
        y.setPresence(true, named("Y"))
        // Waits until the first call's GetUserData got the non-JSON body, then allows 200 ms for
        // that failure to play out.
        eventually { fetches.get() == 1 }
        Thread.sleep(200)
        y.setPresence(true, named("Y"), set)
        eventually { set.successes.isNotEmpty() }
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
        // onlineRemoved checks that bob's leave also showed as a delta, not only in the offline
        // list.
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
        // The empty token should reach only the session-auth channel, which then fails with 401;
        // the plain channel keeps its own token.
        sessionAuth.updateSessionAuthToken("")
        plain.updateSessionAuthToken("")
        sessionAuth.setPresence(true, named("Carol"), sessionAuthSet)
        plain.setPresence(true, named("Dave"), plainSet)

        eventually { sessionAuthSet.errors.isNotEmpty() && plainSet.successes.isNotEmpty() }
        assertEquals(listOf(401), sessionAuthSet.errors)
        assertTrue(sessionAuthSet.successes.isEmpty() && plainSet.errors.isEmpty())
    }
}
