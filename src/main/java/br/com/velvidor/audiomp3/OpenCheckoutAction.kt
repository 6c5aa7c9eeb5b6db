/*
 * Opens the server checkout page for a VIP plan in a Custom Tab and reports each failure as
 * Portuguese text in Compose state. perform first waits for connectivity, then asks MainViewModel
 * for a checkout. A missing URL has its error code turned into a message, and a present URL is
 * launched after a second connectivity check. createVipOrder runs the action with local states and
 * sets awaitingPayment only when no error text was written.
 */
package br.com.velvidor.audiomp3

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class OpenCheckoutAction(
    private val context: Context,
    private val model: MainViewModel,
    private val plan: VipPlan,
    private val purchaseError: MutableState<String>,
    private val openingCheckout: MutableState<Boolean>,
) {
    suspend fun perform() {
        try {
            try {
                // An InternetUnavailableException from this wait, or from createCheckout, skips
                // the rest and is handled by the outer catch below.
                DownloadConnectivity(context).await { }
                val launch = model.createCheckout(plan)
                val url = launch.url
                // A null url means the checkout failed. Known error codes pick a specific message,
                // and any other code, including an empty one, falls to the generic message.
                if (url == null) {
                    purchaseError.value = when (launch.error) {
                        "offline" -> "Sem acesso à internet. Conecte-se para abrir o pagamento."
                        "timeout" -> "O pagamento demorou para responder. Confira sua conexão e tente novamente."
                        "already_lifetime" -> "Seu VIP vitalício já está ativo. Atualize o acesso."
                        "pending_order" -> "Você já tem um pedido em andamento. Aguarde a atualização."
                        else -> "Não foi possível abrir o pagamento. Tente novamente."
                    }
                    // The early return still passes through the outer finally, so openingCheckout
                    // is cleared.
                    return
                }
                try {
                    // Connectivity is checked again because the network may have dropped while the
                    // checkout was being created. This exception is caught by the inner catch,
                    // which uses the shorter message.
                    context.requireInternet()
                    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
                } catch (_: InternetUnavailableException) {
                    purchaseError.value = "Sem acesso à internet. Conecte-se para abrir o pagamento."
                } catch (_: ActivityNotFoundException) {
                    purchaseError.value = "Nenhum navegador disponível para abrir o pagamento."
                }
            } catch (_: InternetUnavailableException) {
                purchaseError.value = "Sem acesso à internet após 45 segundos. " +
                    "Confira a conexão e tente abrir o pagamento novamente."
            }
        } finally {
            // This is cleared on every exit path, including exceptions that are not caught here.
            openingCheckout.value = false
        }
    }
}

/**
 * Buys [plan]: the server's checkout page opens in a Custom Tab. Answers the action's error text,
 * empty when the page opened; the next return to the app then reopens the VIP panel.
 */
internal suspend fun MainViewModel.createVipOrder(context: Context, plan: VipPlan): String {
    val error = mutableStateOf("")
    OpenCheckoutAction(context, this, plan, error, mutableStateOf(true)).perform()
    // The flag is set only when no error text was written. An uncaught exception from perform
    // skips this line and the return.
    if (error.value.isEmpty()) getApplication<AudioApplication>().access.awaitingPayment = true
    return error.value
}
