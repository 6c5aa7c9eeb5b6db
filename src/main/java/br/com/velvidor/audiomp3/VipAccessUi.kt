/*
 * Builds the Compose UI for the PlayX VIP plan: a badge, a settings section, and a host that wraps
 * the app content and overlays the plan panel and a cancel-order dialog. VipAccessHost collects
 * access, checkout and device-email state from MainViewModel. It derives the checkout view shown
 * to the user and exposes VIP visibility, feature availability and an opener to descendants
 * through composition locals. Plan cards get their action labels from VipPlanPurchase. Purchases
 * and cancellations run in a coroutine scope, guarded by buying and cancelling flags, and any
 * failure comes back as a message string shown under the cards.
 */
package br.com.velvidor.audiomp3

import android.content.ActivityNotFoundException
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Defaults apply outside a VipAccessHost, so badges render there because visibility defaults to
 * true.
 */
val LocalVipVisible = staticCompositionLocalOf { true }

/**
 * Outside the host, VIP features read as inactive; inside, this is bound to
 * access.vipFeaturesAvailable and not to vipActive.
 */
val LocalVipActive = staticCompositionLocalOf { false }

/**
 * Defaults to a no-op lambda, so calling it outside the host does nothing; the host supplies
 * showVip.
 */
val LocalShowVip = staticCompositionLocalOf { {} }

/**
 * Gold accent used for hero text, rings, badges and the borders of paid or emphasized plan cards.
 */
val VipGold = Color(0xFFFFDC91)

/**
 * Muted color for secondary lines in the hero and the plan card subtitles.
 */
private val VipMuted = Color(0xFFE0D1EC)

/**
 * Renders nothing when VIP is hidden. The compact form shows only the crown and gives it the
 * description "VIP" so accessibility still reads a label. The full form adds visible text and
 * leaves the icon undescribed, so the label is not announced twice.
 */
@Composable
fun VipBadge(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    if (!LocalVipVisible.current) return
    Surface(
        modifier = modifier,
        shape = PlayXCorner,
        color = Color(0xFFFFE9BA),
        contentColor = Color(0xFF784600),
    ) {
        Row(
            Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                PlayXIcons.Crown,
                if (compact) "VIP" else null,
                Modifier.size(13.dp),
            )
            if (!compact) Text("VIP", fontWeight = FontWeight.Bold, fontSize = 9.sp)
        }
    }
}

/**
 * Used only when VIP is not active, and the first matching branch wins: blocked comes before
 * not-ready, then pending revalidation, then an expired annual plan. An annual plan counts as
 * expired only if it has a nonzero expiry and unavailable is false; every other case reads as the
 * free plan.
 */
private fun AccessState.vipStatusLabel(): String = when {
    blocked -> "Acesso bloqueado"
    !ready -> "Verificando plano…"
    vipRevalidationRequired -> "Confirmação de VIP pendente"
    vipPlan == VipPlan.ANNUAL && vipExpiresAt > 0L && !unavailable -> "VIP anual vencido"
    else -> "Plano gratuito"
}

/**
 * Lifetime plans return early. Otherwise one second is taken off the expiry before formatting in
 * the fixed São Paulo zone, so an expiry at exactly midnight shows the previous calendar day as
 * the last valid day.
 */
private fun AccessState.vipValidityLabel(): String {
    if (vipPlan == VipPlan.LIFETIME) return "Sem vencimento"
    val formatted = Instant.ofEpochSecond(vipExpiresAt - 1)
        .atZone(ZoneId.of("America/Sao_Paulo"))
        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    // A null count drops the prefix and leaves only the date. 1 uses the singular form, and any
    // other value, including 0, uses the plural, e.g. 5 gives "Faltam 5 dias · Válido até
    // dd/MM/yyyy".
    val daysRemaining = vipDaysRemaining
    val prefix = when {
        daysRemaining == null -> null
        daysRemaining == 1L -> "Falta 1 dia"
        else -> "Faltam $daysRemaining dias"
    }
    // listOfNotNull removes a null prefix, so the result never starts with a separator.
    return listOfNotNull(prefix, "Válido até $formatted").joinToString(" · ")
}

/**
 * Shows nothing when VIP is hidden. The button label and the benefits title switch on vipActive,
 * and the click goes to the caller's onOpen.
 */
@Composable
fun VipSettingsSection(
    access: AccessState,
    onOpen: () -> Unit,
) {
    if (access.vipHidden) return
    Column(
        Modifier.fillMaxWidth().testTag("vipSettingsSection"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("PlayX VIP")
        VipHero(access)
        Spacer(Modifier.height(8.dp))
        DesignPanel(padding = 16) {
            VipBenefits(if (access.vipActive) "Seus benefícios" else "O que você ganha com o VIP")
            Spacer(Modifier.height(14.dp))
            GradientAction(
                label = if (access.vipActive) "Meu plano" else "Conhecer o VIP",
                icon = PlayXIcons.Crown,
                onClick = onOpen,
                modifier = Modifier.testTag("settingsVip"),
            )
        }
    }
}

/**
 * Wraps content so that its descendants can read the VIP locals, then emits the plan panel and the
 * cancel dialog after it.
 */
@Composable
fun VipAccessHost(
    model: MainViewModel,
    openAfterPayment: Boolean,
    onPaymentReturnHandled: () -> Unit,
    content: @Composable () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new value recomposes the host.
    val access by model.access.collectAsStateWithLifecycle()
    val syncedCheckout by model.checkout.collectAsStateWithLifecycle()
    val syncedEmail by model.deviceEmail.synced.collectAsStateWithLifecycle()
    // Until the device account is synced, no purchase or pending order is offered.
    val checkout = if (syncedEmail) {
        syncedCheckout
    } else {
        // available stays as it is while the email, pending plan, status and cancel reference are
        // cleared. As a result VipPlanPurchase yields no action, the cancel button is hidden, and
        // the status line asks the user to choose a Google account.
        syncedCheckout.copy(hasEmail = false, pendingPlan = VipPlan.NONE, pendingStatus = "", cancelOrderRef = "")
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The panel-open flag and returnedFromCheckout use rememberSaveable, so they survive
    // recreation. The busy flags, pending dialog and error use plain remember and reset.
    var showPlans by rememberSaveable { mutableStateOf(false) }
    var buying by remember { mutableStateOf(false) }
    var cancelling by remember { mutableStateOf(false) }
    var orderToCancel by remember { mutableStateOf<String?>(null) }
    var purchaseError by remember { mutableStateOf("") }
    var returnedFromCheckout by rememberSaveable { mutableStateOf(false) }
    // Keyed on vipHidden. When VIP becomes hidden, this closes the panel and drops any pending
    // cancel confirmation.
    LaunchedEffect(access.vipHidden) {
        if (access.vipHidden) {
            showPlans = false
            orderToCancel = null
        }
    }
    // Reruns only when the key changes, so a later return must see the flag go false first;
    // onPaymentReturnHandled lets the caller reset it. Setting returnedFromCheckout turns on the
    // "querying payment" line and the alternate pending-order text.
    LaunchedEffect(openAfterPayment) {
        if (openAfterPayment) {
            returnedFromCheckout = true
            purchaseError = ""
            orderToCancel = null
            showPlans = !access.vipHidden
            onPaymentReturnHandled()
        }
    }
    // Rejects calls while hidden or while another operation is running. buying is set
    // synchronously before launch, so a second tap in the same frame is ignored.
    fun buy(plan: VipPlan) {
        if (access.vipHidden || buying || cancelling) return
        buying = true
        purchaseError = ""
        scope.launch {
            try {
                // createVipOrder returns a message string; an empty string shows nothing, because
                // the error text renders only when non-empty.
                purchaseError = model.createVipOrder(context, plan)
            } catch (e: ActivityNotFoundException) {
                purchaseError = "Abra o PlayX pelo link do pedido recebido por e-mail para continuar o pagamento."
            } catch (e: IllegalStateException) {
                purchaseError = "As compras não estão disponíveis neste app."
            } catch (e: Exception) {
                purchaseError = "Não conseguimos abrir o pagamento agora."
            } finally {
                buying = false
            }
        }
    }
    // A manual open resets returnedFromCheckout, so the ordinary pending-order text shows. While
    // VIP is hidden it posts vipRequiredMessage instead of opening the panel.
    val showVip: () -> Unit = {
        returnedFromCheckout = false
        if (access.vipHidden) {
            model.message(access.vipRequiredMessage)
        } else {
            showPlans = true
        }
    }
    CompositionLocalProvider(
        LocalVipActive provides access.vipFeaturesAvailable,
        LocalVipVisible provides !access.vipHidden,
        LocalShowVip provides showVip,
    ) {
        content()
        // The hidden check is repeated here because the LaunchedEffect that clears showPlans runs
        // only after this composition.
        if (showPlans && !access.vipHidden) {
            MusicPanel("PlayX VIP", PlayXIcons.Crown, { showPlans = false }) {
                Column(
                    Modifier.fillMaxWidth().testTag("vipPlans"),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    VipHero(access)
                    // Shown only after returning from checkout, while access is not ready or is
                    // still checking.
                    if (returnedFromCheckout && (!access.ready || access.checking)) {
                        SmallMetadata("Consultando pagamento…")
                    }
                    DeviceEmailSettings(model)
                    if (access.vipRevalidationRequired) {
                        Text(
                            "Conecte-se à internet e atualize o acesso para usar os recursos VIP.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    // An active lifetime plan shows a static card with no purchase actions, cancel
                    // button or error text. Every other state, including an active annual plan,
                    // gets the purchasable cards.
                    if (access.vipActive && access.vipPlan == VipPlan.LIFETIME) {
                        Text("Seu plano", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        VipPlanCard(lifetime = true, current = true, paid = access.vipPaid)
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                            Text(
                                if (access.vipActive) "Compare os planos" else "Escolha seu plano",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "Os dois liberam todos os benefícios VIP.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                        when {
                            // The first matching branch wins: an in-flight buy or cancel, then the
                            // availability check, the missing account, provider processing, and
                            // finally an open order. If no branch matches, no status line is
                            // shown.
                            buying -> SmallMetadata("Abrindo o Mercado Pago…")
                            cancelling -> SmallMetadata("Cancelando o pedido…")
                            !checkout.available && access.checking ->
                                SmallMetadata("Verificando disponibilidade de compra…")
                            checkout.available && !checkout.hasEmail ->
                                SmallMetadata("Escolha a conta Google do aparelho para comprar ou restaurar o VIP.")
                            // These two status strings also remove every plan action in
                            // VipPlanPurchase, so both sets have to list the same values.
                            checkout.pendingStatus in setOf("processing", "action_required") ->
                                SmallMetadata("O Mercado Pago está processando seu pedido. Volte aqui para acompanhar.")
                            checkout.pendingPlan != VipPlan.NONE -> SmallMetadata(
                                if (returnedFromCheckout) {
                                    "Pedido em aberto. O PlayX atualiza o status automaticamente."
                                } else {
                                    "Toque no plano do pedido em andamento para continuar o pagamento."
                                },
                            )
                        }
                        // checking counts as busy, so plan cards are disabled during an access
                        // refresh as well as during a buy or cancel.
                        val busy = access.checking || buying || cancelling
                        VipPlanPurchase(VipPlan.ANNUAL, access, checkout, busy, ::buy)
                        VipPlanPurchase(VipPlan.LIFETIME, access, checkout, busy, ::buy)
                        if (checkout.cancelOrderRef.isNotEmpty()) {
                            // Tapping only stores the reference, which opens the confirmation
                            // dialog; nothing is cancelled until the user confirms.
                            TextButton(
                                onClick = { orderToCancel = checkout.cancelOrderRef },
                                enabled = !access.checking && !buying && !cancelling,
                                modifier = Modifier.fillMaxWidth().testTag("cancelVipOrder"),
                            ) { Text("Cancelar pedido") }
                        }
                        if (purchaseError.isNotEmpty()) {
                            Text(purchaseError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        }
                    }
                    DesignPanel(padding = 14) {
                        VipBenefits(if (access.vipActive) "Seus benefícios" else "Tudo o que vem com o VIP")
                    }
                    if (access.reference.isNotEmpty()) {
                        SmallMetadata("Referência do aparelho ${access.reference}")
                    }
                    // Forces a refresh and is disabled while any operation is running; its loading
                    // state follows access.checking.
                    GradientAction(
                        label = if (access.checking) "Atualizando…" else "Atualizar acesso",
                        icon = PlayXIcons.Refresh,
                        onClick = { model.refreshAccess(force = true) },
                        enabled = !access.checking && !buying && !cancelling,
                        loading = access.checking,
                        modifier = Modifier.testTag("refreshVip"),
                        minHeight = OutlinedTextFieldDefaults.MinHeight,
                    )
                }
            }
        }
        // A local copy allows the null check to smart-cast, and the confirm lambda keeps the
        // reference after orderToCancel is cleared.
        val pendingOrder = orderToCancel
        if (showPlans && pendingOrder != null) {
            PlayXDialog(
                PlayXIcons.Crown,
                "Cancelar pedido?",
                "O pedido em aberto será encerrado. Depois, você pode escolher outro plano.",
                "Cancelar",
                {
                    // Clearing the reference closes the dialog before the call starts. cancelling
                    // disables the buy, cancel and refresh buttons until finally resets it.
                    orderToCancel = null
                    cancelling = true
                    purchaseError = ""
                    scope.launch {
                        try {
                            // An empty result shows no message, and any exception is replaced by a
                            // generic failure text.
                            purchaseError = model.cancelVipOrder(pendingOrder)
                        } catch (e: Exception) {
                            purchaseError = "Não conseguimos cancelar o pedido agora."
                        } finally {
                            cancelling = false
                        }
                    }
                },
                { orderToCancel = null },
                "Manter pedido",
            )
        }
    }
}

/**
 * Works out the card's action, where a null label makes the card non-clickable and hides its
 * action row. Order: unavailable, no account or provider processing give no action; the pending
 * plan can continue, and the other plan is locked while an order is open. With no pending order,
 * lifetime offers a purchase and annual offers renew if current, otherwise purchase. Example: with
 * LIFETIME pending, the annual card gets null and the lifetime card gets "Continuar pagamento".
 */
@Composable
private fun VipPlanPurchase(
    plan: VipPlan,
    access: AccessState,
    checkout: VipCheckout,
    busy: Boolean,
    onBuy: (VipPlan) -> Unit,
) {
    val current = access.vipActive && access.vipPlan == plan
    val actionLabel = when {
        !checkout.available || !checkout.hasEmail ||
            checkout.pendingStatus in setOf("processing", "action_required") -> null
        checkout.pendingPlan == plan -> "Continuar pagamento"
        checkout.pendingPlan != VipPlan.NONE -> null
        plan == VipPlan.LIFETIME -> "Comprar VIP vitalício"
        current -> "Renovar VIP anual"
        else -> "Comprar VIP anual"
    }
    // The paid styling applies only to the user's current plan.
    VipPlanCard(
        lifetime = plan == VipPlan.LIFETIME,
        current = current,
        paid = current && access.vipPaid,
        actionLabel = actionLabel,
        enabled = !busy,
        onSelect = { onBuy(plan) },
    )
}

/**
 * Active users see the member status and plan label. Validity is also shown while revalidation is
 * pending, and other users see the status label and promotional copy.
 */
@Composable
private fun VipHero(state: AccessState) {
    val status = if (state.vipActive) "MEMBRO PLAYX VIP" else state.vipStatusLabel().uppercase()
    val value = if (state.vipActive) state.vipPlan.label else "Mais que dar play."
    val copy = if (state.vipActive || state.vipRevalidationRequired) {
        state.vipValidityLabel()
    } else {
        "Mais qualidade para baixar. Mais liberdade para ouvir."
    }
    Box(
        Modifier.fillMaxWidth().clip(PlayXCorner)
            .background(Brush.linearGradient(listOf(Color(0xFF412760), Color(0xFF1D132E))))
            .border(1.dp, VipGold.copy(alpha = 0.32f), PlayXCorner),
    ) {
        // Decorative rings and a sparkle drawn behind the hero content.
        Canvas(Modifier.matchParentSize()) {
            // The rings are centered at 85% of the width and 48% of the height; their radii grow
            // by 13dp each, giving 45, 58 and 71dp.
            val center = Offset(size.width * 0.85f, size.height * 0.48f)
            for (ring in 1..3) {
                drawCircle(
                    color = VipGold.copy(alpha = 0.12f),
                    radius = 32.dp.toPx() + ring * 13.dp.toPx(),
                    center = center,
                    style = Stroke(width = 1.dp.toPx()),
                )
            }
            // Two 8dp strokes crossing at 93% of the width and 20% of the height form a
            // plus-shaped sparkle.
            val sparkle = Offset(size.width * 0.93f, size.height * 0.2f)
            drawLine(VipGold.copy(alpha = 0.72f), sparkle - Offset(4.dp.toPx(), 0f), sparkle + Offset(4.dp.toPx(), 0f), 1.dp.toPx())
            drawLine(VipGold.copy(alpha = 0.72f), sparkle - Offset(0f, 4.dp.toPx()), sparkle + Offset(0f, 4.dp.toPx()), 1.dp.toPx())
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weight lets the text take the width left after the 52dp crown circle and the
            // 12dp gap.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(status, color = VipGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(value, color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold, lineHeight = 27.sp)
                Text(copy, color = VipMuted, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Surface(
                Modifier.size(52.dp),
                shape = CircleShape,
                color = VipGold.copy(alpha = 0.13f),
                border = BorderStroke(1.dp, VipGold.copy(alpha = 0.6f)),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(PlayXIcons.Crown, null, Modifier.size(24.dp), tint = VipGold)
                }
            }
        }
    }
}

/**
 * The benefit list is fixed; only the title changes between callers.
 */
@Composable
private fun VipBenefits(title: String) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        VipBenefit(
            PlayXIcons.AudioWaveform,
            "Qualidade superior",
            "MP3 até 320 kbps, MKV e vídeos acima de 720p quando disponíveis.",
        )
        VipBenefit(
            PlayXIcons.LayersArrowDown,
            "Downloads em lote",
            "Escolha vários itens de uma playlist e baixe de uma vez.",
        )
        VipBenefit(
            PlayXIcons.FloatingPlayer,
            "Mais controle no tocador",
            "Tocador flutuante e ajuste manual do equalizador.",
        )
        VipBenefit(
            PlayXIcons.Blend,
            "Visual exclusivo",
            "Estilos, fundos e cores VIP. Aplique a paleta ao tema do app.",
        )
    }
}

@Composable
private fun VipBenefit(vector: ImageVector, title: String, detail: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            Modifier.size(34.dp),
            shape = PlayXCorner,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(vector, null, Modifier.size(17.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * emphasized means a lifetime card that is not the user's plan. Example: a current paid annual
 * card gets gold, the paid gradient and a 0.45 border alpha, while a non-current annual card gets
 * the lavender color and 0.4.
 */
@Composable
private fun VipPlanCard(
    lifetime: Boolean,
    current: Boolean,
    paid: Boolean,
    actionLabel: String? = null,
    enabled: Boolean = true,
    onSelect: () -> Unit = {},
) {
    val emphasized = lifetime && !current
    val color = if (paid || emphasized) VipGold else Color(0xFFE1C8F3)
    Column(
        Modifier.fillMaxWidth().testTag(if (lifetime) "vipLifetimePlan" else "vipAnnualPlan").clip(PlayXCorner)
            .background(
                Brush.linearGradient(
                    when {
                        // The gradient checks emphasized before paid. Paid only arrives together
                        // with current, so the two branches never overlap.
                        emphasized -> listOf(Color(0xFF2B1D35), Color(0xFF0C0B0E))
                        paid -> listOf(Color(0xFF48304F), Color(0xFF2D2038))
                        else -> listOf(Color(0xFF36243C), Color(0xFF21162B))
                    },
                ),
            )
            .border(1.dp, color.copy(alpha = if (emphasized) 0.6f else if (paid) 0.45f else 0.4f), PlayXCorner)
            .then(
                if (actionLabel != null) {
                    // The card is clickable only when it has an action. enabled=false keeps it
                    // visible but ignores taps, and onClickLabel gives accessibility the action
                    // text.
                    Modifier.clickable(
                        enabled = enabled,
                        onClickLabel = actionLabel,
                        role = Role.Button,
                        onClick = onSelect,
                    )
                } else {
                    Modifier
                },
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Paid cards show a bare crown; the others get a boxed icon that is larger when
            // emphasized.
            if (paid) Icon(PlayXIcons.Crown, null, Modifier.size(19.dp), tint = color)
            else {
                Box(
                    Modifier.size(if (emphasized) 42.dp else 30.dp)
                        .background(color.copy(alpha = 0.14f), PlayXCorner),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (lifetime) PlayXIcons.Infinity else PlayXIcons.History,
                        contentDescription = null,
                        modifier = Modifier.size(if (emphasized) 24.dp else 17.dp),
                        tint = color,
                    )
                }
            }
            Text(
                if (lifetime) "Vitalício" else "Anual",
                Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The tag shows "current plan" before the plan-type texts.
            Surface(shape = PlayXCorner, color = color.copy(alpha = 0.15f)) {
                Text(
                    if (current) "SEU PLANO" else if (lifetime) "PAGUE UMA VEZ" else "12 MESES",
                    Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    color = color,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Prices are literal strings and do not come from the checkout data.
        Text(
            if (lifetime) "R$ 14,99" else "R$ 9,99",
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 32.sp,
            letterSpacing = (-0.6).sp,
        )
        Text(
            when {
                emphasized -> "Sem vencimento"
                lifetime -> "Pagamento único · sem vencimento"
                else -> "12 meses de VIP · renovação manual"
            },
            color = if (emphasized) color else VipMuted,
            fontSize = if (emphasized) 14.sp else 12.sp,
            fontWeight = if (emphasized) FontWeight.SemiBold else null,
            lineHeight = if (emphasized) 20.sp else 17.sp,
        )
        if (actionLabel != null) {
            // Lowering the alpha is the only visual sign of a disabled action, because the
            // disabled clickable leaves the card's look unchanged.
            val actionColor = color.copy(alpha = if (!enabled) 0.55f else 1f)
            Row(
                Modifier.fillMaxWidth().then(
                    if (!paid) {
                        Modifier
                            .background(actionColor.copy(alpha = 0.1f), PlayXCorner)
                            .padding(horizontal = 10.dp, vertical = 8.dp)
                    } else {
                        Modifier
                    },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(actionLabel, Modifier.weight(1f), color = actionColor, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Icon(PlayXIcons.ChevronRight, null, Modifier.size(16.dp), tint = actionColor)
            }
        }
    }
}
