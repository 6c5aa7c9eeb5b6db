/*
 * Parses a JSON update manifest into a release and checks it against the update address. Any
 * missing field, any link outside that address or any out-of-range value throws, so callers treat
 * a throw as no usable release.
 */
package br.com.velvidor.audiomp3

import java.net.URI

import org.json.JSONObject

data class AppRelease(val code: Long, val name: String, val url: String, val bytes: Long, val sha256: String, val notes: String) {
    companion object {
        fun parse(raw: String, address: String): AppRelease {
            val json = JSONObject(raw)
            val url = URI(json.getString("apkUrl"))
            val base = URI(address)
            // Only accept APK links on the update address's scheme, host and port (HTTPS without a
            // port by default), under its path
            require(url.scheme == base.scheme && url.host == base.host && url.port == base.port && url.userInfo == null)
            // The prefix test uses the normalized path, so dot segments cannot climb out of the
            // base path.
            require(
                url.normalize().path.startsWith(base.path) && url.path.endsWith(".apk") &&
                    url.query == null && url.fragment == null
            )
            val release = AppRelease(
                code = json.getLong("versionCode"),
                name = json.getString("versionName"),
                url = url.toASCIIString(),
                bytes = json.getLong("sizeBytes"),
                sha256 = json.getString("sha256").lowercase(),
                notes = json.optString("notes").take(1_000)
            )
            require(release.code > 0 && release.name.isNotBlank() && release.name.length <= 50)
            // The size must be from 1 byte to 1.5 GB and the hash exactly 64 hex digits, already
            // lowercased above.
            require(release.bytes in 1L..1_500_000_000L && release.sha256.matches(Regex("[a-f0-9]{64}")))
            return release
        }
    }
}
