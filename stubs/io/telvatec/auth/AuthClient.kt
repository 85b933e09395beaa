// Plain stand-in for AuthClient of the maker's sign-in service: it signs nobody in. It refuses a
// blank caller token and otherwise issues a service token from which the stand-in server
// (stubs/standin) reads the channel and the user.
package io.telvatec.auth

import io.telvatec.Resource
import io.telvatec.auth.model.TokenResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object AuthClient {
    const val TOKEN_PREFIX = "stand-in:"

    /** Holds no state for a token, so there is nothing to clear. */
    fun clear(token: String) {}

    /** Emits exactly once. */
    fun createServiceToken(
        callerToken: String,
        duration: Int,
        sessionAuth: Boolean,
        userId: String,
        channelId: String?,
        refreshToken: String?,
        reauthenticate: Boolean,
        origin: String?,
        listener: AuthClientListener,
        provisioningServiceUrl: String
    ): Flow<Resource<TokenResponse>> = flow {
        if (callerToken.isBlank()) {
            listener.onTokenInvalid()
            emit(Resource.error(IllegalArgumentException("Blank caller token"), null))
        } else {
            emit(Resource.success(TokenResponse("$TOKEN_PREFIX${channelId.orEmpty()}:$userId")))
        }
    }
}
