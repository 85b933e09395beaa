/*
 * Pins ConnectionStatus decoding: wire strings match in any case, an enum name such as "ONLINE" or
 * null gives null, an instance passes through, and encode gives the wire string.
 */
package io.telvatec.presence.models

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ConnectionStatusTest {

    @Test
    fun `decode takes an instance or its wire value in any case and encode gives the wire value`() {
        assertEquals(ConnectionStatus.OFFLINE, ConnectionStatus.decode("connection_status_offline"))
        assertEquals(ConnectionStatus.ONLINE, ConnectionStatus.decode(ConnectionStatus.ONLINE))
        assertNull(ConnectionStatus.decode("ONLINE"))
        assertNull(ConnectionStatus.decode(null))
        assertEquals("CONNECTION_STATUS_ONLINE", ConnectionStatus.encode(ConnectionStatus.ONLINE))
    }
}
