/*
 * Holds the UI state: the searched URL, its result and selected items, media options, storage
 * folder, messages, active tab, theme, library selection and deletion, and busy flags for
 * searching, updating, importing and enqueueing. Every field has a default, so MainState() gives
 * the starting state.
 */
package br.com.velvidor.audiomp3

data class MainState(
    val url: String = "",
    val searching: Boolean = false,
    val updating: Boolean = false,
    val loadingResolutions: Boolean = false,
    val result: SearchResult? = null,
    val selected: Set<String> = emptySet(),
    val options: MediaOptions = MediaOptions(),
    val treeUri: String? = null,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val showQueue: Boolean = false,
    val resolutionNotice: String? = null,
    val tab: AppTab = AppTab.DOWNLOAD,
    val darkTheme: Boolean = false,
    val deletingLibraryUri: String? = null,
    val librarySelected: Set<String> = emptySet(),
    val deletingFiles: Boolean = false,
    val importingVideo: Boolean = false,
    val librarySelectionMode: Boolean = false,
    val searchFinished: Boolean = false,
    val enqueueing: Boolean = false,
)
