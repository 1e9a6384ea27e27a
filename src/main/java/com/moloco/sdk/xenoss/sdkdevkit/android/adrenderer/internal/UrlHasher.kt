package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import java.security.MessageDigest

/** Turns a URL into a stable, file-name-safe name. */
internal object UrlHasher {
    /** Returns the SHA-256 digest of [url] in hex. */
    fun hash(url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
