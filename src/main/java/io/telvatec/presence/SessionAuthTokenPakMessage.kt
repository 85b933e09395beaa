/*
 * Fixed log text for refusing a sessionAuthToken update on a channel created with a PAK.
 */
package io.telvatec.presence

internal object SessionAuthTokenPakMessage : () -> String by(
    { "Cannot update sessionAuthToken while using a PAK to create a channel" }
)
