/*
 * Tests the media cache end to end against a local HTTP server under Robolectric. It covers
 * storing and reusing files, two fetches of one URL at the same time, error results, cleanup of an
 * oversized directory, and fallback to the internal cache. Each test instance starts its own
 * server on a free port and counts the requests for each path in hits. The tests find cached files
 * by names that start with the URL's SHA-256 hash.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.UrlHasher
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media.MediaCache.FetchResult
import com.moloco.sdk.xenoss.sdkdevkit.android.core.initApplicationContext
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// MediaCacheProvider builds its one repository from the first context handed over, and keeps it
// across the tests of this class loader, so the context is handed over once too.
private val app: Context by lazy { RuntimeEnvironment.getApplication().also(::initApplicationContext) }

@RunWith(RobolectricTestRunner::class)
class MediaCacheProviderTest {
    /**
     * The server's handler thread writes these counts while the test thread reads them, so the map
     * has to be concurrent.
     */
    private val hits = ConcurrentHashMap<String, Int>()

    // Serves its own path as the body; /missing answers 404, /flaky answers 500 the first time, and
    // /race answers 50 MB, a second late the second time.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // merge returns the count including this request, so hit is 1 on the first request to
            // a path.
            val hit = hits.merge(path, 1, Int::plus)
            // Only the second request to /race waits a second before it answers.
            if (path == "/race" && hit == 2) Thread.sleep(1000)
            val status = if (path == "/missing") 404 else if (path == "/flaky" && hit == 1) 500 else 200
            val body = if (status != 200) ByteArray(0) else if (path == "/race") ByteArray(50 shl 20) else path.toByteArray()
            // HttpServer takes -1 to mean no body, while 0 would mean chunked encoding.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * app.let forces the lazy app, and with it initApplicationContext, before getMediaCache is
     * called.
     */
    private val cache = app.let { MediaCacheProvider.getMediaCache() }

    /**
     * A zero delay closes the listener at once after each test.
     */
    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun fetch(path: String) = runBlocking { cache.fetch(url(path)) }

    /**
     * When the fetch did not succeed, the cast throws ClassCastException and fails the test.
     */
    private fun fetchFile(path: String) = (fetch(path) as FetchResult.Success).file

    @Test
    fun fetchStoresAssetsAndServesThemFromCache() {
        assertEquals("/a", fetchFile("/a").readText())
        assertEquals("/b", fetchFile("/b").readText())
        assertEquals("/a", fetchFile("/a").readText())
        // One request for /a across two fetches shows that the second fetch was served from disk.
        assertEquals(1, hits["/a"])
    }

    @Test
    fun fetchSameUrlTwiceAtOnce() = runBlocking {
        // Fetching /a first gives the cache directory to watch.
        val dir = fetchFile("/a").parentFile!!
        val first = async(Dispatchers.IO) { fetch("/race") }
        // Spins until a file named after the /race hash appears, which means the first download
        // has started writing.
        while (dir.list()!!.none { it.startsWith(UrlHasher.hash(url("/race"))) }) Thread.onSpinWait()
        // The second fetch starts while the first is writing its 50 MB to disk.
        val second = async(Dispatchers.IO) { fetch("/race") }
        // Both fetches must end with the whole file of 50 shl 20 = 52,428,800 bytes, whichever of
        // them finishes first.
        assertEquals(50L shl 20, (first.await() as FetchResult.Success).file.length())
        assertEquals(50L shl 20, (second.await() as FetchResult.Success).file.length())
    }

    @Test
    fun fetchErrors() {
        assertEquals(FetchResult.EmptyUrl, runBlocking { cache.fetch("") })
        val dir = fetchFile("/a").parentFile!!
        // A 404 gives FetchFailed and must leave no file named after that URL's hash.
        assertEquals(FetchResult.FetchFailed, fetch("/missing"))
        assertFalse(dir.list()!!.any { it.startsWith(UrlHasher.hash(url("/missing"))) })
        // /flaky answers 500 once and then 200, so a success after two hits shows that the fetch
        // was retried.
        assertEquals("/flaky", fetchFile("/flaky").readText())
        assertEquals(2, hits["/flaky"])
    }

    @Test
    fun cleanupDeletesOversizedDirectory() {
        val primary = fetchFile("/a").parentFile!!
        // setLength grows the file to 200 MB (209,715,200 bytes) without writing them, which makes
        // the primary directory oversized.
        RandomAccessFile(File(primary, "big"), "rw").use { it.setLength(200L * 1024 * 1024) }
        // A one-byte file in the internal folder of the same name checks that cleanup leaves the
        // small directory alone.
        val small = File(File(app.cacheDir, primary.name).apply { mkdirs() }, "small").apply { writeText("x") }
        cache.cleanup()
        val deadline = System.currentTimeMillis() + 10_000
        // Deletion may finish after cleanup returns, so this polls every 50 ms for up to 10
        // seconds.
        while (primary.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(primary.exists())
        assertTrue(small.exists())
        // A fetch must still work after cleanup, even though the primary folder was deleted.
        assertEquals("/b", fetchFile("/b").readText())
    }

    @Test
    fun fetchFallsBackToInternalCacheThenFailsInvalid() {
        val primary = fetchFile("/a").parentFile!!
        val fallback = File(app.cacheDir, primary.name)
        try {
            primary.deleteRecursively()
            // A plain file in place of the primary folder makes that directory unusable, so the
            // fetch must land in the fallback.
            primary.createNewFile()
            assertEquals(fallback, fetchFile("/b").parentFile)
            fallback.deleteRecursively()
            // With both folders replaced by plain files, no directory can be resolved and the
            // fetch reports Invalid.
            fallback.createNewFile()
            assertEquals(FetchResult.Invalid, fetch("/c"))
        } finally {
            // Deleting the placeholder files lets later tests resolve both folders again.
            primary.delete()
            fallback.delete()
        }
    }
}
