/*
 * Waits for validated internet before work continues, or checks for it once. If the active network
 * is already validated, await returns at once. Otherwise it calls onWaiting, registers a
 * default-network callback and suspends for up to 45 seconds until the callback or a recheck sees
 * validated internet, then unregisters in finally. A shared AtomicBoolean lets only the first of
 * those two paths resume the continuation. requireInternet checks once and throws instead of
 * waiting.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class DownloadConnectivity(private val context: Context) {

    suspend fun await(onWaiting: () -> Unit) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        if (manager.hasInternet()) return
        onWaiting()
        var callback: ConnectivityManager.NetworkCallback? = null
        val resumed = AtomicBoolean(false)
        try {
            // On timeout this yields null instead of throwing and cancels the suspended block, so
            // the check below turns null into InternetUnavailableException.
            val connected = withTimeoutOrNull(45_000) {
                suspendCancellableCoroutine { continuation ->
                    callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onCapabilitiesChanged(
                            network: Network,
                            capabilities: NetworkCapabilities,
                        ) {
                            // Both INTERNET and VALIDATED must be present, and the reporting
                            // network must be the current active one, so changes on any other
                            // network are ignored.
                            if (capabilities.providesInternet() &&
                                network == manager.activeNetwork &&
                                resumed.compareAndSet(false, true)
                            ) {
                                continuation.resume(true)
                            }
                        }
                    }
                    manager.registerDefaultNetworkCallback(callback!!)
                    // The network may have come back before the callback was registered.
                    if (manager.hasInternet() && resumed.compareAndSet(false, true)) continuation.resume(true)
                }
            }
            if (connected != true) throw InternetUnavailableException(
                "Sem acesso à internet após 45 segundos. O progresso foi preservado. Toque em Tentar novamente quando a conexão voltar."
            )
        } finally {
            // callback is assigned before it is registered, so if registration itself failed,
            // runCatching absorbs the error that unregistering would raise.
            callback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
        }
    }
}

fun ConnectivityManager.hasInternet(): Boolean =
    getNetworkCapabilities(activeNetwork).providesInternet()

fun NetworkCapabilities?.providesInternet(): Boolean = this != null &&
    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

class InternetUnavailableException(
    message: String = "Sem acesso à internet. Confira a conexão e tente novamente.",
) : java.io.IOException(message)

/**
 * The extension below and this function would both compile to a static requireInternet(Context) on
 * the same file class; JvmName keeps their JVM names apart.
 */
@JvmName("requireInternetOf")
fun requireInternet(context: Context) = context.requireInternet()

fun Context.requireInternet() {
   if (!getSystemService(ConnectivityManager::class.java)!!.hasInternet()) {
        throw InternetUnavailableException()
    }
}
