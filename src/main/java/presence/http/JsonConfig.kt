package presence.http

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.telvatec.presence.infrastructure.getClientEngine
import kotlinx.serialization.json.Json

/**
 * Base of the service clients: posts JSON request bodies to baseUrl plus a request's path.
 */
open class JsonConfig(
    private val baseUrl: String,
    engine: HttpClientEngine?,
    httpClientConfig: ((HttpClientConfig<*>) -> Unit)?,
    jsonSerializer: Json
) {
    private val client = HttpClient(engine ?: getClientEngine()) {
        install(ContentNegotiation) { json(jsonSerializer) }
        // OkHttp's own 10 s read timeout would end a GetPresence long poll before the server answers.
        install(HttpTimeout) { socketTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS }
        httpClientConfig?.invoke(this)
    }

    protected suspend fun performRequest(config: RequestBuilder<*>, body: Any?, authNames: List<String>): HttpResponse =
        client.post(baseUrl + config.path) {
            config.headers.forEach { (name, value) -> header(name, value) }
            config.query.forEach { (name, values) -> values.forEach { parameter(name, it) } }
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The Json the clients use; it ignores unknown keys.
         */
        @JvmStatic
        fun getJson(): Json = json
    }
}
