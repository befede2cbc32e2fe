/*
 * Checks each VersionParser entry point on one well-formed body and on bodies that must give null
 * instead of throwing.
 */
package app.belridor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class VersionParserTest {

    @Test
    fun `maven takes the release, or null`() {
        // latest holds a pre-release, so only release is the expected answer.
        val xml = "<metadata><versioning><latest>1.5.0-rc1</latest><release>1.4.2</release></versioning></metadata>"
        assertEquals("1.4.2", VersionParser.parseMaven(xml))
        assertNull(VersionParser.parseMaven("<metadata><versioning/></metadata>"))
        // Unclosed XML makes the parser throw, and runCatching turns that into null.
        assertNull(VersionParser.parseMaven("<metadata><versioning>"))
    }

    @Test
    fun `github takes the highest plain version without v, or null`() {
        // v3.0.0-beta and nightly fail the release pattern. Among the rest, 2.10.0 beats 2.9.3
        // numerically and is returned without its v.
        val tags = """[{"name":"v2.9.3"},{"name":"v2.10.0"},{"name":"v3.0.0-beta"},{"name":"nightly"},{"name":"2.4.0"}]"""
        assertEquals("2.10.0", VersionParser.parseGithub(tags))
        assertNull(VersionParser.parseGithub("""[{"name":"nightly"}]"""))
        assertNull(VersionParser.parseGithub("""[{"name":"""))
    }

    @Test
    fun `pub takes latest version, or null`() {
        assertEquals("0.7.2", VersionParser.parsePub("""{"name":"p","latest":{"version":"0.7.2"}}"""))
        assertNull(VersionParser.parsePub("""{"name":"p"}"""))
        assertNull(VersionParser.parsePub("<html>"))
    }
}
