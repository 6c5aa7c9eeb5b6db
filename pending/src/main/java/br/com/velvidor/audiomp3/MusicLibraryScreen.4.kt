package br.com.velvidor.audiomp3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Title reads "Criar" when initial is blank and "Renomear" otherwise, so a blank initial always
 * means a new playlist.
 */
@Composable
fun PlaylistNameDialog(
    initial: String = "",
    onSave: (String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // Saveable, so typed text survives configuration changes; initial is read only on first
    // composition, and a later change to it does not reset the field.
    val nameState = rememberSaveable { mutableStateOf(initial) }
    // Not saveable, so the error flag resets on recreation; any edit also clears it.
    val showError = remember { mutableStateOf(false) }

    // Keeps the dialog open and flags an error when onSave rejects the name.
    val onConfirm = remember(onSave, onDismiss, nameState) {
        {
            // onSave receives the raw text, untrimmed, and is called exactly once per confirm.
            showError.value = !onSave(nameState.value)
            if (!showError.value) onDismiss()
            Unit
        }
    }

    // The Salvar button and the keyboard Done action share onConfirm, so both validate the same
    // way.
    PlayXDialog(
        icon = PlayXIcons.playlist,
        title = if (initial.isBlank()) "Criar playlist" else "Renomear playlist",
        message = "",
        confirmLabel = "Salvar",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = "Cancelar",
        content = {
            OutlinedTextField(
                value = nameState.value,
                onValueChange = {
                    nameState.value = it
                    showError.value = false
                },
                label = { Text("Nome da playlist") },
                singleLine = true,
                isError = showError.value,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onConfirm() }),
                modifier = Modifier.fillMaxWidth(),
            )
            if (showError.value) {
                Text("Nome obrigatório.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

@Composable
private fun MusicGroupRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, subtitle: String) {
    Row(modifier = Modifier.fillMaxWidth().background(themeControlGradient).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        MiniIcon(icon)
        // Weight 1 takes the remaining width, keeping the chevron pinned to the end while the
        // title wraps to two lines.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            SmallMetadata(subtitle, Modifier.padding(top = 4.dp))
        }
        Icon(PlayXIcons.chevronRight, null, modifier = Modifier.size(18.dp))
    }
}

@Composable
fun MusicEmpty(title: String) {
    DesignPanel {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        Spacer(Modifier.height(12.dp))
    }
}
