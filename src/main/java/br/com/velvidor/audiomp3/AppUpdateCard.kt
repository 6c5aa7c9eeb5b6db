/*
 * Shows an app-update card and drives the update from download to install. The card reads release,
 * downloading, progress and ready from AppUpdateState. The button calls updates.download() until
 * the update is ready. After that it asks updates.installerIntent() for an intent inside a
 * coroutine. If that intent is the unknown-sources settings action, the settings screen opens
 * first, and on return the intent is fetched again and the installer is launched only when it is
 * no longer that action. The shared opening flag disables the button while a launch is pending,
 * and launchInstaller also clears it when a launch throws.
 */
package br.com.velvidor.audiomp3

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AppUpdateCard(updates: AppUpdates, state: AppUpdateState) {
    // With no release the card draws nothing and returns before any of the remembered values below
    // are created.
    val release = state.release ?: return
    val scope = rememberCoroutineScope()
    // True from an install click until the launched activity returns or the launch fails; it keeps
    // the button disabled so a second tap can't start another launch.
    val opening = remember { mutableStateOf(false) }
    // Set once the settings screen has been requested and never reset here, so the authorization
    // hint stays visible while the update is ready.
    val permissionRequested = remember { mutableStateOf(false) }
    // The installer's result is ignored; the callback only re-enables the button.
    val installerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        opening.value = false
    }
    // Back from the unknown-sources settings screen: try the installer again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        opening.value = false
        // Permission may have been granted in settings, so a fresh intent is fetched. If it is
        // null or still the settings action, nothing is launched and the user can tap the button
        // again.
        scope.launch {
            val intent = updates.installerIntent()
            if (intent != null && intent.action != android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                launchInstaller(installerLauncher, opening, intent)
            }
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("appUpdateCard"),
        shape = PlayXCorner,
    ) {
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF4C2BE0),
                            Color(0xFF7957FF),
                            Color(0xFFA783FF),
                        ),
                    ),
                )
                .padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Nova versão disponível",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
            )
            Text(
                "PlayX ${release.name} · ${formattedBytes(release.bytes)}",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White.copy(alpha = .9f),
            )
            if (release.notes.isNotBlank()) {
                Text(
                    release.notes,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.White.copy(alpha = .9f),
                    fontSize = 13.sp,
                )
            }
            // Progress is read as a percentage from 0 to 100 and divided by 100f for the
            // indicator's fraction, so 45 becomes 0.45.
            if (state.downloading) {
                LinearProgressIndicator(
                    progress = { state.progress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    color = Color.White,
                    trackColor = Color.White.copy(alpha = .25f),
                )
                // At exactly 100 the label switches from the download percentage to a verifying
                // message.
                Text(
                    if (state.progress == 100) "Verificando atualização…" else "Baixando atualização: ${state.progress}%",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // The hint appears only after the settings screen was requested and while the download
            // is ready to install.
            if (permissionRequested.value && state.ready) {
                Text(
                    "Autorize o PlayX a instalar atualizações na tela do Android.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            Button(
                onClick = {
                    if (!state.ready) updates.download()
                    else {
                        opening.value = true
                        // The install intent is resolved inside the composition's coroutine scope,
                        // and opening is already true so the button stays disabled meanwhile.
                        scope.launch {
                            val intent = updates.installerIntent()
                            if (intent == null) {
                                opening.value = false
                            } else if (intent.action == android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                                permissionRequested.value = true
                                // If starting the settings screen throws, the flag is cleared so
                                // the button works again; permissionRequested stays true.
                                try {
                                    permissionLauncher.launch(intent)
                                } catch (e: Exception) {
                                    opening.value = false
                                }
                            } else {
                                launchInstaller(installerLauncher, opening, intent)
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .heightIn(min = 48.dp)
                    .testTag("appUpdateButton"),
                enabled = !state.downloading && !opening.value,
                shape = PlayXCorner,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFF4C2BE0),
                    disabledContainerColor = Color.White.copy(alpha = .25f),
                    disabledContentColor = Color.White,
                ),
            ) {
                Text(
                    if (state.downloading) "Baixando…" else if (state.ready) "Instalar atualização" else "Atualizar agora",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Starts the installer through the given launcher. On success, opening is cleared later by that
 * launcher's result callback; if launch throws, it is cleared here so the button doesn't stay
 * disabled.
 */
private fun launchInstaller(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    opening: MutableState<Boolean>,
    intent: Intent,
) {
    try {
        launcher.launch(intent)
    } catch (e: Exception) {
        opening.value = false
    }
}
