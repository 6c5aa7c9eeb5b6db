package br.com.velvidor.audiomp3

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The licence check. The access server decides whether this device may use the app and whether
 * VIP is active; its last answer is kept as the grant between starts and shown as [state] and
 * [checkout]. Only the server's answer unlocks anything.
 */
class AccessRepository(private val app: AudioApplication) {
    private val preferences = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val http = AccessHttpClient()
    internal val connectivity: ConnectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    internal val mutex = Mutex()
    internal val deviceEmail = app.deviceEmail
    private val mutableState = MutableStateFlow(stateOf(storedAnswer(), now(), rollback()))
    val state: StateFlow<AccessState> = mutableState.asStateFlow()
    private val mutableCheckout = MutableStateFlow(checkoutOf(storedAnswer()))
    val checkout: StateFlow<VipCheckout> = mutableCheckout.asStateFlow()

    /** Set when a checkout page was opened; the next return to the app reopens the VIP panel. */
    @Volatile
    internal var awaitingPayment = false

    init {
        // An account chosen earlier that the server no longer confirms is asked about again once
        // the network is up.
        if (deviceEmail.email.value.isNotBlank() && !deviceEmail.synced.value) {
            WorkManager.getInstance(app).enqueueUniqueWork(
                "playx-email-sync",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<DeviceEmailSyncWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }
    }

    /** The access server's address: one setting of the app (a placeholder host by default). */
    private val serverUrl: String
        get() = preferences.getString(KEY_SERVER, null) ?: DEFAULT_SERVER

    /** The device's secret credential for the server, made once and kept. */
    private fun credential(): String = preferences.getString(KEY_TOKEN, null) ?: ByteArray(32)
        .also(SecureRandom()::nextBytes)
        .joinToString("") { "%02x".format(it) }
        .also { kotlin.check(preferences.edit().putString(KEY_TOKEN, it).commit()) }

    /** Answers whether access is allowed, asking the server when the kept grant says so. */
    suspend fun check(force: Boolean = false): Boolean = mutex.withLock {
        val now = now()
        val rollback = rollback()
        val answer = storedAnswer()
        if (AccessRefreshPolicy.needsServer(answer?.let(::grantOf), now, force, rollback)) {
            mutableState.update { it.copy(checking = true) }
            try {
                fetch()
            } catch (cancelled: CancellationException) {
                mutableState.value = stateOf(answer, now, rollback)
                throw cancelled
            } catch (e: Exception) {
                // Unreachable or a bad answer: the kept grant still decides, until it expires.
                mutableState.value = stateOf(answer, now, rollback).copy(unavailable = true)
            }
        } else {
            mutableState.value = stateOf(answer, now, rollback)
        }
        state.value.allowed
    }

    /**
     * Posts one request to the access server (a plain refresh, a checkout for [plan], the
     * cancellation of [orderRef] or an account binding) and takes its answer. Callers hold [mutex].
     */
    internal suspend fun fetch(plan: VipPlan? = null, orderRef: String? = null, binding: JSONObject? = null): JSONObject {
        if (!connectivity.hasInternet()) throw InternetUnavailableException()
        val email = deviceEmail.email.value
        val body = JSONObject()
            .put("email", email)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("plan", plan?.code)
            .put("orderRef", orderRef)
            .put("binding", binding)
        val answer = JSONObject(http.post(serverUrl, body.toString(), credential(), null, orderRef != null))
        accept(answer)
        deviceEmail.acknowledge(email, answer.optString("purchaseEmail"), grantOf(answer).deviceAuthenticated, binding = false)
        return answer
    }

    /** Takes a server answer: kept as the grant for the next starts and shown at once. */
    internal fun accept(answer: JSONObject) {
        val now = now()
        grantOf(answer)
        kotlin.check(preferences.edit().putString(KEY_GRANT, answer.toString()).putLong(KEY_LAST_SEEN, now).commit())
        mutableState.value = stateOf(answer, now, rollback = false)
        mutableCheckout.value = checkoutOf(answer)
    }

    suspend fun bindVipAccount(email: String, birthDate: String, transferToken: String?): VipBindingResult =
        mutex.withLock {
            try {
                val answer = fetch(
                    binding = JSONObject().put("email", email).put("birthDate", birthDate).put("transferToken", transferToken),
                )
                val binding = answer.optJSONObject("binding") ?: return@withLock VipBindingResult()
                val result = VipBindingResult(
                    status = binding.optString("status", "unavailable"),
                    transferToken = binding.optString("transferToken"),
                    attemptsLeft = binding.optInt("attemptsLeft"),
                    retryAfter = binding.optInt("retryAfter"),
                )
                // A link counts only when the server confirms this very account for this device.
                if (result.status == "linked") {
                    deviceEmail.acknowledge(email, answer.optString("purchaseEmail"), grantOf(answer).deviceAuthenticated, binding = true)
                }
                result
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                VipBindingResult()
            }
        }

    /**
     * Without VIP, downloads that need it and are still waiting or running stop with the VIP
     * message. The returned job, while unfinished, means the queue has to go on with the rest.
     */
    fun enforceRestrictions(vipAvailable: Boolean): Job? {
        // Before the first answer nothing is known, so nothing is stopped.
        if (vipAvailable || !state.value.ready) return null
        val restricted = app.repository.items.value.filter {
            it.requiresVip && (it.active || it.state == DownloadState.WAITING)
        }
        if (restricted.isEmpty()) return null
        return app.scope.launch {
            restricted.forEach { item ->
                if (item.active) app.engine.cancel(item.id)
                app.repository.update(item.id) {
                    if (it.active || it.state == DownloadState.WAITING) {
                        it.copy(state = DownloadState.FAILED, percent = 0f, detail = state.value.vipRequiredMessage)
                    } else {
                        it
                    }
                }
            }
        }
    }

    private fun storedAnswer(): JSONObject? =
        runCatching { JSONObject(preferences.getString(KEY_GRANT, null)!!).also(::grantOf) }.getOrNull()

    /** A clock set back before the last answer forces the server and trusts no kept grant. */
    private fun rollback(): Boolean = now() < preferences.getLong(KEY_LAST_SEEN, 0L)

    private fun stateOf(answer: JSONObject?, now: Long, rollback: Boolean): AccessState {
        val grant = answer?.let(::grantOf) ?: return AccessState()
        // A kept grant lapses at expiresAt.
        val current = !rollback && now < grant.expiresAt
        return AccessState(
            ready = true,
            allowed = current && grant.allows(),
            blocked = grant.status == "bloqueado",
            reference = answer.optString("reference"),
            vipPlan = grant.vipPlan,
            vipActive = current && grant.allowsVip(now),
            vipExpiresAt = grant.vipExpiresAt,
            vipDaysRemaining = if (grant.vipPlan == VipPlan.ANNUAL && grant.vipExpiresAt > now) {
                (grant.vipExpiresAt - now + 86_399L) / 86_400L
            } else {
                null
            },
            vipRevalidationRequired = grant.hasVipPlan(now) && !(current && grant.allowsVip(now)),
            vipPaid = answer.optBoolean("vipPaid"),
            vipHidden = grant.vipHidden,
            vipFeaturesFree = current && grant.allowsFreeFeatures(now),
            message = answer.optString("message").ifBlank { null },
        )
    }

    private fun grantOf(answer: JSONObject) = AccessGrant(
        deviceId = answer.getString("deviceId"),
        status = answer.getString("status"),
        firstSeen = answer.getLong("firstSeen"),
        expiresAt = answer.getLong("expiresAt"),
        issuedAt = answer.getLong("issuedAt"),
        refreshAfter = answer.getLong("refreshAfter"),
        vipPlan = planOf(answer.optString("vipPlan")),
        vipExpiresAt = answer.optLong("vipExpiresAt"),
        vipGranted = answer.optBoolean("vipGranted"),
        vipValidUntil = answer.optLong("vipValidUntil"),
        deviceAuthenticated = answer.optBoolean("deviceAuthenticated"),
        purchaseEmail = answer.optString("purchaseEmail").ifBlank { null },
        vipHidden = answer.optBoolean("vipHidden"),
        vipFeaturesFree = answer.optBoolean("vipFeaturesFree"),
    )

    private fun checkoutOf(answer: JSONObject?): VipCheckout {
        val checkout = answer?.optJSONObject("checkout") ?: return VipCheckout()
        return VipCheckout(
            available = checkout.optBoolean("available"),
            hasEmail = checkout.optBoolean("hasEmail"),
            pendingPlan = planOf(checkout.optString("pendingPlan")),
            pendingStatus = checkout.optString("pendingStatus"),
            cancelOrderRef = checkout.optString("cancelOrderRef"),
        )
    }

    private fun planOf(code: String) = VipPlan.entries.firstOrNull { it.code == code } ?: VipPlan.NONE

    private fun now() = System.currentTimeMillis() / 1_000L

    internal companion object {
        const val PREFERENCES = "access"
        const val KEY_SERVER = "server_url"
        const val DEFAULT_SERVER = "https://access.example/playx/acesso"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_GRANT = "grant"
        private const val KEY_LAST_SEEN = "last_seen"
    }
}
