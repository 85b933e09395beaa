// The README example: plays the app's part against the stand-in presence server (stubs/standin).
import io.telvatec.presence.Channel
import io.telvatec.presence.PresenceListener
import io.telvatec.presence.Result
import io.telvatec.presence.UserMetadata
import standin.PresenceServer
import kotlin.system.exitProcess

/**
 * Hands each success to the lambda; errors and an invalid token are only printed, so the example
 * never stops on them.
 */
private class Listener(val success: (Any?) -> Unit) : PresenceListener {
    override fun onSuccess(data: Any?) = success(data)

    override fun onError(code: Int?, type: String?, message: String?) = println(">> error $code: $message")

    override fun onTokenInvalid() = println(">> token invalid")
}

/**
 * Polls condition every 50 ms and fails through check with an IllegalStateException once 10
 * seconds pass without it holding.
 */
private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(50)
    }
}

fun main() {
    val server = PresenceServer().start()
    val alice = Channel("alice-token", false, "alice", "lobby", apiServiceUrl = server.url)
    val bob = Channel("bob-token", false, "bob", "lobby", apiServiceUrl = server.url)
    var result: Result? = null
    // A null success keeps the Result already held, so the waits below always read the latest
    // non-null one.
    alice.join(Listener { data -> result = data as Result? ?: result })

    bob.setPresence(true, UserMetadata().apply { put("name", "Bob") }, Listener { println(">> bob's presence set") })
    // Asking for the name as well waits for bob's metadata to reach alice, not only his presence.
    waitFor("bob online with his name") { result?.getOnline()?.any { it.id == "bob" && it.map["name"] != null } == true }
    println(">> alice sees online: ${result!!.getOnline().joinToString { "${it.id} ${it.map}" }}")
    println(">> bob's own metadata: ${bob.getMetaData()}")

    bob.leave()
    waitFor("bob offline") { result!!.getOffline().any { it.id == "bob" } }
    println(">> alice sees offline: ${result!!.getOffline().joinToString { "${it.id} ${it.map}" }}")

    alice.leave()
    server.stop()
    // exitProcess ends the JVM without waiting for other threads still alive.
    exitProcess(0)
}
