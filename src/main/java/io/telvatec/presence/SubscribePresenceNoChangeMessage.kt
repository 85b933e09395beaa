package io.telvatec.presence

/**
 * Fixed log text for a long-poll reply whose sequence number has not changed.
 */
internal object SubscribePresenceNoChangeMessage : () -> String by(
    { "Long poll update: No sequence number change. Not updating clients." }
)
