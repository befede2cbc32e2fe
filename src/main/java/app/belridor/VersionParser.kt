package app.belridor

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads the latest version out of a registry's response body. Each parser returns null when the
 * body holds no version or cannot be parsed, and never throws.
 */
object VersionParser {

    /** A plain dotted version after an optional `v`; pre-releases and other names don't match. */
    private val releaseTag = Regex("""v?(\d+(\.\d+)*)""")

    /** Maven `maven-metadata.xml`: `<versioning><release>` is the latest release. */
    fun parseMaven(body: String): String? = runCatching {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(body)))
        val versioning = doc.documentElement.getElementsByTagName("versioning").item(0) as Element
        versioning.getElementsByTagName("release").item(0).textContent.trim()
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** GitHub tags list: the highest release tag, compared number by number, without the `v`. */
    fun parseGithub(body: String): String? = runCatching {
        Json.parseToJsonElement(body).jsonArray
            .mapNotNull { tag ->
                tag.jsonObject["name"]?.jsonPrimitive?.contentOrNull
                    ?.let { releaseTag.matchEntire(it) }?.groupValues?.get(1)
            }
            .maxWithOrNull(::compareVersions)
    }.getOrNull()

    /** pub.dev package document: `latest.version`. */
    fun parsePub(body: String): String? = runCatching {
        Json.parseToJsonElement(body).jsonObject["latest"]?.jsonObject
            ?.get("version")?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    /** Compares dotted versions number by number, so 2.10.0 is above 2.9.3. */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.')
        val y = b.split('.')
        for (i in 0 until minOf(x.size, y.size)) {
            val c = x[i].toBigInteger().compareTo(y[i].toBigInteger())
            if (c != 0) return c
        }
        return x.size - y.size
    }
}
