/*
 * Creates one OkHttp-backed Ktor client on first use and hands that same instance to every caller.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry

/**
 * by lazy builds the client only once, synchronized by default, on the first sdkHttpClient call.
 */
private val httpClient: HttpClient by lazy {
    HttpClient(OkHttp) {
        // An error status fails the request instead of being taken as the body.
        expectSuccess = true
        // Makes the per-request retry settings take effect.
        install(HttpRequestRetry)
    }
}

/** Returns the SDK's one shared HTTP client. */
fun sdkHttpClient(): HttpClient = httpClient
