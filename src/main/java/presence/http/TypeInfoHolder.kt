package presence.http

import io.ktor.util.reflect.TypeInfo

/**
 * The full type a response body is decoded as.
 */
class TypeInfoHolder<T>(val type: TypeInfo)
