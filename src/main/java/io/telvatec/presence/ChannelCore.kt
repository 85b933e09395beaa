package io.telvatec.presence

import io.telvatec.Response
import io.telvatec.presence.models.GetPresenceRequest
import io.telvatec.presence.models.GetUserDataRequest
import io.telvatec.presence.models.SetPresenceRequest
import io.telvatec.presence.models.SetUserDataRequest
import presence.client.MetadataServiceClient
import presence.client.PresenceServiceClient
import presence.http.TypedHttpResponse

/**
 * The presence and metadata service calls of a channel, on the API service's URL.
 */
internal class ChannelCore(provisioningServiceUrl: String, apiServiceUrl: String) {
    private val presenceClient = PresenceServiceClient(apiServiceUrl)
    private val metadataClient = MetadataServiceClient(apiServiceUrl)

    suspend fun presenceServiceGetPresence(body: GetPresenceRequest, headers: Map<String, String>) =
        presenceClient.getPresence(body, headers).toResponse()

    suspend fun presenceServiceSetPresence(body: SetPresenceRequest, headers: Map<String, String>) =
        presenceClient.setPresence(body, headers).toResponse()

    suspend fun metadataServiceGetUserData(body: GetUserDataRequest, headers: Map<String, String>) =
        metadataClient.getUserData(body, headers).toResponse()

    suspend fun metadataServiceSetUserData(body: SetUserDataRequest, headers: Map<String, String>) =
        metadataClient.setUserData(body, headers).toResponse()

    /**
     * The body is decoded whatever the status, and is null only where it cannot be decoded.
     */
    private suspend fun <T> TypedHttpResponse<T>.toResponse(): Response<T> =
        Response(success, status, runCatching { body() }.getOrNull())
}
