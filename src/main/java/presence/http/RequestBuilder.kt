package presence.http

/**
 * The path, headers, query and body of one request.
 */
class RequestBuilder<T>(
    val path: String,
    val headers: Map<String, String>,
    val query: Map<String, List<String>>,
    val body: T?
)
