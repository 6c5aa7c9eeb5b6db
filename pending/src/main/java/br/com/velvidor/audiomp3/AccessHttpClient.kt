package br.com.velvidor.audiomp3

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AccessHttpClient {

    /**
     * A 3xx reaches readResponse unfollowed, and a failed connection is never retried; callTimeout
     * caps the whole call at 20 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun post(
        url: String,
        body: String,
        credential: String,
        previousCredential: String?,
        cancelling: Boolean
    ): String {
        val requestBody = body.toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Accept", "application/json")
            .header("X-PlayX-Device-Token", credential)
        if (previousCredential != null) {
            requestBuilder.header("X-PlayX-Previous-Token", previousCredential)
        }
        val request = requestBuilder.build()
        val call = client.newCall(request)
        // A cancelling request gets 25 s in total instead of the default 20 s.
        if (cancelling) {
            call.timeout().timeout(25L, TimeUnit.SECONDS)
        }
        // checkNotNull throws IllegalStateException on a missing body; the copy is passed a
        // 16384-byte limit and decoded as UTF-8.
        return readResponse(call) { response ->
            ByteArrayOutputStream().also { stream -> checkNotNull(response.body).byteStream().copyLimitedTo(stream, 16384) }.toString(Charsets.UTF_8.name())
        }
    }
}
