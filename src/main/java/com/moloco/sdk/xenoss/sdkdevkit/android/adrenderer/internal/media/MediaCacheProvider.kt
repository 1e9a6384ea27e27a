package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

import com.moloco.sdk.xenoss.sdkdevkit.android.core.applicationContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.sdkHttpClient

/**
 * Provider for [MediaCache].
 */
object MediaCacheProvider {
    /**
     * The default lazy is synchronized, so every caller shares the one repository and its single
     * cleanup job.
     */
    private val cacheInstance: Lazy<MediaCacheRepository> =
        lazy {
            MediaCacheRepository(
                httpClient = sdkHttpClient(),
                mediaCacheLocationProvider =
                    MediaCacheLocationFactory.create(
                        context = applicationContext(),
                        packageName = CACHE_PACKAGE,
                    ),
            )
        }

    /** Returns a [MediaCache] instance that can be used to fetch and store media assets. */
    fun getMediaCache(): MediaCache = getRepository()

    /** Returns the cache instance. */
    internal fun getRepository(): MediaCacheRepository = cacheInstance.value

    private const val CACHE_PACKAGE: String = "com.moloco.sdk.xenoss.sdkdevkit.android.cache"
}
