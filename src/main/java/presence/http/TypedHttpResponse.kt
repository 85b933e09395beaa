package presence.http

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * An HTTP response whose body is decoded as T.
 */
class TypedHttpResponse<T>(val response: HttpResponse, private val typeInfo: TypeInfoHolder<T>) {
    val status: Int
        get() = response.status.value

    val success: Boolean
        get() = response.status.isSuccess()

    suspend fun body(): T = response.body(typeInfo.type)
}
