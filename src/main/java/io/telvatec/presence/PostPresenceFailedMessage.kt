/*
 * Supplies fixed log text for an exception while posting presence.
 */
package io.telvatec.presence

internal object PostPresenceFailedMessage : () -> String by(
    { "Exception while posting presence" }
)
