/*
 * Builds a location provider whose primary directory is a packageName folder under the app's
 * external cache and whose fallback is the same folder under its internal cache; both lookups go
 * through resolve, which turns every failure into a CacheError instead of throwing.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

import android.content.Context
import com.moloco.sdk.internal.CacheError
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.CacheOutcome
import java.io.File

/** Creates the [MediaCacheLocationProvider] of the app's external cache dir, falling back to its internal one. */
internal object MediaCacheLocationFactory {
    fun create(context: Context, packageName: String): MediaCacheLocationProvider =
        object : MediaCacheLocationProvider {
            override fun primaryDir() = resolve { context.externalCacheDir }

            override fun fallbackDir() = resolve { context.cacheDir }

            /** Resolves the [packageName] folder under [root] anew each time, making it when it's missing. */
            private fun resolve(root: () -> File?): CacheOutcome<File, CacheError> =
                try {
                    // externalCacheDir may return null when shared storage is unavailable, and a
                    // null root gives Unavailable.
                    val base = root() ?: return CacheOutcome.Failure(CacheError.Unavailable)
                    val dir = File(base, packageName)
                    // An existing folder is reused as it is; a plain file at this path fails both
                    // checks and gives Invalid.
                    if (dir.isDirectory || dir.mkdirs()) {
                        CacheOutcome.Success(dir)
                    } else {
                        CacheOutcome.Failure(CacheError.Invalid)
                    }
                } catch (e: SecurityException) {
                    CacheOutcome.Failure(CacheError.Denied)
                }
        }
}
