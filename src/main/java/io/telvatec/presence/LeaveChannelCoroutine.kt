/*
 * Leaves a channel with two server calls in sequence. It first writes the user's metadata, then
 * reports the user offline at the channel's last sequence number and logs the presence reply.
 */
package io.telvatec.presence

import io.telvatec.logger.Logger
import io.telvatec.presence.models.ConnectionStatus
import io.telvatec.presence.models.SetPresenceRequest
import io.telvatec.presence.models.SetUserDataRequest
import io.telvatec.presence.models.UserData
import io.telvatec.presence.models.UserPresence

internal class LeaveChannelCoroutine(val channel: Channel, val metadata: UserMetadata?) {

    suspend operator fun invoke() {
        // When metadata is null, UserData gets a null map and a null version.
        channel.core.metadataServiceSetUserData(
            SetUserDataRequest(
                UserData(
                    metadata?.map,
                    metadata?.version
                )
            ), channel.getAuthHeaders()
        )

        // Runs only after the metadata call returns, and nothing here catches an exception from
        // either call.
        val response =
            channel.core.presenceServiceSetPresence(SetPresenceRequest(UserPresence(channel.lastSequenceNumber, ConnectionStatus.OFFLINE)), channel.getAuthHeaders())

        Logger.d(channel.logTag) { LeaveResultMessage(response.body)() }
    }
}
