package br.com.velvidor.audiomp3

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Tab bar labels, in AppTab order. */
private val tabLabels = listOf("Baixar", "Fila", "Biblioteca", "Ajustes")
private val tabIcons = listOf(PlayXIcons.Download, PlayXIcons.Queue, PlayXIcons.Library, PlayXIcons.Settings)

@Composable
fun AudioScreen(model: MainViewModel, playback: PlaybackViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    val engine by model.engineStatus.collectAsStateWithLifecycle()
    val access by model.access.collectAsStateWithLifecycle()
    val singletons = ComposableSingletons.AudioScreenLambdas
    // One page per AppTab, by ordinal; state.tab leads and a swipe navigates.
    val pager = rememberPagerState(state.tab.ordinal) { AppTab.entries.size }
    LaunchedEffect(state.tab) {
        if (pager.currentPage != state.tab.ordinal) animatePagerToPage(pager, state.tab.ordinal)
    }
    LaunchedEffect(pager) {
        snapshotFlow { pager.settledPage }.collect { page ->
            if (page != model.state.value.tab.ordinal) model.navigate(AppTab.entries[page])
        }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallMetadata(engine.message, Modifier.testTag("engineStatus"))
            if (access.needsSupport) {
                DesignPanel(Modifier.testTag("accessSupport")) {
                    SectionTitle("Acesso bloqueado")
                    SmallMetadata("Fale com o suporte para liberar este aparelho:")
                    Box(Modifier.fillMaxWidth().padding(top = 8.dp)) { singletons.supportPhoneBox() }
                }
            }
            state.message?.let { text ->
                Row(
                    Modifier.fillMaxWidth().testTag("messageBanner")
                        .background(MaterialTheme.colorScheme.primaryContainer, PlayXCorner)
                        .padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text,
                        Modifier.weight(1f).padding(vertical = 10.dp),
                        color = if (state.messageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onPrimaryContainer,
                        fontSize = 13.sp,
                    )
                    PlayXIconButton(remember(model) { DismissMessageAction(model) }, Modifier.testTag("dismissMessage")) {
                        singletons.dismissMessageIcon()
                    }
                }
            }
        }
        HorizontalPager(pager, Modifier.weight(1f).fillMaxWidth()) { page ->
            when (AppTab.entries[page]) {
                AppTab.DOWNLOAD -> DownloadTab(model, state)
                AppTab.QUEUE -> QueueTab(model, state, playback)
                AppTab.LIBRARY -> LibraryTab(model, state, playback)
                AppTab.SETTINGS -> SettingsTab(model, state, access)
            }
        }
        PrimaryTabRow(state.tab.ordinal, divider = singletons.noDivider) {
            AppTab.entries.forEach { tab ->
                Tab(
                    selected = state.tab == tab,
                    onClick = { model.navigate(tab) },
                    modifier = Modifier.testTag("tab_${tab.name}"),
                    text = { Text(tabLabels[tab.ordinal], fontSize = 11.sp) },
                    icon = { Icon(tabIcons[tab.ordinal], null, Modifier.size(22.dp)) },
                )
            }
        }
    }
}

@Composable
private fun LibraryTab(model: MainViewModel, state: MainState, playback: PlaybackViewModel) {
    val library by model.library.collectAsStateWithLifecycle()
    val downloads by model.downloads.collectAsStateWithLifecycle()
    val processing by model.processingDownloads.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The same guard that enqueueLocalVideo applies before it takes a file.
    val extractionEnabled = !DownloadQueuePolicy.isLocked(downloads, state.enqueueing || state.importingVideo, processing) &&
        !state.searching && !state.updating && !state.loadingResolutions
    MusicLibraryScreen(
        library = library,
        playback = playback,
        onShare = { shareLibraryItems(context, it) },
        onDelete = { items -> model.deleteFiles(items) { it.forEach(playback::removeFile) } },
        selectedUris = state.librarySelected,
        onToggle = remember(model) { ToggleLibraryFileAction(model) },
        onSelect = remember(model) { SelectLibraryFilesAction(model) },
        deleting = state.deletingFiles,
        selecting = state.librarySelectionMode,
        onBeginSelection = remember(model) { BeginLibrarySelectionAction(model) },
        onEndSelection = remember(model) { EndLibrarySelectionAction(model) },
        onExtract = { item -> model.enqueueLocalVideo(Uri.parse(item.uri), title = item.title) },
        extractionEnabled = extractionEnabled,
    )
}

@Composable
private fun SettingsTab(model: MainViewModel, state: MainState, access: AccessState) {
    val app = LocalContext.current.applicationContext as AudioApplication
    val engine by model.engineStatus.collectAsStateWithLifecycle()
    val updateState by app.updates.state.collectAsStateWithLifecycle()
    val showVip = LocalShowVip.current
    val wallpaper = rememberWallpaperPlacementControls { model.message(it) }
    var wallpaperMenu by remember { mutableStateOf(false) }
    val singletons = ComposableSingletons.AudioScreenLambdas
    LazyColumn(
        Modifier.fillMaxSize().testTag("settingsTab"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            DesignPanel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (state.darkTheme) PlayXIcons.Moon else PlayXIcons.Sun, null, Modifier.size(20.dp))
                    Text("Tema escuro", Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.Bold)
                    Switch(state.darkTheme, model::setDarkTheme, Modifier.testTag("darkThemeSwitch"))
                }
            }
        }
        item {
            DesignPanel {
                SectionTitle("Mecanismo de download")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SmallMetadata(engine.message, Modifier.weight(1f).padding(end = 10.dp))
                    SettingsButton(
                        "Atualizar",
                        remember(model) { SettingsUpdateEngineAction(model) },
                        enabled = !state.updating,
                        modifier = Modifier.testTag("updateEngine"),
                    )
                }
            }
        }
        item { AppUpdateCard(app.updates, updateState) }
        item { VipSettingsSection(access, showVip) }
        item { DeviceEmailSettings(model) }
        item {
            DesignPanel {
                SectionTitle("Papel de parede animado")
                Box {
                    SettingsButton("Configurar", { wallpaperMenu = true }, enabled = !wallpaper.busy, modifier = Modifier.testTag("wallpaperMenu"))
                    DropdownMenu(wallpaperMenu, { wallpaperMenu = false }) {
                        DropdownMenuItem(singletons.chooseWallpaperText, { wallpaperMenu = false; wallpaper.choose() })
                        DropdownMenuItem(singletons.lockScreenOnlyText, { wallpaperMenu = false; wallpaper.lockScreenOnly() })
                        DropdownMenuItem(singletons.disableWallpaperText, { wallpaperMenu = false; wallpaper.disable() })
                    }
                }
            }
        }
        item(content = singletons.versionItem)
    }
}
