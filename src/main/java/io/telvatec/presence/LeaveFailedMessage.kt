package io.telvatec.presence

/**
 * Supplies fixed log text for a failure while leaving a channel.
 */
internal object LeaveFailedMessage : () -> String by({ "Exception while leaving channel" })
