/*
 * Delegates to a lambda, so invoking the object always returns one fixed exception message.
 */
package io.telvatec.presence

internal object CoroutineExceptionMessage : () -> String by({ "Exception in channel coroutine" })
