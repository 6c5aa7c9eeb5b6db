/*
 * Renders a settings row that links a Google account chosen on the device and opens a dialog to
 * confirm that link through model.bindVipAccount. Pressing "Vincular" launches the system account
 * chooser. A valid Google result stores the name in selectedEmail, and that non-empty value is
 * what shows the dialog. Confirming parses the typed birth date and calls the model in a
 * coroutine. The returned status then becomes dialog state: a transfer confirmation, an error
 * message or a lockout. The date is held as up to eight raw digits; slashes exist only in the
 * visual mask, and clearBinding resets every piece of dialog state when it is dismissed.
 */
package br.com.velvidor.audiomp3

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import kotlinx.coroutines.launch

/**
 * Parses exactly eight digits as day, month, year; STRICT resolution rejects impossible dates such
 * as "31022000", and "05031990" becomes 1990-03-05, whose toString is "1990-03-05".
 */
private val birthDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("ddMMuuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * Displays the stored digits as DD/MM/YYYY without putting slashes into state, e.g. "050319" is
 * shown as "05/03/19".
 */
private val birthDateMask = VisualTransformation { text ->
    val showFirstSeparator = text.length > 2
    val showSecondSeparator = text.length > 4
    val transformed = listOf(
        text.text.take(2),
        text.text.drop(2).take(2),
        text.text.drop(4)
    ).filter(String::isNotEmpty).joinToString("/")
    TransformedText(
        AnnotatedString(transformed),
        object : OffsetMapping {
            // Each visible separator shifts later positions right by one: with "05031990",
            // original offset 4 maps to 4 + 1 + 1 = 6, just after "05/03/".
            override fun originalToTransformed(offset: Int): Int =
                offset +
                    (if (showFirstSeparator && offset >= 2) 1 else 0) +
                    (if (showSecondSeparator && offset >= 4) 1 else 0)

            // Inverse mapping: positions past the first slash (transformed index 2) lose one and
            // positions past the second slash (index 5) lose another, so transformed 6 maps back
            // to 4.
            override fun transformedToOriginal(offset: Int): Int =
                offset -
                    (if (showFirstSeparator && offset > 2) 1 else 0) -
                    (if (showSecondSeparator && offset > 5) 1 else 0)
        }
    )
}

@Composable
internal fun DeviceEmailSettings(model: MainViewModel) {
    val deviceEmail = model.deviceEmail
    val email by deviceEmail.email.collectAsStateWithLifecycle()
    val synced by deviceEmail.synced.collectAsStateWithLifecycle()
    // Error from choosing an account, shown under the panel; cleared on each new "Vincular" press.
    var accountError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Non-empty only while the dialog is open; clearing it closes the dialog.
    var selectedEmail by remember { mutableStateOf("") }
    var birthDate by remember { mutableStateOf("") }
    // When non-null, the dialog switches to transfer confirmation, no date is asked for and this
    // token is sent to the model instead.
    var transferToken by remember { mutableStateOf<String?>(null) }
    var bindingError by remember { mutableStateOf("") }
    // Set after a "locked" response; disables confirm and the date field until the dialog is
    // closed and clearBinding resets it.
    var locked by remember { mutableStateOf(false) }
    // Remembered once so it is the same lambda across recompositions; it writes through the
    // delegated state above, and it is also the dialog's dismiss action.
    val clearBinding = remember {
        {
            selectedEmail = ""
            birthDate = ""
            transferToken = null
            bindingError = ""
            locked = false
        }
    }
    // Cancelled chooser results are ignored without a message; only an account of type
    // "com.google" with a non-blank name is accepted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val account = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        val accountType = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
        if (account.isNullOrBlank() || accountType != "com.google") {
            accountError = "Escolha uma conta Google conectada neste aparelho."
        } else {
            // Setting the name here is what makes the dialog below appear.
            selectedEmail = account
        }
    }
    DesignPanel(padding = 14) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 68.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = PlayXCorner,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Icon(PlayXIcons.Mail, null, Modifier.padding(10.dp).size(20.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Column(
                Modifier.weight(1f).padding(horizontal = 12.dp)
            ) {
                Text(
                    "Conta Google do aparelho",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Shows the email only once the model reports it synced, otherwise a placeholder.
                SmallMetadata(
                    if (synced) email else "Nenhuma conta vinculada",
                    Modifier.padding(top = 3.dp).testTag("linkedEmail")
                )
            }
            // The link button disappears once an account is synced.
            if (!synced) {
                SettingsButton(
                    "Vincular",
                    {
                        // Ignores presses while a bind request is running.
                        if (!saving) {
                            accountError = null
                            try {
                                // Restricts the chooser to Google accounts; both caught exceptions
                                // turn into a visible error instead of a crash.
                                launcher.launch(
                                    AccountManager.newChooseAccountIntent(
                                        null,
                                        null,
                                        arrayOf("com.google"),
                                        "Escolha a conta Google para vincular ao PlayX",
                                        null,
                                        null,
                                        null
                                    )
                                )
                            } catch (error: ActivityNotFoundException) {
                                accountError = "A seleção de contas não está disponível neste aparelho."
                            } catch (error: SecurityException) {
                                accountError = "O aparelho não permitiu selecionar uma conta."
                            }
                        }
                    },
                    modifier = Modifier.testTag("settingsEmail")
                )
            }
        }
        accountError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    }
    if (selectedEmail.isNotEmpty()) {
        val transferring = transferToken != null
        PlayXDialog(
            PlayXIcons.Mail,
            if (transferring) "Ativar neste aparelho?" else "Vincular conta Google",
            selectedEmail,
            if (transferring) "Ativar neste aparelho" else "Vincular",
            bind@{
                // Read once so the date check and the request use the same token.
                val token = transferToken
                // Only the first step validates the date; in transfer mode an empty string is
                // sent, and a parse failure yields null.
                val normalizedDate = if (token == null) {
                    runCatching { LocalDate.parse(birthDate, birthDateFormat).toString() }.getOrNull()
                } else {
                    ""
                }
                if (normalizedDate == null) {
                    bindingError = "Confira a data no formato DD/MM/AAAA."
                    return@bind
                }
                // saving disables confirm, dismiss and the field during the request; the finally
                // block clears it even if bindVipAccount throws.
                saving = true
                bindingError = ""
                scope.launch {
                    try {
                        val result = model.bindVipAccount(
                            selectedEmail,
                            normalizedDate,
                            token
                        )
                        // Any status not listed, including an unexpected one, shows the generic
                        // connection message.
                        when (result.status) {
                            "linked" -> clearBinding()
                            "transfer_required" -> {
                                // The typed date is dropped and the token stored, which turns the
                                // dialog into the transfer confirmation.
                                birthDate = ""
                                transferToken = result.transferToken
                            }
                            "incorrect_date" -> bindingError =
                                "Data incorreta. Tentativas restantes: ${result.attemptsLeft}."
                            "transfer_expired" -> {
                                // Dropping the token returns the dialog to date entry.
                                transferToken = null
                                bindingError = "A confirmação expirou. Informe a data novamente."
                            }
                            "locked" -> {
                                locked = true
                                // retryAfter is treated as seconds and rounded up to whole
                                // minutes, then to hours: 90 gives "2 min", 3601 gives 61 minutes
                                // and so "2 h".
                                val minutes = (result.retryAfter + 59) / 60
                                val hours = (minutes + 59) / 60
                                val wait = if (minutes >= 60) "$hours h" else "$minutes min"
                                bindingError = "Limite de tentativas atingido. Tente novamente em até $wait."
                            }
                            "email_fixed" -> bindingError = "Selecione o e-mail vinculado a este aparelho."
                            "invalid_date" -> bindingError = "Informe uma data de nascimento válida."
                            else -> bindingError =
                                "Não foi possível vincular a conta. Confira a conexão e tente novamente."
                        }
                    } finally {
                        // Runs on every outcome, so the dialog never stays stuck in the saving
                        // state.
                        saving = false
                    }
                }
            },
            clearBinding,
            if (locked) "Fechar" else "Cancelar",
            confirmEnabled = !saving && !locked &&
                (transferring || (birthDate.length == 8)),
            dismissEnabled = !saving
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (transferring) {
                    Text("Esta conta está vinculada a outro aparelho. Deseja ativá-la neste?")
                } else {
                    // Input keeps only digits and at most eight of them, so pasting "05/03/1990"
                    // stores "05031990", which matches both the mask and the confirm rule
                    // requiring length 8.
                    PlayXTextField(
                        birthDate,
                        { value -> birthDate = value.filter { it in '0'..'9' }.take(8) },
                        Modifier.fillMaxWidth().testTag("vipBirthDate"),
                        enabled = !saving && !locked,
                        singleLine = true,
                        label = { Text("Data de nascimento") },
                        placeholder = { Text("DD/MM/AAAA") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        visualTransformation = birthDateMask,
                        shape = PlayXCorner,
                        colors = playxTextFieldColors()
                    )
                }
                // Shows validation and server errors inside the dialog, below the date field or
                // the transfer question.
                if (bindingError.isNotEmpty()) {
                    Text(bindingError, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
