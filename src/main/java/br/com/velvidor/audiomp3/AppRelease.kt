package br.com.velvidor.audiomp3

import java.net.URI

import org.json.JSONObject

data class AppRelease(val code: Long, val name: String, val url: String, val bytes: Long, val sha256: String, val notes: String) {
    companion object {
        fun parse(raw: String): AppRelease {
            val json = JSONObject(raw)
            val url = URI(json.getString("apkUrl"))
            // Only accept HTTPS APK links on the update host, under the update path
            require(url.scheme == "https" && url.host == "updates.example" && url.port == -1 && url.userInfo == null)
            // normalize() drops dot segments first, so a path like /playx/update/../x.apk fails
            // the prefix check.
            require(
                url.normalize().path.startsWith("/playx/update/") && url.path.endsWith(".apk") &&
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
            // Size must be 1 byte to 1.5 GB; the hash was lowercased above, so uppercase hex also
            // passes.
            require(release.bytes in 1L..1_500_000_000L && release.sha256.matches(Regex("[a-f0-9]{64}")))
            return release
        }
    }
}
