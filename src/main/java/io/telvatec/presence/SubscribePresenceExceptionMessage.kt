/*
 * Builds log text naming an exception caught during presence subscription.
 */
package io.telvatec.presence

internal class SubscribePresenceExceptionMessage(private val exception: Throwable) : () -> String by(
    { "Caught exception : $exception" }
)
