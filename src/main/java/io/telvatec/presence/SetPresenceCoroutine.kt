/*
 * Sends the user's metadata, then posts presence in a loop until the channel's join state is
 * terminated. When presence is false, the first successful post ends the loop; otherwise each
 * success waits requestTimeoutMs before the next post. A failed status is passed to the listener.
 * A 4xx failure stops the loop, and any other failure retries after retryDelayMs.
 */
package io.telvatec.presence

import io.telvatec.logger.Logger
import io.telvatec.presence.models.ConnectionStatus
import kotlinx.coroutines.delay

internal class SetPresenceCoroutine(
    val channel: Channel,
    val metadata: UserMetadata?,
    val connection: ConnectionStatus?,
    val presence: Boolean
) {

    suspend operator fun invoke() {

        // Throws if metadata is null, so no presence is posted in that case.
        channel.updateMetadata(metadata!!)

        // Posts presence until the channel terminates; while present, repeats as a heartbeat.
        while (channel.joinState != JoinState.terminated) {

            try {
                val response = channel.postPresence(connection)

                Logger.d(channel.logTag) { SetPresenceResultMessage(presence, response)() }

                when {
                    response.success -> {
                        if (!presence) return
                        delay(channel.requestTimeoutMs)
                    }

                    else -> {
                        channel.setPresenceListener?.onError(
                            response.status,
                            null,
                            null
                        )

                        // For example, status 403 is logged and stops the loop, while 503 falls
                        // through to the retry delay below.
                        if (response.status in 400..499) {
                            Logger.w(channel.logTag) { SetPresenceErrorMessage(response)() }
                            return
                        }

                        delay(channel.retryDelayMs)
                    }
                }
            } catch (exception: Throwable) {
                // Any throw, including one from the listener, waits retryDelayMs, logs the error,
                // and then rechecks the loop condition.
                delay(channel.retryDelayMs)
                Logger.e(channel.logTag, exception, PostPresenceFailedMessage)
            }
        }
    }
}
