package br.com.velvidor.audiomp3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

private val presetNames = listOf("Normal", "Graves", "Vocal", "Agudos")

/**
 * Equalizer presets and bands, skip silence and crossfade. Presets are free; manual bands need VIP
 * (setEqualizerBand checks it again) and open the VIP panel otherwise.
 */
@Composable
fun MusicAudioDialog(playback: PlaybackViewModel, onDismiss: () -> Unit) {
    val settings by playback.musicSettings.collectAsStateWithLifecycle()
    val equalizer by playback.equalizer.collectAsStateWithLifecycle()
    val vip = LocalVipActive.current
    val showVip = LocalShowVip.current
    MusicGradientPanel("Equalizador e transição", "Ajustes de áudio do player", onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingSwitch("Equalizador", settings.equalizerEnabled, "audioEqualizer") { enabled ->
                playback.music.updateSettings { it.copy(equalizerEnabled = enabled) }
            }
            if (!equalizer.available) {
                SmallMetadata(equalizer.message)
            } else {
                val frequencies = equalizer.frequencies
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    presetNames.forEachIndexed { preset, name ->
                        val gains = equalizerPreset(preset, frequencies, equalizer.minimum, equalizer.maximum)
                        FilterChip(
                            selected = settings.equalizerEnabled && settings.equalizerGains == gains,
                            onClick = {
                                playback.music.updateSettings { it.copy(equalizerEnabled = true, equalizerGains = gains) }
                            },
                            label = { Text(name, fontSize = 12.sp) },
                            modifier = Modifier.testTag("audioPreset$preset"),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Bandas", fontSize = 13.sp)
                    if (!vip) VipBadge(Modifier.clickable(onClick = showVip).testTag("audioBandsVip"))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    frequencies.forEachIndexed { index, frequency ->
                        EqualizerFader(
                            settings.equalizerGains.getOrElse(index) { 0 },
                            frequency,
                            vip,
                            equalizer.minimum,
                            equalizer.maximum,
                            Modifier.testTag("audioBand$index"),
                        ) { level -> playback.setEqualizerBand(index, level, frequencies.size) }
                    }
                }
            }
            SettingSwitch("Pular silêncio", settings.skipSilence, "audioSkipSilence") { enabled ->
                playback.music.updateSettings { it.copy(skipSilence = enabled) }
            }
            Text(
                if (settings.crossfadeSeconds == 0) "Transição: desligada" else "Transição: ${settings.crossfadeSeconds} s",
                fontSize = 13.sp,
            )
            Slider(
                settings.crossfadeSeconds.toFloat(),
                { seconds -> playback.music.updateSettings { it.copy(crossfadeSeconds = seconds.roundToInt()) } },
                Modifier.fillMaxWidth().testTag("audioCrossfade"),
                valueRange = 0f..12f,
                steps = 11,
            )
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked, onChange, Modifier.testTag(tag))
    }
}

/**
 * Vertical fader: a tap sets the band level (top = maximum), in hundredths of a decibel.
 */
@Composable
private fun EqualizerFader(
    gain: Int,
    frequency: Int,
    enabled: Boolean,
    minimum: Int,
    maximum: Int,
    modifier: Modifier,
    onLevel: (Int) -> Unit,
) {
    val density = LocalDensity.current
    val inset = with(density) { 8.dp.toPx() }
    val travel = with(density) { 124.dp.toPx() }
    val level = remember { mutableFloatStateOf(gain.toFloat()) }
    val update = rememberUpdatedState<(Float) -> Unit> { level.floatValue = it }
    val commit = rememberUpdatedState { onLevel(level.floatValue.roundToInt()) }
    val track = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) .4f else .15f)
    val knob = MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 1f else .38f)
    val span = (maximum - minimum).toFloat()
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("${gain / 100}", fontSize = 10.sp)
        Box(
            Modifier.width(32.dp).height(140.dp)
                .pointerInput(enabled, maximum, span, travel) {
                    EqualizerFaderPointerHandler(enabled, maximum, inset, travel, span, minimum.toFloat()..maximum.toFloat(), update, commit)
                        .run { invoke() }
                }
                .drawBehind {
                    val x = size.width / 2f
                    drawLine(track, Offset(x, inset), Offset(x, inset + travel), 3.dp.toPx())
                    val y = inset + (maximum - gain) / span * travel
                    drawCircle(knob, 7.dp.toPx(), Offset(x, y))
                },
        )
        Text(if (frequency >= 1000) "${frequency / 1000}k" else "$frequency", fontSize = 10.sp)
    }
}
