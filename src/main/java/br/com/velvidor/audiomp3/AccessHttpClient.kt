/*
 * Sends a JSON POST carrying the device credential headers and returns the response body as UTF-8
 * text. post builds the request, readResponse turns OkHttp's asynchronous callback into a
 * suspending result, and copyLimitedTo caps how much of the body is read. Non-2xx statuses,
 * transport errors and oversized bodies all surface to the caller as exceptions.
 */
package br.com.velvidor.audiomp3

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class AccessHttpClient {

    /**
     * Redirects are not followed, so a 3xx reaches readResponse as a non-success status and fails.
     * Connection failures are not retried silently.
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
        // The previous-token header is sent only when a previous credential exists.
        if (previousCredential != null) {
            requestBuilder.header("X-PlayX-Previous-Token", previousCredential)
        }
        val request = requestBuilder.build()
        val call = client.newCall(request)
        // Raises the whole-call timeout from the client's 20 seconds to 25 for this call only.
        if (cancelling) {
            call.timeout().timeout(25L, TimeUnit.SECONDS)
        }
        // If the body is null, checkNotNull throws inside readResponse's runCatching, so the
        // caller receives that exception too.
        return readResponse(call) { response ->
            ByteArrayOutputStream().also { stream -> checkNotNull(response.body).byteStream().copyLimitedTo(stream, 16384) }.toString(Charsets.UTF_8.name())
        }
    }
}

/**
 * Runs the call without blocking (cancelling the coroutine cancels it) and hands a 2xx response to
 * [block]; any other status, a redirect included, fails with IOException.
 */
private suspend fun <T> readResponse(call: Call, block: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching routes any exception from block, including the size-limit
                // IOException, into the continuation instead of the callback thread. use closes
                // the response in every case.
                val result = runCatching {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        block(it)
                    }
                }
                result.fold(continuation::resume, continuation::resumeWithException)
            }
        })
    }

/** Copies at most [limit] bytes; a longer stream fails with IOException. */
private fun InputStream.copyLimitedTo(out: OutputStream, limit: Int) {
    val buffer = ByteArray(8_192)
    var total = 0
    // With the 16384 limit and 8192-byte buffer, a body of exactly 16384 bytes passes; the 16385th
    // byte throws, so the caller never gets partial text.
    while (true) {
        val read = read(buffer)
        if (read < 0) return
        total += read
        if (total > limit) throw IOException("Resposta maior que $limit bytes")
        out.write(buffer, 0, read)
    }
}
