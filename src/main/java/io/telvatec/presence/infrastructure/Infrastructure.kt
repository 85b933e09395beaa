/*
 * Supplies the Ktor HTTP client engine, built on OkHttp with default settings.
 */
package io.telvatec.presence.infrastructure

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp

internal fun getClientEngine(): HttpClientEngine {
    return OkHttp.create { }
}
