/*
 * Declares the two cache directory lookups, each returning a directory or a CacheError rather than
 * throwing.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

import com.moloco.sdk.internal.CacheError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.CacheOutcome
import java.io.File

/** Where the media cache lives: a primary directory and a fallback for when it can't be had. */
internal interface MediaCacheLocationProvider {
    fun primaryDir(): CacheOutcome<File, CacheError>

    fun fallbackDir(): CacheOutcome<File, CacheError>
}
