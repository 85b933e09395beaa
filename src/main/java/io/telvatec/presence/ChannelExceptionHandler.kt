/*
 * Logs any uncaught exception from a coroutine under the owning channel's log tag with a fixed
 * message.
 */
package io.telvatec.presence

import io.telvatec.logger.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Registers under the CoroutineExceptionHandler key, so a context containing it uses it as its
 * handler.
 */
class ChannelExceptionHandler(private val channel: Channel) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.e(channel.logTag, exception, CoroutineExceptionMessage)
    }
}
