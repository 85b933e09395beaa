/*
 * Builds log text for a presence subscription reply, showing the next sequence requested and the
 * reply's status.
 */
package io.telvatec.presence

import io.telvatec.Response
import io.telvatec.presence.models.GetPresenceResponse

internal class SubscribePresenceResultMessage(
    private val nextSequence: String,
    private val response: Response<GetPresenceResponse>
) : () -> String by(
    {
        "subscribePresence | " +
            "nextSequence : $nextSequence | " +
            "status : ${response.status}"
    }
)
