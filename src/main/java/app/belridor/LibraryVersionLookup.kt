package app.belridor

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.storage.AppPaths
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Resolves the library versions, cached in memory and in a properties file.
 *
 * - `getVersions()` returns the in-memory versions right away (defaults if nothing is cached yet).
 * - `fetchVersions()` returns the in-memory versions, or loads them from the cache file, without
 *   hitting the network.
 * - `resolveVersions()` hits the Maven Central / GitHub / pub.dev APIs, **updates that cache**, and
 *   returns them.
 */
object LibraryVersionLookup {

    private val timeout = Duration.ofSeconds(10)
    /**
     * Lazy, so no client is built when only cached values are read.
     */
    private val httpClient by lazy {
        HttpClient.newBuilder().connectTimeout(timeout).build()
    }

    /** In-memory cache, paired with the epoch-ms it was resolved at. null until resolved or loaded. */
    @Volatile
    private var cachedVersions: Pair<Long, LibraryVersions>? = null

    private val cacheFile get() = AppPaths.cacheDir.resolve("library-versions.properties")

    /** Returns cached versions (or defaults if none are cached yet). Does not hit the network. */
    fun getVersions(): LibraryVersions = cachedVersions?.second ?: LibraryVersions.defaults()

    /** Returns cached versions, loading the cache file if needed (defaults if none). Does not hit the network. */
    suspend fun fetchVersions(): LibraryVersions = withContext(Dispatchers.IO) {
        (cachedVersions ?: loadCache())?.second
    } ?: LibraryVersions.defaults()

    /**
     * Resolves latest versions from the APIs, persists them to the cache + populates the in-memory
     * cache, and returns them.
     *
     * - If a fresh cache (resolved in the last 6 hours) exists, returns it without hitting the APIs.
     * - Otherwise calls Maven Central, GitHub, and pub.dev in parallel; any API that fails keeps the
     *   previous cached value (or the default) for that piece.
     */
    suspend fun resolveVersions(): LibraryVersions = withContext(Dispatchers.IO) {
        val cached = cachedVersions ?: loadCache()
        val now = System.currentTimeMillis()
        // Fresh means resolved within the last 6 h: 6 * 60 * 60 * 1000 = 21,600,000 ms. A cached
        // timestamp later than now gives a negative age, which is not fresh.
        if (cached != null && (now - cached.first) in 0 until 6 * 60 * 60 * 1000L) {
            return@withContext cached.second
        }

        // Per-field fallback: a failed lookup keeps the previously cached value for that field
        // only, or the default if nothing was cached.
        val fallback = cached?.second ?: LibraryVersions.defaults()
        // All six lookups start before any await, so the total wait is about the slowest request
        // rather than the sum of all six.
        val fresh = coroutineScope {
            val androidSdk = async { fetchMavenVersion("app-instrumentation") }
            val androidInterceptor = async { fetchMavenVersion("httpinterceptor") }
            val iosSdk = async { fetchGithubVersion("app-instrumentation-ios") }
            val iosInterceptor = async { fetchGithubVersion("httpinterceptor-ios") }
            val flutterSdk = async { fetchPubVersion("devscenario_app_instrumentation") }
            val flutterInterceptor = async { fetchPubVersion("devscenario_httpinterceptor") }
            LibraryVersions(
                androidSdk = androidSdk.await() ?: fallback.androidSdk,
                androidInterceptor = androidInterceptor.await() ?: fallback.androidInterceptor,
                iosSdk = iosSdk.await() ?: fallback.iosSdk,
                iosInterceptor = iosInterceptor.await() ?: fallback.iosInterceptor,
                flutterSdk = flutterSdk.await() ?: fallback.flutterSdk,
                flutterInterceptor = flutterInterceptor.await() ?: fallback.flutterInterceptor,
            )
        }
        // The in-memory cache is updated even if writeCache fails below. Stale cache is then
        // skipped for this process, but the file is not.
        cachedVersions = System.currentTimeMillis() to fresh
        writeCache(fresh)
        fresh
    }

    private fun fetchMavenVersion(artifact: String): String? {
        // Maven repository layout turns group dots into path segments: io/github/devscenario.
        val groupPath = "io.github.devscenario".replace('.', '/')
        val url = "${registry("https://repo1.maven.org")}/maven2/$groupPath/$artifact/maven-metadata.xml"
        return httpGet(url)?.let { VersionParser.parseMaven(it) }
    }

    private fun fetchGithubVersion(repo: String): String? {
        // Only the first page of up to 100 tags is fetched and parsed.
        val url = "${registry("https://api.github.com")}/repos/devscenario/$repo/tags?per_page=100"
        return httpGet(url)?.let { VersionParser.parseGithub(it) }
    }

    private fun fetchPubVersion(packageName: String): String? {
        val url = "${registry("https://pub.dev")}/api/packages/$packageName"
        return httpGet(url)?.let { VersionParser.parsePub(it) }
    }

    /** The `libraryVersions.registryUrl` system property if set (one base for all lookups), else [host]. */
    private fun registry(host: String) = System.getProperty("libraryVersions.registryUrl") ?: host

    /** Returns the response body for status 200, or null on any failure/timeout. */
    private fun httpGet(url: String): String? = runCatching {
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(timeout)
            .header("User-Agent", "version-lookup")
            .build()
        // send blocks the thread, which is why callers run on Dispatchers.IO.
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Non-200 responses return null without logging. Only exceptions such as timeouts or a bad
        // URI reach onFailure.
        if (response.statusCode() == 200) response.body() else null
    }.onFailure {
        AppLogger.w(TAG, "lookup failed: $url (${it.javaClass.simpleName})")
    }.getOrNull()

    /**
     * A missing or unreadable file also yields null. On success this fills the in-memory cache as
     * a side effect.
     */
    private fun loadCache(): Pair<Long, LibraryVersions>? = runCatching {
        val props = Properties()
        cacheFile.inputStream().use { props.load(it) }
        val defaults = LibraryVersions.defaults()
        // A missing or non-numeric resolvedAt throws here, and runCatching turns the whole file
        // into "no cache" rather than a partial load.
        val ts = props.getProperty("resolvedAt").toLong()
        // Keys missing from the file fall back to the defaults one by one.
        val v = LibraryVersions(
            androidSdk = props.getProperty("androidSdk", defaults.androidSdk),
            androidInterceptor = props.getProperty("androidInterceptor", defaults.androidInterceptor),
            iosSdk = props.getProperty("iosSdk", defaults.iosSdk),
            iosInterceptor = props.getProperty("iosInterceptor", defaults.iosInterceptor),
            flutterSdk = props.getProperty("flutterSdk", defaults.flutterSdk),
            flutterInterceptor = props.getProperty("flutterInterceptor", defaults.flutterInterceptor),
        )
        ts to v
    }.onSuccess { cachedVersions = it }.getOrNull()

    private fun writeCache(v: LibraryVersions) {
        runCatching {
            // The cache directory may not exist before the first write.
            cacheFile.parentFile.mkdirs()
            val props = Properties().apply {
                setProperty("resolvedAt", System.currentTimeMillis().toString())
                setProperty("androidSdk", v.androidSdk)
                setProperty("androidInterceptor", v.androidInterceptor)
                setProperty("iosSdk", v.iosSdk)
                setProperty("iosInterceptor", v.iosInterceptor)
                setProperty("flutterSdk", v.flutterSdk)
                setProperty("flutterInterceptor", v.flutterInterceptor)
            }
            cacheFile.outputStream().use { props.store(it, null) }
        }.onFailure { AppLogger.w(TAG, "couldn't write ${cacheFile.name}", it) }
    }

    private const val TAG = "LibraryVersionLookup"
}
