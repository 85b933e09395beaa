/*
 * Sends get and set presence calls to the PresenceService as JSON over HTTP, using the client
 * built by JsonConfig from the constructor arguments. The public methods only delegate. The
 * private pair repeats one pattern for each endpoint: copy headers, target the fixed method path
 * with an empty query and no auth names, call performRequest, then tag the result with the reply
 * type. Nothing is cached, so calls are independent and may be made in any order.
 */
package presence.client

import io.telvatec.presence.models.GetPresenceRequest
import io.telvatec.presence.models.GetPresenceResponse
import io.telvatec.presence.models.SetPresenceRequest
import io.telvatec.presence.models.SetPresenceResponse
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.Json
import presence.http.JsonConfig
import presence.http.JsonHolder
import presence.http.RequestBuilder
import presence.http.TypeInfoHolder
import presence.http.TypedHttpResponse

class PresenceServiceClient(
    baseUrl: String,
    engine: HttpClientEngine?,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
    jsonSerializer: Json
) : JsonConfig(baseUrl, engine, httpClientConfig, jsonSerializer) {

    /**
     * With only a base URL, both engine and client config stay null and the JSON settings are
     * taken from JsonHolder.
     */
    constructor(baseUrl: String) : this(baseUrl, null, null, JsonHolder.getJson())
    
    private suspend fun doGetPresence(
        request: GetPresenceRequest,
        headers: Map<String,String>
    ): TypedHttpResponse<GetPresenceResponse> {
		val authNames = emptyList<String>()
		val query = mutableMapOf<String, List<String>>()
		// The caller's headers are copied into a new mutable map, and that copy is what
		// RequestBuilder receives.
		val requestHeaders = mutableMapOf<String, String>()
		requestHeaders.putAll(headers)
		val config = RequestBuilder<Unit>(
			"/telvatec.presence.v1alpha4.PresenceService/GetPresence",
			requestHeaders,
			query,
			null
		)
		val response = performRequest(config, request, authNames)
		// The TypeInfoHolder records GetPresenceResponse as the target type for later decoding of
		// the body; the set call does the same with SetPresenceResponse.
		return TypedHttpResponse(response, TypeInfoHolder(typeInfo<GetPresenceResponse>()))
    }
    
    private suspend fun doSetPresence(
        request: SetPresenceRequest,
        headers: Map<String,String>
    ): TypedHttpResponse<SetPresenceResponse> {
		val authNames = emptyList<String>()
		val query = mutableMapOf<String, List<String>>()
		val requestHeaders = mutableMapOf<String, String>()
		requestHeaders.putAll(headers)
		val config = RequestBuilder<Unit>(
			"/telvatec.presence.v1alpha4.PresenceService/SetPresence",
			requestHeaders,
			query,
			null
		)
		val response = performRequest(config, request, authNames)
		return TypedHttpResponse(response, TypeInfoHolder(typeInfo<SetPresenceResponse>()))
    }
    
    suspend fun getPresence(
        request: GetPresenceRequest,
        headers: Map<String, String>
    ): TypedHttpResponse<GetPresenceResponse> {
        return doGetPresence(request, headers)
    }
    
    suspend fun setPresence(
        request: SetPresenceRequest,
        headers: Map<String, String>
    ): TypedHttpResponse<SetPresenceResponse> {
        return doSetPresence(request, headers)
    }
    
}
