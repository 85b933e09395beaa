// Stand-in for Logger of the maker's core library: prints one line a call to standard output.
package io.telvatec.logger

object Logger {
    fun d(tag: String, message: () -> String) = log("D", tag, null, message)

    fun i(tag: String, message: () -> String) = log("I", tag, null, message)

    fun w(tag: String, message: () -> String) = log("W", tag, null, message)

    fun e(tag: String, throwable: Throwable? = null, message: () -> String) = log("E", tag, throwable, message)

    private fun log(level: String, tag: String, throwable: Throwable?, message: () -> String) {
        println("$level/$tag: ${message()}" + (throwable?.let { " ($it)" } ?: ""))
    }
}
