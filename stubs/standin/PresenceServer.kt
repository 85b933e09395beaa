// Stand-in for the presence service (PresenceService and MetadataService over HTTP): a small
// working server on 127.0.0.1 that keeps each channel's presence and user data in memory. It knows
// the caller and the channel from the service token of the sign-in stand-in (AuthClient).
package standin

import com.sun.net.httpserver.HttpServer
import io.telvatec.auth.AuthClient
import io.telvatec.presence.models.ConnectionStatus
import io.telvatec.presence.models.GetPresenceRequest
import io.telvatec.presence.models.GetPresenceResponse
import io.telvatec.presence.models.GetUserDataRequest
import io.telvatec.presence.models.GetUserDataResponse
import io.telvatec.presence.models.SetPresenceRequest
import io.telvatec.presence.models.SetPresenceResponse
import io.telvatec.presence.models.SetUserDataRequest
import io.telvatec.presence.models.SetUserDataResponse
import io.telvatec.presence.models.UserData
import io.telvatec.presence.models.UserPresence
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import presence.http.JsonConfig

/**
 * Listens on any free port; [url] tells where.
 */
class PresenceServer {

    private class ChannelState {
        var sequence = 0L
        val users = HashMap<String, UserPresence>()
        val userData = HashMap<String, UserData>()
    }

    private val json = JsonConfig.getJson()
    private val channels = HashMap<String, ChannelState>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        handle<SetPresenceRequest, SetPresenceResponse>("PresenceService/SetPresence") { state, user, request ->
            state.change {
                val status = request.presence?.status ?: ConnectionStatus.UNSPECIFIED
                users[user] = UserPresence(sequence.toString(), status, userData[user]?.version)
                SetPresenceResponse(sequence.toString(), users.toMap())
            }
        }
        // A long poll: waits while the channel is still at from_sequence_number, at most
        // long_poll_timeout_millis.
        handle<GetPresenceRequest, GetPresenceResponse>("PresenceService/GetPresence") { state, _, request ->
            synchronized(state) {
                val deadline = System.currentTimeMillis() + (request.longPollTimeoutMillis?.toLongOrNull() ?: 0L)
                while (request.fromSequenceNumber == state.sequence.toString()) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) break
                    (state as Object).wait(left)
                }
                GetPresenceResponse(state.sequence.toString(), state.users.size, state.users.toMap())
            }
        }
        handle<SetUserDataRequest, SetUserDataResponse>("MetadataService/SetUserData") { state, user, request ->
            state.change {
                val version = (userData[user]?.version?.toLong() ?: 0L) + 1
                val stored = UserData(request.userData?.data.orEmpty(), version.toString())
                userData[user] = stored
                users[user]?.let { users[user] = it.copy(sequenceNumber = sequence.toString(), userDataVersion = stored.version) }
                SetUserDataResponse(stored)
            }
        }
        handle<GetUserDataRequest, GetUserDataResponse>("MetadataService/GetUserData") { state, _, request ->
            synchronized(state) { GetUserDataResponse(state.userData[request.userId]) }
        }
        server.executor = executor
    }

    fun start(): PresenceServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /**
     * Advances the channel's sequence number, applies the change and wakes its long polls.
     */
    private fun <T> ChannelState.change(block: ChannelState.() -> T): T = synchronized(this) {
        sequence++
        block().also { (this as Object).notifyAll() }
    }

    /**
     * The channel and the user of a service token, or null for a missing or unknown one.
     */
    private fun caller(authorization: String?): Pair<String, String>? {
        val token = authorization?.removePrefix("Bearer ")?.takeIf { it.startsWith(AuthClient.TOKEN_PREFIX) } ?: return null
        val rest = token.removePrefix(AuthClient.TOKEN_PREFIX)
        return if (':' in rest) rest.substringBefore(':') to rest.substringAfter(':') else null
    }

    private inline fun <reified Q, reified A> handle(method: String, crossinline answer: (ChannelState, String, Q) -> A) {
        server.createContext("/telvatec.presence.v1alpha4.$method") { exchange ->
            exchange.use {
                val caller = caller(exchange.requestHeaders.getFirst("Authorization"))
                val (status, text) = if (caller == null) {
                    401 to """{"code":16,"message":"Missing or unknown token"}"""
                } else {
                    val state = synchronized(channels) { channels.getOrPut(caller.first) { ChannelState() } }
                    val request = json.decodeFromString<Q>(exchange.requestBody.readBytes().decodeToString())
                    200 to json.encodeToString(answer(state, caller.second, request))
                }
                val bytes = text.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }
}
