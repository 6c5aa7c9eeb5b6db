/*
 * Lets the user browse and choose the visualizer's style, colour palette and background effects,
 * each in its own carousel behind a row of section chips. The current choices come from the view
 * model's flows, and each pick writes back through a model setter, so the cards redraw from the
 * new state rather than from local copies. VIP-only entries still appear, but tapping or enabling
 * them without VIP calls showVip instead of the setter. The photo controls show only as the style
 * carousel's header while the photo ripple style is active, and their mode pager and the model's
 * photo mode keep each other in sync.
 */
package br.com.velvidor.audiomp3

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.PI
import kotlin.math.sin

/** A still frame for the style thumbnails: a falling spectrum and one wave period. */
private val StylePreviewFrame = AudioVisualizationFrame(
    FloatArray(32) { 0.25f + 0.55f * (1f - it / 32f) * (0.6f + 0.4f * sin(it * 0.7f)) },
    FloatArray(96) { 0.6f * sin(it / 95f * 2f * PI.toFloat() * 3f) },
)

/**
 * The section state stores an ordinal, so the order of these entries sets both the chip order and
 * which section a saved index reopens.
 */
private enum class VisualizerSection(val label: String) {
    STYLES("Estilos"),
    PALETTES("Paletas"),
    EFFECTS("Efeitos"),
}

/**
 * Styles, palettes and background effects of the visualizer, opened from the player tools. VIP
 * choices stay visible with a badge; choosing one opens the VIP panel, and the settings refuse it
 * on their own as well.
 */
@Composable
fun PlayerVisualizerDialog(model: PlaybackViewModel, onDismiss: () -> Unit) {
    // styleIndex is used as an index into VisualizerStyle.entries, so it must be in 0 until
    // entries.size or the lookup below throws.
    val styleIndex by model.visualizerStyle.collectAsStateWithLifecycle()
    val palette by model.visualizerPalette.collectAsStateWithLifecycle()
    val effects by model.visualizerEffects.collectAsStateWithLifecycle()
    val applyPalette by model.applyPaletteToTheme.collectAsStateWithLifecycle()
    val vip = LocalVipActive.current
    val showVip = LocalShowVip.current
    val style = VisualizerStyle.entries[styleIndex]
    // The section is kept as an Int ordinal so rememberSaveable can restore it after recreation; 0
    // opens STYLES.
    var section by rememberSaveable { mutableIntStateOf(0) }
    val primary = MaterialTheme.colorScheme.primary
    val background = MaterialTheme.colorScheme.background

    // The subtitle joins the current style and palette labels with a bullet.
    MusicGradientPanel("Visualizador", "${style.label} • ${palette.label}", onDismiss) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per section, and its test tag uses the enum name, giving for
            // example visualizerSectionSTYLES.
            VisualizerSection.entries.forEach { entry ->
                FilterChip(
                    selected = section == entry.ordinal,
                    onClick = { section = entry.ordinal },
                    label = { Text(entry.label) },
                    modifier = Modifier.testTag("visualizerSection${entry.name}"),
                )
            }
        }
        // weight(1f) gives the carousel the panel's space left over after the chip row; all three
        // carousels share this modifier.
        val carouselModifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 8.dp)
        // The when covers every VisualizerSection entry, so adding a section means adding a branch
        // here.
        when (VisualizerSection.entries[section]) {
            // Stepping wraps with floorMod, so the carousel can go past either end: with 6
            // entries, step -1 picks index 5 and step 6 picks 0. Swiping onto a locked style
            // without VIP leaves the current style unchanged; only tapping a locked card opens the
            // VIP panel.
            VisualizerSection.STYLES -> VisualizerCarousel(
                items = VisualizerStyle.entries,
                step = styleIndex,
                onStepChange = { step ->
                    val chosen = VisualizerStyle.entries[Math.floorMod(step, VisualizerStyle.entries.size)]
                    if (!chosen.requiresVip || vip) model.selectVisualizer(chosen.ordinal)
                },
                label = { it.label },
                tag = { it.name },
                modifier = carouselModifier,
                header = { if (style == VisualizerStyle.PHOTO_RIPPLES) VisualizerPhotoSection(model) },
            ) { item, modifier, previewHeight, onBrowse ->
                val locked = item.requiresVip && !vip
                // The colours depend on the palette now in use, not on the card's item, so every
                // style thumbnail shows the same palette. They are recomputed only when the
                // palette, primary or background changes.
                val colors = remember(palette, primary, background) {
                    visualizerColorsForBackground(palette.resolve(primary), background)
                }
                // The card whose item equals the current style is marked selected; a locked card
                // routes its tap to showVip instead of selectVisualizer.
                VisualizerChoiceCard(
                    label = item.label,
                    tag = "visualizerStyle${item.name}",
                    selected = item == style,
                    locked = locked,
                    onSelect = { if (locked) showVip() else model.selectVisualizer(item.ordinal) },
                    modifier = modifier,
                    previewHeight = previewHeight,
                    onBrowse = onBrowse,
                ) {
                    // Thumbnails draw the shared still StylePreviewFrame instead of live audio, so
                    // every style is previewed on the same spectrum and wave.
                    drawVisualizerStyle(item, StylePreviewFrame, colors, primary, 0.1f, 0.3f)
                }
            }
            // Palettes step from the current palette's ordinal, with the same floorMod wrap and
            // the same VIP rule as the styles.
            VisualizerSection.PALETTES -> VisualizerCarousel(
                items = VisualizerPalette.entries,
                step = palette.ordinal,
                onStepChange = { step ->
                    val chosen = VisualizerPalette.entries[Math.floorMod(step, VisualizerPalette.entries.size)]
                    if (!chosen.requiresVip || vip) model.setVisualizerPalette(chosen)
                },
                label = { it.label },
                tag = { it.name },
                modifier = carouselModifier,
                header = {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Aplicar a paleta ao tema", Modifier.weight(1f))
                        // The badge shows only to non-VIP users, marking the theme toggle as a VIP
                        // feature.
                        if (!vip) VipBadge()
                        // The toggle is remembered per model, so the Switch gets the same callback
                        // object on every recomposition.
                        val toggle = remember(model) { PaletteCarouselApplyPaletteToggle(model) }
                        // Turning the switch on without VIP opens the VIP panel and leaves
                        // applyPalette as it is. Turning it off always goes through the toggle, so
                        // a user who lost VIP can still disable it.
                        Switch(
                            checked = applyPalette,
                            onCheckedChange = { enabled -> if (enabled && !vip) showVip() else toggle(enabled) },
                            modifier = Modifier.testTag("applyPaletteToTheme"),
                        )
                    }
                },
            ) { item, modifier, previewHeight, onBrowse ->
                val locked = item.requiresVip && !vip
                // Unlike the style cards, each palette card resolves the colours of its own item,
                // so the remember is keyed on the item.
                val colors = remember(item, primary, background) {
                    visualizerColorsForBackground(item.resolve(primary), background)
                }
                VisualizerChoiceCard(
                    label = item.label,
                    tag = "visualizerPalette${item.name}",
                    selected = item == palette,
                    locked = locked,
                    onSelect = { if (locked) showVip() else model.setVisualizerPalette(item) },
                    modifier = modifier,
                    previewHeight = previewHeight,
                    onBrowse = onBrowse,
                    caption = item.description,
                ) {
                    // The preview is the palette's colours as a left-to-right gradient filling the
                    // card.
                    drawRect(Brush.horizontalGradient(colors))
                }
            }
            // The step is fixed at 0 and onStepChange does nothing, so browsing effects never
            // changes them; only the card toggles do. Effects form a set, so several can be on at
            // once.
            VisualizerSection.EFFECTS -> VisualizerCarousel(
                items = VisualizerEffect.entries,
                step = 0,
                onStepChange = {},
                label = { it.label },
                tag = { it.name },
                modifier = carouselModifier,
                header = {},
            ) { item, modifier, previewHeight, onBrowse ->
                val locked = item.requiresVip && !vip
                // Enabling a locked effect opens the VIP panel instead, while disabling always
                // reaches the model, so an effect can be turned off without VIP.
                EffectCard(
                    effect = item,
                    checked = item in effects,
                    onToggle = { enabled ->
                        if (enabled && locked) showVip() else model.setVisualizerEffect(item, enabled)
                    },
                    modifier = modifier,
                    selection = palette,
                    locked = locked,
                    previewHeight = previewHeight,
                    onBrowse = onBrowse,
                )
            }
        }
    }
}

/** Photo of the photo style: pick or remove it, its mode pager and the beat pulse switch. */
@Composable
private fun VisualizerPhotoSection(model: PlaybackViewModel) {
    val photo by model.visualizerPhoto.collectAsStateWithLifecycle()
    val photoMode by model.visualizerPhotoMode.collectAsStateWithLifecycle()
    val pulse by model.photoPulseEnabled.collectAsStateWithLifecycle()
    // The picker asks for any image type; a null uri, which GetContent returns when the user backs
    // out, is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(model::importVisualizerPhoto)
    }
    val modes = VisualizerPhotoMode.entries
    // The page count equals the number of modes and the pager starts on the current mode's
    // ordinal, so a page index and a mode ordinal name the same mode.
    val pagerState = rememberPagerState(photoMode.ordinal) { modes.size }
    // The settled page is the user's choice; a mode changed elsewhere moves the pager to it.
    LaunchedEffect(pagerState) {
        // snapshotFlow emits each new settled page, and the collector maps it through modes to the
        // model's photo mode setter. Pages passed over mid-swipe never settle, so they are not
        // applied.
        snapshotFlow { pagerState.settledPage }
            .collect(VisualizerPhotoModeCollector(PlayerVisualizerPhotoModeSetter(model), modes))
    }
    LaunchedEffect(photoMode) {
        // The check skips the animation when the pager already rests on the mode, as it does after
        // the user's own swipe set it.
        if (pagerState.settledPage != photoMode.ordinal) animatePagerToPage(pagerState, photoMode.ordinal)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Picking is disabled while photo.busy is set, and the label switches between choosing
            // and changing depending on whether a bitmap is loaded.
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                enabled = !photo.busy,
                shape = PlayXCorner,
                border = ThemeControlBorder,
                modifier = Modifier.testTag("visualizerPhotoPick"),
            ) {
                Icon(PlayXIcons.Photo, null, Modifier.size(18.dp))
                Text(if (photo.bitmap == null) "Escolher foto" else "Trocar foto", Modifier.padding(start = 6.dp))
            }
            // Remove is offered only when a bitmap is loaded, and it is disabled while busy, like
            // the pick button.
            if (photo.bitmap != null) {
                OutlinedButton(
                    onClick = model::removeVisualizerPhoto,
                    enabled = !photo.busy,
                    shape = PlayXCorner,
                    border = ThemeControlBorder,
                    modifier = Modifier.testTag("visualizerPhotoRemove"),
                ) {
                    Icon(PlayXIcons.Delete, null, Modifier.size(18.dp))
                    Text("Remover", Modifier.padding(start = 6.dp))
                }
            }
        }
        // A photo error, when present, shows as small text in the theme's error colour.
        photo.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(40.dp).testTag("visualizerPhotoModes"),
        ) { page ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Each page shows its mode's base style label between arrows that hint at swiping.
                Text("‹  ${modes[page].baseStyle.label}  ›", fontWeight = FontWeight.SemiBold)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pulsar com a batida", Modifier.weight(1f))
            // The remembered toggle is passed straight to the Switch as its onCheckedChange.
            val toggle = remember(model) { PlayerVisualizerPhotoPulseToggle(model) }
            Switch(checked = pulse, onCheckedChange = toggle, modifier = Modifier.testTag("visualizerPhotoPulse"))
        }
    }
}

/** A style or palette card: tapping the centred card chooses it, a locked one opens VIP. */
@Composable
private fun VisualizerChoiceCard(
    label: String,
    tag: String,
    selected: Boolean,
    locked: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier,
    previewHeight: Dp,
    onBrowse: (() -> Unit)?,
    caption: String? = null,
    preview: DrawScope.() -> Unit,
) {
    // The colour scheme is read here because MaterialTheme is composable and cannot be read inside
    // the Canvas draw lambda.
    val colorScheme = MaterialTheme.colorScheme
    // When onBrowse is given, a tap runs it instead of onSelect, so only a card with no onBrowse
    // selects its item on tap.
    Surface(
        modifier = modifier
            .clickable(role = Role.Button, onClick = onBrowse ?: onSelect)
            .testTag(tag),
        shape = PlayXCorner,
        color = if (selected) colorScheme.primaryContainer else ThemeControlColor,
        border = if (selected) BorderStroke(1.dp, colorScheme.primary) else ThemeControlBorder,
    ) {
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Box(Modifier.fillMaxWidth().height(previewHeight).clip(PlayXCorner)) {
                // Locked previews are dimmed to 55% opacity, and the theme background is painted
                // first so the preview draws on the same base as the app.
                Canvas(Modifier.fillMaxSize().alpha(if (locked) 0.55f else 1f)) {
                    drawRect(colorScheme.background)
                    preview()
                }
                // The badge sits outside the Canvas, so it is not dimmed with a locked preview.
                if (locked) VipBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
            Text(label, Modifier.padding(top = 6.dp), fontWeight = FontWeight.SemiBold, fontSize = 12.sp, maxLines = 1)
            // The caption is optional; palette cards pass their description, and style cards pass
            // none.
            caption?.let { Text(it, fontSize = 11.sp, maxLines = 1, color = colorScheme.onSurfaceVariant) }
        }
    }
}
