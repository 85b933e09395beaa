package io.telvatec.presence

/**
 * Notified of the results of join and setPresence.
 */
interface PresenceListener {
    fun onSuccess(data: Any?)

    fun onError(code: Int?, type: String?, message: String?)

    fun onTokenInvalid()
}
