package io.telvatec.presence

/**
 * Fixed log text for when neither presence nor metadata changed.
 */
internal object SetPresenceNoChangeMessage : () -> String by({ "No changes in presence or metadata" })
