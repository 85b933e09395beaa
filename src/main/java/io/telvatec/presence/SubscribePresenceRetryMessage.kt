/*
 * Builds retry log text, reading the channel's retryDelayMs only when invoked.
 */
package io.telvatec.presence

internal class SubscribePresenceRetryMessage(private val channel: Channel) : () -> String by(
    { "Get Presence Failed. Retrying in ${channel.retryDelayMs} ms" }
)
