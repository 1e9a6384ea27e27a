/*
 * Keeps the app-wide context in a top-level lateinit field; reading it before
 * initApplicationContext throws UninitializedPropertyAccessException.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core

import android.content.Context

private lateinit var appContext: Context

/** Hands the SDK the app's context; the app calls it once, before using the SDK. */
fun initApplicationContext(context: Context) {
    // Storing applicationContext means that an Activity passed in is not itself kept.
    appContext = context.applicationContext
}

/** Returns the application context handed over by [initApplicationContext]. */
fun applicationContext(): Context = appContext
