/*
 * Draws the playback screens in Compose: a compact bar and an expanded full-screen dialog player.
 * Both read PlaybackViewModel's state flow and send user actions back to the model. The bar opens
 * the dialog through model.expand(true), and the dialog appears only while the state is expanded
 * and has a current item. Inside it, video items show a Media3 PlayerView bound to the model's
 * controller and other items show AudioVisualizer, with auto-hiding overlays on top. Scrubbing
 * keeps a local drag position and seeks only on release, and playbackTime formats the times shown.
 */
package br.com.velvidor.audiomp3

import android.content.res.Configuration
import android.view.LayoutInflater
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Clamps negative input to zero and truncates to whole seconds; hours appear only from 3600 s. For
 * example, 3_725_000 ms is 3725 s, giving "1:02:05"; 65_000 gives "1:05"; -500 gives "0:00".
 * Locale.ROOT keeps the digits and separators the same on every device locale.
 */
fun playbackTime(milliseconds: Long): String {
    val seconds = milliseconds.coerceAtLeast(0) / 1000
    return if (seconds >= 3600) {
        String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
    } else {
        String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
    }
}
/**
 * Renders nothing when no item is current. Tapping anywhere on the bar expands the player, and the
 * subtitle falls back to the format name when the artist is blank.
 */
@Composable fun MiniPlayer(model: PlaybackViewModel) { val state by model.state.collectAsStateWithLifecycle(); val item = state.current ?: return
    // On light backgrounds (luminance above 0.5) the progress track is white; otherwise it uses
    // the same accent as the bar's surface.
    val accent = MaterialTheme.colorScheme.primaryContainer; val marker = if (MaterialTheme.colorScheme.background.luminance() > .5f) Color.White else accent
    Surface(Modifier.fillMaxWidth().testTag("miniPlayer").clickable { model.expand(true) }, color = accent) { Column {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) { MediaArtwork(item, Modifier.size(44.dp)); Column(Modifier.weight(1f).padding(horizontal = 12.dp)) { Text(item.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1); Text(if (item.artist.isBlank()) item.format.name else item.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) }
            // Play/pause swaps icon and label on state.playing, while the close button calls
            // model.stop rather than collapsing.
            IconButton(onClick = model::toggle, Modifier.testTag("miniPlayerToggle")) { Icon(if (state.playing) PlayXIcons.Pause else PlayXIcons.Play, if (state.playing) "Pausar" else "Reproduzir", tint = Color.White) }; PlayerActionButton(PlayXIcons.Close, "Fechar player", model::stop) }
        // Divides only when duration is positive: position 30_000 of 120_000 gives 0.25, and a
        // zero duration gives 0 instead of a division by zero.
        LinearProgressIndicator({ if (state.duration > 0) state.position.toFloat() / state.duration else 0f }, Modifier.fillMaxWidth().height(2.dp).testTag("miniPlayerProgress"), trackColor = marker, gapSize = 0.dp, drawStopIndicator = {})
    } }
}
/**
 * Gives a 48dp touch target around a 32dp tinted circle with an 18dp icon. The video variant uses
 * white so it reads over black video, and disabling dims only the icon to 38% alpha.
 */
@Composable private fun PlayerActionButton(icon: ImageVector, description: String, onClick: () -> Unit, modifier: Modifier = Modifier, video: Boolean = false, enabled: Boolean = true) {
    val color = if (video) Color.White else MaterialTheme.colorScheme.primary
    Surface(onClick, modifier.size(48.dp), enabled = enabled, shape = CircleShape, color = Color.Transparent) { Box(contentAlignment = Alignment.Center) { Box(Modifier.size(32.dp).clip(CircleShape).background(color.copy(alpha = .12f)), contentAlignment = Alignment.Center) { Icon(icon, description, Modifier.size(18.dp), tint = if (enabled) color else color.copy(alpha = .38f)) } } }
}
/**
 * Shows a gradient box with a fallback icon (music for MP3, play otherwise). When localArtwork or,
 * failing that, thumbnail is present, the cropped image is drawn over the icon.
 */
@Composable fun MediaArtwork(item: LibraryItem, modifier: Modifier = Modifier) { Box(modifier.clip(PlayXCorner).background(ActionGradient), contentAlignment = Alignment.Center) { Icon(if (item.format == MediaFormat.MP3) PlayXIcons.Music else PlayXIcons.Play, null, Modifier.fillMaxSize(.42f), tint = ActionContentColor); (item.localArtwork ?: item.thumbnail)?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) } } }
/**
 * Collects both the playback state and the controller. The controller feeds the video view and
 * gates the repeat button.
 */
@Composable fun PlayXPlayer(model: PlaybackViewModel, onShare: (LibraryItem) -> Unit) {
    val state by model.state.collectAsStateWithLifecycle(); val controller by model.controller.collectAsStateWithLifecycle(); val item = state.current
    if (state.expanded && item != null) {
    // Dismissing the dialog only collapses the player. Full width plus decorFitsSystemWindows =
    // false let content draw under the system bars, and safeDrawingPadding below keeps the
    // controls clear of them.
    Dialog({ model.expand(false) }, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
    // Back first leaves fullscreen, and only a second back collapses the player.
    BackHandler { if (state.fullscreen) model.fullscreen(false) else model.expand(false) }
    val isVideo = item.format != MediaFormat.MP3; val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The dialog's window comes from the view's parent. If that parent is not a
    // DialogWindowProvider the window is null, and the system-bar effect below does nothing.
    val view = LocalView.current; val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // controls and dragPosition are keyed on item.uri, so a new item starts with controls visible
    // and no pending drag. The other flags survive item changes.
    var controls by remember(item.uri) { mutableStateOf(true) }; var interacting by remember { mutableStateOf(false) }; var controlsTick by remember { mutableIntStateOf(0) }; var dragPosition by remember(item.uri) { mutableStateOf<Float?>(null) }; var playlistOpen by remember { mutableStateOf(false) }; var fontOpen by remember { mutableStateOf(false) }; val accessibilityManager = LocalAccessibilityManager.current
    // Starts from a 4000 ms hide delay that the accessibility manager may lengthen for users who
    // need more time. It falls back to 4000 when there is no manager.
    val hideDelay = accessibilityManager?.calculateRecommendedTimeoutMillis(4_000, true, true, true) ?: 4_000
    // Pausing or starting to buffer forces the controls visible.
    LaunchedEffect(state.playing, state.buffering) { if (state.buffering || !state.playing) controls = true }
    // Any key change restarts this effect and cancels a pending delay. controlsTick grows on every
    // touch, so each new touch restarts the countdown. Controls hide only while playing, not
    // buffering, with no finger down, no drag in progress and the playlist closed.
    LaunchedEffect(item.uri, controls, state.playing, state.buffering, interacting, controlsTick, dragPosition, hideDelay, playlistOpen) { if (controls && state.playing && !state.buffering && !interacting && dragPosition == null && !playlistOpen) { delay(hideDelay); controls = false } }
    // In fullscreen the system bars are hidden and a swipe shows them briefly. onDispose shows
    // them again whenever fullscreen changes or the dialog leaves, so they are not left hidden.
    DisposableEffect(dialogWindow, state.fullscreen) { val insetsController = dialogWindow?.let { WindowCompat.getInsetsController(it, view) }; insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; if (state.fullscreen) insetsController?.hide(WindowInsetsCompat.Type.systemBars()) else insetsController?.show(WindowInsetsCompat.Type.systemBars()); onDispose { insetsController?.show(WindowInsetsCompat.Type.systemBars()) } }
    Surface(Modifier.fillMaxSize(), color = if (isVideo) Color.Black else MaterialTheme.colorScheme.background) {
        // Enquanto houver um dedo na tela, os controles não são ocultados automaticamente.
        Box(Modifier.fillMaxSize().safeDrawingPadding().pointerInput(Unit) { awaitEachGesture { awaitFirstDown(requireUnconsumed = false); interacting = true; controlsTick++; waitForUpOrCancellation(); interacting = false } }) {
            Box(Modifier.fillMaxSize().testTag("videoViewport"), contentAlignment = Alignment.Center) {
                if (isVideo) {
                    // The factory inflates the PlayerView once. update rebinds whenever the
                    // controller changes and keeps the screen on only while playing, and onRelease
                    // detaches the player and clears keepScreenOn.
                    AndroidView({ context -> (LayoutInflater.from(context).inflate(R.layout.playx_video, null) as PlayerView).apply { player = controller } }, Modifier.fillMaxSize().background(Color.Black), onRelease = { it.player = null; it.keepScreenOn = false }, update = { it.player = controller; it.keepScreenOn = state.playing })
                } else { AudioVisualizer(item, model, state.playing, Modifier.fillMaxSize(), controls, !fontOpen) }
                // The spinner is drawn above the video or visualizer while buffering.
                if (state.buffering) CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            val touchSource = remember { MutableInteractionSource() }
            // This full-size layer sits above the viewport but below the overlays declared after
            // it, so taps on empty space toggle controls with no ripple. The parent's gesture loop
            // uses requireUnconsumed = false, so it still marks touches as interacting after this
            // clickable consumes them.
            Box(Modifier.matchParentSize().testTag("playerTouchArea").clickable(touchSource, null, onClickLabel = if (controls) "Ocultar controles" else "Mostrar controles") { controls = !controls })
            AnimatedVisibility(controls, Modifier.align(Alignment.TopEnd).padding(12.dp), enter = fadeIn(), exit = fadeOut()) {
                Row(verticalAlignment = Alignment.Top) {
                    // Sharing is disabled when the item is not available, and the label names
                    // video or music by format.
                    PlayerActionButton(PlayXIcons.Share, if (isVideo) "Compartilhar vídeo" else "Compartilhar música", { onShare(item) }, Modifier.testTag("playerShare"), isVideo, enabled = item.available)
                    PlayerActionButton(PlayXIcons.Close, "Minimizar player", { model.expand(false) }, Modifier.testTag("playerClose"), isVideo)
                }
            }
            // The transport panel slides in and out by its own full height while fading.
            AnimatedVisibility(
                controls,
                Modifier.align(Alignment.BottomCenter).padding(bottom = if (landscape) 24.dp else 16.dp),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                Surface(color = Color.Transparent) {
                    Column(Modifier.fillMaxWidth().testTag("playerControls").padding(horizontal = 12.dp, vertical = 4.dp)) {
                        val textColor = if (isVideo) Color.White else MaterialTheme.colorScheme.onBackground
                        // The two callbacks report whether the playlist and font panels are open.
                        // An open playlist blocks auto-hide, and an open font panel flips the last
                        // argument passed to AudioVisualizer.
                        MusicPlayerTools(model, textColor, { playlistOpen = it }, { fontOpen = it })
                        val duration = state.duration
                        // Uses the drag value while scrubbing, otherwise the playback position
                        // capped at duration. For example, 125_000 with a duration of 120_000
                        // shows 120_000.
                        val rawPosition = dragPosition ?: state.position.toFloat().coerceAtMost(duration.toFloat())
                        // The divisor is at least 1, so a zero duration gives 0 instead of NaN.
                        // The result is clamped to 0..1 for the custom track fill.
                        val progress = (rawPosition / duration.coerceAtLeast(1L)).coerceIn(0f, 1f)
                        // trackRange is fixed when the SliderState is created, so the state is
                        // rebuilt when duration changes. An unknown duration gets the range 0..1.
                        val scrubberState = remember(duration) { SliderState(value = rawPosition, trackRange = 0f..duration.coerceAtLeast(1L).toFloat()) }
                        // Reassigned on every recomposition, so the thumb follows playback or the
                        // finger.
                        scrubberState.value = rawPosition
                        // Dropping the minimum interactive size lets the slider keep its 32dp
                        // height.
                        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                            // The slider is enabled only with a known duration. Dragging only
                            // stores dragPosition, and release seeks once to that millisecond
                            // value and clears it so the thumb follows playback again.
                            Slider(
                                scrubberState,
                                { dragPosition = it },
                                Modifier.fillMaxWidth().height(32.dp).testTag("playerSlider"),
                                state.duration > 0,
                                { dragPosition?.let { model.seek(it.toLong()) }; dragPosition = null },
                                thumb = { Box(Modifier.size(12.dp).background(Color.White, CircleShape)) },
                                track = { Box(Modifier.fillMaxWidth().height(2.dp).background(textColor.copy(alpha = .18f), CircleShape).testTag("playerTrack")) { Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(ThemeAccentGradient, CircleShape)) } },
                            )
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Elapsed time reads rawPosition, so it previews the drag target
                            // before the seek happens.
                            Text(playbackTime(rawPosition.toLong()), modifier = Modifier.testTag("playerElapsed"), color = textColor, fontSize = 11.sp, lineHeight = 14.sp)
                            Text(playbackTime(duration), modifier = Modifier.testTag("playerDuration"), color = textColor, fontSize = 11.sp, lineHeight = 14.sp)
                        }
                        Row(
                            Modifier.fillMaxWidth().height(56.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val repeats = state.repeatMode != Player.REPEAT_MODE_OFF
                            // The state description gives screen readers the current repeat mode,
                            // since the icon alone only tells one-item repeat apart.
                            val repeatDescription = when (state.repeatMode) {
                                Player.REPEAT_MODE_ONE -> "Repetir arquivo atual"
                                Player.REPEAT_MODE_ALL -> "Repetir biblioteca"
                                else -> "Repetição desligada"
                            }
                            // The repeat button is disabled until a controller exists. Any active
                            // mode tints it and adds a 12% background, and only REPEAT_MODE_ONE
                            // shows the RepeatOne icon.
                            PlayXIconButton(model::toggleRepeat, Modifier.testTag("playerRepeat").semantics { role = Role.Button; selected = repeats; stateDescription = repeatDescription }, enabled = controller != null, color = if (repeats) MaterialTheme.colorScheme.primary.copy(alpha = .12f) else Color.Transparent) { Icon(if (state.repeatMode == Player.REPEAT_MODE_ONE) PlayXIcons.RepeatOne else PlayXIcons.Repeat, "Repetir", Modifier.size(22.dp), tint = if (repeats) MaterialTheme.colorScheme.primary else textColor.copy(alpha = .50f)) }
                            Row(
                                Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                PlayXIconButton(model::previous, Modifier.testTag("playerPrevious")) { Icon(PlayXIcons.PlayerPrevious, "Anterior", Modifier.size(22.dp), tint = textColor) }
                                // themeButtonPaint's background is painted over the
                                // primary-colored circle, and the icon stays white on top.
                                Surface(model::toggle, Modifier.size(52.dp).testTag("playerMainPlay"), shape = CircleShape, color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) { val paint = themeButtonPaint(); Box(Modifier.fillMaxSize().background(paint.background), contentAlignment = Alignment.Center) { Icon(if (state.playing) PlayXIcons.Pause else PlayXIcons.Play, if (state.playing) "Pausar" else "Reproduzir", Modifier.size(28.dp), tint = Color.White) } }
                                PlayXIconButton(model::next, Modifier.testTag("playerNext")) { Icon(PlayXIcons.PlayerNext, "Próximo", Modifier.size(22.dp), tint = textColor) }
                            }
                            // Only video gets the fullscreen toggle. Audio gets a 48dp spacer in
                            // its place, so the transport group is laid out with the same space on
                            // that side.
                            if (isVideo) PlayXIconButton(onClick = { model.fullscreen(!state.fullscreen) }) { Icon(PlayXIcons.Expand, if (state.fullscreen) "Sair da tela cheia" else "Tela cheia", Modifier.size(20.dp), tint = textColor) } else Spacer(Modifier.size(48.dp))
                        }
                    }
                }
            }
        }
    }
    }
    }
    // Sits outside the expanded branch, so errors show even with the player collapsed. Both
    // confirming and dismissing clear the error.
    state.error?.let { PlayXDialog(PlayXIcons.Warning, "Reprodução", it, "Fechar", model::clearError, model::clearError) }
}
