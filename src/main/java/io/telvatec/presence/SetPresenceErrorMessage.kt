/*
 * Builds log text saying a presence post will not be retried, giving its status.
 */
package io.telvatec.presence

import io.telvatec.Response
import io.telvatec.presence.models.SetPresenceResponse

internal class SetPresenceErrorMessage(private val response: Response<SetPresenceResponse>) : () -> String by(
    { "Can't retry because of client error ${response.status}" }
)
