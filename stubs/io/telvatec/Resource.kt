// Stand-in for Resource of the maker's core library: a value or an error, with the data at hand.
package io.telvatec

/**
 * Not a data class on purpose: a StateFlow drops a value equal to the one it holds, and Channel
 * emits the same Result object on every change.
 */
class Resource<T>(val data: T?, val throwable: Throwable? = null) {

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(data)

        fun <T> error(throwable: Throwable, data: T?): Resource<T> = Resource(data, throwable)
    }
}
