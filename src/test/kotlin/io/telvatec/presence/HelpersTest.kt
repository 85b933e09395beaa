/*
 * Checks two helpers: HeaderMapper.toMap turns Ktor headers into a map of name to value list, and
 * ChannelExceptionHandler logs an exception under the "channel" tag.
 */
package io.telvatec.presence

import io.ktor.http.headersOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import presence.http.HeaderMapper

class HelpersTest {

    @Test
    fun `headers map to their value lists`() {
        val headers = HeaderMapper.toMap(headersOf("Accept" to listOf("a", "b"), "X-Id" to listOf("1")))
        assertEquals(mapOf("Accept" to listOf("a", "b"), "X-Id" to listOf("1")), headers)
    }

    @Test
    fun `exception handler logs under the channel's tag`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The stub Logger prints to System.out, so swapping it for a buffer captures the line;
        // finally puts stdout back even if the handler throws.
        System.setOut(PrintStream(out, true))
        try {
            ChannelExceptionHandler(Channel("token", false, "alice", "room"))
                .handleException(EmptyCoroutineContext, IllegalStateException("boom"))
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().startsWith("E/channel: "), out.toString())
    }
}
