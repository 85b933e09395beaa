// Stand-in for Platform of the maker's core library: only the clock the library reads.
package io.telvatec

object Platform {
    val milliSecondsSinceEpoch: Long
        get() = System.currentTimeMillis()
}
