/*
 * Wraps either a value or an error; Nothing on the unused side, with out variance, lets either
 * case pass as any CacheOutcome<T, E>.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

/** The result of an operation: a [Success] value or a [Failure] error. */
internal sealed class CacheOutcome<out T, out E> {
    data class Success<out T>(val value: T) : CacheOutcome<T, Nothing>()

    data class Failure<out E>(val error: E) : CacheOutcome<Nothing, E>()
}
