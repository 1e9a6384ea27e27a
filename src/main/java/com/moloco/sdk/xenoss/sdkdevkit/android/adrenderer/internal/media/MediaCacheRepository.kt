/*
 * Downloads media by URL into a disk cache, hands back the cached file, and shrinks the cache when
 * it grows too large. fetch uses the primary directory, or the fallback when the primary fails,
 * and names the file by the URL's hash. A file already there is returned with no network call;
 * otherwise the response is streamed into a temporary file and renamed into place. cleanup runs on
 * the repository's own IO scope, checks the primary and then the fallback directory, and deletes
 * any of them whose total size has reached the limit.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

import com.moloco.sdk.internal.CacheError
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.CacheOutcome
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.UrlHasher
import io.ktor.client.HttpClient
import io.ktor.client.plugins.retry
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MediaCacheProvider builds one instance lazily and hands out that same instance as both
 * MediaCache and repository.
 */
internal class MediaCacheRepository(
    private val httpClient: HttpClient,
    private val mediaCacheLocationProvider: MediaCacheLocationProvider,
) : MediaCache {

    /**
     * Owned by the repository, so cleanup returns at once while the trim runs on IO threads.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Last launched cleanup, kept so that a cleanup call made while one is still running is
     * ignored.
     */
    private var cleanupJob: Job? = null

    private companion object {
        // Max total size allowed before we start deleting.
        private const val MAX_CACHE_BYTES: Int = 200 * 1024 * 1024 //200MB

        private const val TRIM_TARGET_BYTES: Int = 50 * 1024 * 1024 // 50MB

        private const val TAG = "MediaCacheRepository"
    }

    /**
     * Every outcome caught below is returned as a FetchResult variant instead of being thrown, so
     * callers match on the result.
     */
    override suspend fun fetch(url: String): MediaCache.FetchResult = withContext(Dispatchers.IO) {
        if (url.isEmpty()) return@withContext MediaCache.FetchResult.EmptyUrl

        // Failure codes are compared by code() value, so an error with any other code maps to
        // Unknown.
        val cacheDir = when (val resolved = resolveCacheDir()) {
            is CacheOutcome.Success -> resolved.value
            is CacheOutcome.Failure -> return@withContext when (resolved.error.code()) {
                CacheError.Unavailable.code() -> MediaCache.FetchResult.Unavailable
                CacheError.Denied.code() -> MediaCache.FetchResult.Denied
                CacheError.Invalid.code() -> MediaCache.FetchResult.Invalid
                else -> MediaCache.FetchResult.Unknown
            }
        }

        MolocoLogger.debug(TAG, "Using cache dir: $cacheDir")

        // The same URL always maps to the same file name, so a file already present counts as a
        // hit with no freshness check.
        val hashedUrl = UrlHasher.hash(url)
        val targetFile = File(cacheDir, hashedUrl)
        if (targetFile.exists()) {
            return@withContext MediaCache.FetchResult.Success(targetFile)
        }

        // Each fetch downloads into a temp file of its own, so parallel fetches of one URL don't
        // delete or overwrite each other's partial download; one already there is cleared.
        val tempFile = File(cacheDir, TempNamer.addTempSuffix("$hashedUrl-${UUID.randomUUID()}"))
        if (tempFile.exists()) {
            tempFile.delete()
        }

        try {
            MolocoLogger.info(TAG, "Fetching asset from network: $url")
            val response =
                httpClient.prepareGet(url) {
                    // Up to 3 retries, with delays growing exponentially and capped at 10 seconds
                    // each; modifyRequest runs before each retry only to log it.
                    retry {
                        maxRetries = 3
                        exponentialDelay(maxDelayMs = 10000)
                        modifyRequest {
                            MolocoLogger.info(
                                TAG,
                                "Retry attempt #$retryCount for ${request.url}",
                            )
                        }
                    }
                }.execute()
            // The whole body is written to the temp file before the rename, so the hashed name
            // appears only for a finished download.
            response.bodyAsChannel().copyAndClose(tempFile.writeChannel())
            // renameTo signals failure by returning false, so it is turned into an IOException and
            // reported as WriteFailed.
            if (!tempFile.renameTo(targetFile)) throw IOException("Failed to rename $tempFile to $targetFile")

            MediaCache.FetchResult.Success(targetFile)
        } catch (e: UnknownHostException) {
            MolocoLogger.error(TAG, "Unknown host: $url", e)
            MediaCache.FetchResult.UnknownHost
        } catch (e: SecurityException) {
            MolocoLogger.error(TAG, "Failed to write file to disk: $url", e)
            MediaCache.FetchResult.WriteDenied
        } catch (e: IOException) {
            MolocoLogger.error(TAG, "Failed to write file to disk: $url", e)
            MediaCache.FetchResult.WriteFailed
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "Failed to fetch media from url: $url", e)
            MediaCache.FetchResult.FetchFailed
        } finally {
            // Runs on every path: after a successful rename the temp name no longer exists, and
            // after a failure the partial download is removed.
            tempFile.delete()
        }
    }

    override fun cleanup() {
        if (cleanupJob?.isActive == true) return

        cleanupJob = scope.launch {
            when (val primary = mediaCacheLocationProvider.primaryDir()) {
                is CacheOutcome.Success -> trimIfOversized(primary.value)
                is CacheOutcome.Failure -> MolocoLogger.error(TAG, "Failed to cleanup external cache directory")
            }
            // The fallback is checked whether or not the primary succeeded, since fetch may have
            // written to either.
            when (val fallback = mediaCacheLocationProvider.fallbackDir()) {
                is CacheOutcome.Success -> trimIfOversized(fallback.value)
                is CacheOutcome.Failure -> MolocoLogger.error(TAG, "Failed to cleanup external cache directory")
            }
        }
    }

    /** Get Media Cache location directory */
    private fun resolveCacheDir(): CacheOutcome<File, CacheError> {
        // The fallback is asked only when the primary fails, and its outcome, success or failure,
        // is returned as it is.
        val primary = mediaCacheLocationProvider.primaryDir()
        return if (primary is CacheOutcome.Failure) {
            mediaCacheLocationProvider.fallbackDir()
        } else {
            primary
        }
    }

    private fun trimIfOversized(cacheDir: File) {
        val total: Long = try {
            // Sums the lengths of every entry in the tree; any error while walking skips the trim
            // for this directory.
            cacheDir.walkTopDown().sumOf { it.length() }
        } catch (e: Exception) {
            MolocoLogger.error(TAG, e.toString(), e)
            return
        }

        // At or above MAX_CACHE_BYTES, the whole directory, itself included, is deleted rather
        // than trimmed file by file.
        if (total < MAX_CACHE_BYTES) return

        try {
            cacheDir.deleteRecursively()
        } catch (e: Exception) {
            MolocoLogger.error(TAG, e.toString(), e)
        }
    }

    /**
     * The suffix marks in-progress downloads, which keeps them apart from the finished, hash-named
     * files that fetch looks up.
     */
    private object TempNamer {
        const val TEMP_SUFFIX = "TEMP"
        fun addTempSuffix(finalName: String) = "$finalName$TEMP_SUFFIX"
    }
}
