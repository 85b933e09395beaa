/*
 * Builds log text with the channel's lastSequenceNumber, read when invoked.
 */
package io.telvatec.presence

internal class SubscribePresenceSequenceMessage(private val channel: Channel) : () -> String by(
    { "Invoked subscribePresence on sequence ${channel.lastSequenceNumber}" }
)
