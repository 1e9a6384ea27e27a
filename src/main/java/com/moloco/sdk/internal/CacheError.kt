/*
 * Lists the reasons a media cache directory can't be had, each with a fixed numeric code.
 */
package com.moloco.sdk.internal

/** Why a media cache directory can't be had; [code] is what callers map to their results. */
internal enum class CacheError(private val value: Int) {
    Unavailable(100),
    Denied(101),
    Invalid(102),
    ;

    fun code(): Int = value
}
