/*
 * Wraps the two calls of the PresenceService.MetadataService variant here, MetadataService, over
 * HTTP with JSON bodies, taking the transport and serializer setup from JsonConfig. Each public
 * method hands off to a private one. The private method copies the caller's headers and builds a
 * RequestBuilder for a fixed service path with no query parameters. It then passes that builder
 * and the request object to performRequest and wraps the raw response with type information for
 * the expected reply. The class keeps no state of its own between calls.
 */
package presence.client

import io.telvatec.presence.models.GetUserDataRequest
import io.telvatec.presence.models.GetUserDataResponse
import io.telvatec.presence.models.SetUserDataRequest
import io.telvatec.presence.models.SetUserDataResponse
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.Json
import presence.http.JsonConfig
import presence.http.JsonHolder
import presence.http.RequestBuilder
import presence.http.TypeInfoHolder
import presence.http.TypedHttpResponse

class MetadataServiceClient(
    baseUrl: String,
    engine: HttpClientEngine?,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
    jsonSerializer: Json
) : JsonConfig(baseUrl, engine, httpClientConfig, jsonSerializer) {

    /**
     * Convenience form: engine and client config are left null for JsonConfig to handle, and the
     * serializer comes from the shared JsonHolder instance.
     */
    constructor(baseUrl: String) : this(baseUrl, null, null, JsonHolder.getJson())
    
    private suspend fun doGetUserData(
        request: GetUserDataRequest,
        headers: Map<String,String>
    ): TypedHttpResponse<GetUserDataResponse> {
		val authNames = emptyList<String>()
		val query = mutableMapOf<String, List<String>>()
		// Headers are copied into a fresh map, so the map passed on is never the caller's own.
		val requestHeaders = mutableMapOf<String, String>()
		requestHeaders.putAll(headers)
		val config = RequestBuilder<Unit>(
			"/telvatec.presence.v1alpha4.MetadataService/GetUserData",
			requestHeaders,
			query,
			null
		)
		val response = performRequest(config, request, authNames)
		// typeInfo is reified at this call site, so the wrapper carries the concrete
		// GetUserDataResponse type rather than an erased generic.
		return TypedHttpResponse(response, TypeInfoHolder(typeInfo<GetUserDataResponse>()))
    }
    
    private suspend fun doSetUserData(
        request: SetUserDataRequest,
        headers: Map<String,String>
    ): TypedHttpResponse<SetUserDataResponse> {
		val authNames = emptyList<String>()
		val query = mutableMapOf<String, List<String>>()
		val requestHeaders = mutableMapOf<String, String>()
		requestHeaders.putAll(headers)
		val config = RequestBuilder<Unit>(
			"/telvatec.presence.v1alpha4.MetadataService/SetUserData",
			requestHeaders,
			query,
			null
		)
		val response = performRequest(config, request, authNames)
		return TypedHttpResponse(response, TypeInfoHolder(typeInfo<SetUserDataResponse>()))
    }
    
    suspend fun getUserData(
        request: GetUserDataRequest,
        headers: Map<String, String>
    ): TypedHttpResponse<GetUserDataResponse> {
        return doGetUserData(request, headers)
    }
    
    suspend fun setUserData(
        request: SetUserDataRequest,
        headers: Map<String, String>
    ): TypedHttpResponse<SetUserDataResponse> {
        return doSetUserData(request, headers)
    }
    
}
