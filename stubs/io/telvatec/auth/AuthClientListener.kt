// Stand-in for AuthClientListener of the maker's sign-in service.
package io.telvatec.auth

interface AuthClientListener {
    fun onSuccess(data: Any?)

    fun onError(code: Int?, type: String?, message: String?)

    fun onTokenInvalid()
}
