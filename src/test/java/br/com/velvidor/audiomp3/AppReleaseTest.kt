/*
 * Feeds hand-built update manifests to AppRelease.parse along with the allowed update address, and
 * checks which are accepted and which are refused. An accepted manifest comes back as an
 * AppRelease, and every refused one must throw IllegalArgumentException.
 */
package br.com.velvidor.audiomp3

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AppRelease.parse's rules for the update manifest (versao.json), under the update address setting. */
@RunWith(RobolectricTestRunner::class)
class AppReleaseTest {
    private val address = AppUpdates.DEFAULT_ADDRESS
    /**
     * 64 hex digits, the length of a SHA-256 digest; the expected release holds it lowercased.
     */
    private val sha = "AB".repeat(32)

    private fun manifest(apkUrl: String = "${address}playx-18.apk", sha256: String = sha) = JSONObject()
        .put("versionCode", 18).put("versionName", "1.1.0").put("apkUrl", apkUrl)
        .put("sizeBytes", 1_234).put("sha256", sha256).put("notes", "n".repeat(1_200)).toString()

    @Test
    fun goodManifestUnderTheUpdateAddressIsAccepted() {
        val release = AppRelease.parse(manifest(), address)
        assertEquals(AppRelease(18, "1.1.0", "${address}playx-18.apk", 1_234, sha.lowercase(), "n".repeat(1_000)), release)
        // A run points the setting at a local stand-in: its scheme and port are then the rule.
        val local = "http://127.0.0.1:8123/playx/update/"
        assertEquals(18L, AppRelease.parse(manifest("${local}playx-18.apk"), local).code)
    }

    @Test
    fun wrongHashOrApkOffTheUpdateAddressIsRefused() {
        // Refused cases: a 62-digit hash, non-hex digits, another host, another port, plain http,
        // a path leaving the update folder, a query string and a non-apk file.
        for (raw in listOf(
            manifest(sha256 = "ab".repeat(31)),
            manifest(sha256 = "zz".repeat(32)),
            manifest("https://other.example/playx/update/playx-18.apk"),
            manifest("https://updates.example:8443/playx/update/playx-18.apk"),
            manifest("http://updates.example/playx/update/playx-18.apk"),
            manifest("https://updates.example/playx/update/../other/playx-18.apk"),
            manifest("https://updates.example/playx/update/playx-18.apk?x=1"),
            manifest("https://updates.example/playx/update/playx-18.zip"),
        )) {
            // The raw manifest is the assertion message, so a failing case identifies itself.
            assertThrows(raw, IllegalArgumentException::class.java) { AppRelease.parse(raw, address) }
        }
    }
}
