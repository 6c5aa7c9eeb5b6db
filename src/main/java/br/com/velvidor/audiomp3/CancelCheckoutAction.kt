/*
 * Cancels a pending checkout order through MainViewModel and reports a failed cancel as Compose
 * error text. cancelVipOrder wraps the action in throwaway states and returns the error text,
 * which is empty on success.
 */
package br.com.velvidor.audiomp3

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CancelCheckoutAction(
    private val model: MainViewModel,
    private val pendingCancellation: String,
    private val purchaseError: MutableState<String>,
    private val cancellingCheckout: MutableState<Boolean>,
) {
    suspend fun perform() {
        try {
            val cancelled = model.cancelCheckout(pendingCancellation)
            // A false result from cancelCheckout is the only case that writes the error; on true
            // the error state keeps its previous value.
            if (!cancelled) {
                purchaseError.value = "Não foi possível cancelar. Atualize o acesso para conferir o estado do pedido."
            }
        } finally {
            // This runs even when cancelCheckout throws, so the busy flag cannot stay true; the
            // exception still propagates.
            cancellingCheckout.value = false
        }
    }
}

/** Cancels the pending order [orderRef]; answers the action's error text, empty when cancelled. */
internal suspend fun MainViewModel.cancelVipOrder(orderRef: String): String {
    val error = mutableStateOf("")
    CancelCheckoutAction(this, orderRef, error, mutableStateOf(true)).perform()
    return error.value
}
