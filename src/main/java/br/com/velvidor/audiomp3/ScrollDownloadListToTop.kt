/*
 * Moves the download list to its first item without animation, suspending until the move is done.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollDownloadListToTop(downloadListState: LazyListState) = downloadListState.scrollToItem(0)
