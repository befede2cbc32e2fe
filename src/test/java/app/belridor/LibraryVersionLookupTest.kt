/*
 * Exercises LibraryVersionLookup against a local HTTP server and a properties cache file under
 * AppPaths.cacheDir. Each test starts with the in-memory copy cleared and the file deleted. It
 * seeds the file with writeCache and may start the server with serve, then checks both the
 * returned versions and how many requests reached the server. After every test, stop() shuts the
 * server down and clears the registry URL property.
 */
package app.belridor

import com.sun.net.httpserver.HttpServer
import ge.devtool.app.storage.AppPaths
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class LibraryVersionLookupTest {

    private val cacheFile = AppPaths.cacheDir.resolve("library-versions.properties")
    /**
     * Milliseconds in one hour, used to stamp resolvedAt relative to the current time.
     */
    private val hour = 60 * 60 * 1000L
    /**
     * Counts every request the server handles, whatever its path, so tests can assert that a
     * lookup made none or six.
     */
    private val requests = AtomicInteger()

    /**
     * Port 0 lets the OS pick a free port, which serve() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Serves `stubs/registry`, but for the paths in [overrides] (a null body answers 404). */
    private fun serve(vararg overrides: Pair<String, String?>) {
        val answers = overrides.toMap()
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            val path = exchange.requestURI.path
            // Checking membership first separates an override mapped to null, which answers 404,
            // from a path with no override, which is read from the stub file.
            val body = (if (path in answers) answers[path] else File("stubs/registry$path").readText())?.toByteArray()
            // A length of -1 tells HttpServer that no body follows, matching the 404 case.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("libraryVersions.registryUrl", "http://127.0.0.1:${server.address.port}")
    }

    /**
     * Nulls the private cachedVersions field by reflection, so the next call cannot reuse a value
     * held in memory.
     */
    private fun forgetInMemory() = LibraryVersionLookup::class.java.getDeclaredField("cachedVersions")
        .apply { isAccessible = true }.set(LibraryVersionLookup, null)

    @BeforeTest
    fun reset() {
        forgetInMemory()
        cacheFile.delete()
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        System.clearProperty("libraryVersions.registryUrl")
    }

    private fun writeCache(resolvedAt: Any, vararg entries: String) {
        cacheFile.parentFile.mkdirs()
        // resolvedAt goes on the last line and is written as given, so a non-number such as "soon"
        // reaches the file unchanged.
        cacheFile.writeText((entries.toList() + "resolvedAt=$resolvedAt").joinToString("\n"))
    }

    @Test
    fun `fetchVersions loads the cache file, a key missing from it falls back to the default`() = runBlocking {
        assertEquals(LibraryVersions.defaults(), LibraryVersionLookup.fetchVersions())

        // A resolvedAt that is not a number leaves the defaults in place, even though androidSdk
        // is present in the file.
        writeCache("soon", "androidSdk=9.9.9")
        assertEquals(LibraryVersions.defaults(), LibraryVersionLookup.fetchVersions())

        // resolvedAt=1 is decades old, yet fetchVersions still loads it, and the four keys absent
        // from the file come from defaults().
        writeCache(1L, "androidSdk=9.9.9", "flutterInterceptor=8.8.8")
        val expected = LibraryVersions.defaults().copy(androidSdk = "9.9.9", flutterInterceptor = "8.8.8")
        assertEquals(expected, LibraryVersionLookup.fetchVersions())
        assertEquals(expected, LibraryVersionLookup.getVersions())
    }

    @Test
    fun `resolveVersions keeps the cached value where a lookup fails, rewrites the cache and then serves it`() = runBlocking {
        // Seven hours old, past the six-hour window, so resolveVersions has to look up.
        writeCache(System.currentTimeMillis() - 7 * hour, "androidSdk=9.9.9", "flutterInterceptor=8.8.8")
        serve(
            "/maven2/io/github/devscenario/app-instrumentation/maven-metadata.xml" to null,
            "/api/packages/devscenario_httpinterceptor" to """{"name": "devscenario_httpinterceptor"}""",
        )
        // androidSdk keeps 9.9.9 because the Maven metadata answers 404, and flutterInterceptor
        // keeps 8.8.8 because the pub document has no latest. The other four come from the stubs.
        val expected = LibraryVersions("9.9.9", "1.3.1", "2.10.0", "1.5.2", "0.9.1", "8.8.8")
        assertEquals(expected, LibraryVersionLookup.resolveVersions())

        // The file now holds them with a new resolvedAt: read back, they are served without a request.
        forgetInMemory()
        assertEquals(expected, LibraryVersionLookup.fetchVersions())
        assertEquals(expected, LibraryVersionLookup.resolveVersions())
        // All six requests came from the first resolveVersions, because the later calls read the
        // rewritten file.
        assertEquals(6, requests.get())
    }

    @Test
    fun `resolveVersions serves a cache resolved within 6 hours, and looks up one stamped in the future`() = runBlocking {
        serve()
        writeCache(System.currentTimeMillis() - hour, "iosSdk=9.9.9")
        assertEquals("9.9.9", LibraryVersionLookup.resolveVersions().iosSdk)
        assertEquals(0, requests.get())

        reset()
        // A resolvedAt one hour in the future is not treated as fresh, so all six registries are
        // queried.
        writeCache(System.currentTimeMillis() + hour, "iosSdk=9.9.9")
        assertEquals("2.10.0", LibraryVersionLookup.resolveVersions().iosSdk)
        assertEquals(6, requests.get())
    }
}
