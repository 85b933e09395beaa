/*
 * Builds leave log text from the presence reply; a null reply prints as null.
 */
package io.telvatec.presence

import io.telvatec.presence.models.SetPresenceResponse

internal class LeaveResultMessage(private val response: SetPresenceResponse?) : () -> String by({

    "Leave | Got result $response"
})
