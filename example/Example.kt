import app.belridor.LibraryVersionLookup
import kotlinx.coroutines.runBlocking

/** Calls the three lookups in order and prints what each returns. */
fun main() = runBlocking {
    println("getVersions:     ${LibraryVersionLookup.getVersions()}")
    println("fetchVersions:   ${LibraryVersionLookup.fetchVersions()}")
    println("resolveVersions: ${LibraryVersionLookup.resolveVersions()}")
}
