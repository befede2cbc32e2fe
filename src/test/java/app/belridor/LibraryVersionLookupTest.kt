package app.belridor

import ge.devtool.app.storage.AppPaths
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class LibraryVersionLookupTest {

    private val cacheFile = AppPaths.cacheDir.resolve("library-versions.properties")

    @BeforeTest
    fun reset() {
        LibraryVersionLookup::class.java.getDeclaredField("cachedVersions")
            .apply { isAccessible = true }.set(LibraryVersionLookup, null)
        cacheFile.delete()
    }

    private fun writeCache(resolvedAt: Any, vararg entries: String) {
        cacheFile.parentFile.mkdirs()
        cacheFile.writeText((entries.toList() + "resolvedAt=$resolvedAt").joinToString("\n"))
    }

    @Test
    fun `fetchVersions loads the cache file, a key missing from it falls back to the default`() = runBlocking {
        assertEquals(LibraryVersions.defaults(), LibraryVersionLookup.fetchVersions())

        writeCache("soon", "androidSdk=9.9.9")
        assertEquals(LibraryVersions.defaults(), LibraryVersionLookup.fetchVersions())

        writeCache(1L, "androidSdk=9.9.9", "flutterInterceptor=8.8.8")
        val expected = LibraryVersions.defaults().copy(androidSdk = "9.9.9", flutterInterceptor = "8.8.8")
        assertEquals(expected, LibraryVersionLookup.fetchVersions())
        assertEquals(expected, LibraryVersionLookup.getVersions())
    }
}
