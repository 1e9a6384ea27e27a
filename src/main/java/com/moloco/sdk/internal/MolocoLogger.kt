/*
 * Passes debug, info and error messages straight to Android's Log, with an optional throwable on
 * errors.
 */
package com.moloco.sdk.internal

import android.util.Log

/** The SDK's logger, writing to [Log]. */
internal object MolocoLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
