/*
 * Keeps the selected account and the VIP-confirmed account in private SharedPreferences and
 * mirrors them as StateFlows. synced is true only when the stored confirmed account equals a
 * nonblank selected account. The synchronized acknowledge either binds a new account with a
 * synchronous commit or updates the confirmation status of the account already selected.
 */
package br.com.velvidor.audiomp3

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stores the selected account and whether it has been confirmed as VIP.
 */
class DeviceEmailRepository(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("device_contact", Context.MODE_PRIVATE)
    private val mutableEmail = MutableStateFlow(
        preferences.getString(KEY_ACCOUNT, "").orEmpty(),
    )
    val email = mutableEmail.asStateFlow()
    private val mutableSynced = MutableStateFlow(
        mutableEmail.value.isNotBlank() &&
            preferences.getString(KEY_VIP_CONFIRMED_ACCOUNT, "") == mutableEmail.value,
    )
    val synced = mutableSynced.asStateFlow()

    @Synchronized
    internal fun acknowledge(sent: String, confirmed: String, active: Boolean, binding: Boolean) {
        if (sent.isBlank()) return
        // Confirmation needs an active result for exactly the sent account.
        val confirmationMatches = active && sent == confirmed
        if (binding) {
            // A mismatch throws IllegalStateException before anything is written. A failed commit
            // also throws and leaves the flows unchanged.
            check(confirmationMatches)
            check(
                preferences.edit()
                    .putString(KEY_ACCOUNT, sent)
                    .putString(KEY_VIP_CONFIRMED_ACCOUNT, sent)
                    .remove(KEY_CONFIRMED_ACCOUNT)
                    .commit(),
            )
            mutableEmail.value = sent
            mutableSynced.value = true
        } else if (email.value == sent && synced.value != confirmationMatches) {
            val edit = preferences.edit()
            if (confirmationMatches) {
                edit.putString(KEY_VIP_CONFIRMED_ACCOUNT, sent)
            } else {
                edit.remove(KEY_VIP_CONFIRMED_ACCOUNT)
            }
            edit.apply()
            mutableSynced.value = confirmationMatches
        }
    }

    private companion object {
        const val KEY_ACCOUNT = "selected_account"
        const val KEY_CONFIRMED_ACCOUNT = "confirmed_account"
        const val KEY_VIP_CONFIRMED_ACCOUNT = "vip_confirmed_account"
    }
}
