/*
 * Declares the media cache contract: fetch turns a URL into a file on the device or into one of
 * several failure kinds, and cleanup removes cache directories that have grown too large.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

import java.io.File

/** Fetches media assets and keeps them on the device. */
interface MediaCache {
    /** Returns the cached file of [url], downloading it first when it isn't cached yet. */
    suspend fun fetch(url: String): FetchResult

    /** Deletes cache directories that have grown too large. */
    fun cleanup()

    sealed class FetchResult {
        data class Success(val file: File) : FetchResult()

        data object EmptyUrl : FetchResult()

        // Unavailable, Denied and Invalid have the same names as the cases of CacheError.
        data object Unavailable : FetchResult()

        data object Denied : FetchResult()

        data object Invalid : FetchResult()

        data object Unknown : FetchResult()

        data object UnknownHost : FetchResult()

        data object WriteDenied : FetchResult()

        data object WriteFailed : FetchResult()

        data object FetchFailed : FetchResult()
    }
}
