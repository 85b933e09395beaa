// Stand-in for Response of the maker's core library: an HTTP answer with its decoded body.
package io.telvatec

class Response<T>(val success: Boolean, val status: Int, val body: T?) {
    override fun toString() = "Response(success=$success, status=$status, body=$body)"
}
