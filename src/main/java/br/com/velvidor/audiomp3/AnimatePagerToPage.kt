/*
 * Suspends while the given pager animates its scroll to one page.
 */
package br.com.velvidor.audiomp3

import androidx.compose.foundation.pager.PagerState

internal suspend fun animatePagerToPage(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}
