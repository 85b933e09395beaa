/*
 * Builds one-line log text for a presence post. It shows the presence flag, success, status and
 * the reply's sequence number, which prints as null when there is no body.
 */
package io.telvatec.presence

import io.telvatec.Response
import io.telvatec.presence.models.SetPresenceResponse

internal class SetPresenceResultMessage(
    private val presence: Boolean,
    private val response: Response<SetPresenceResponse>
) : () -> String by(
    {
        "SetPresence Request| " +
            "presence : $presence | " +
            "success : ${response.success} | " +
            "status : ${response.status} | " +
            "userDataVersion : ${response.body?.sequenceNumber}"
    }
)
