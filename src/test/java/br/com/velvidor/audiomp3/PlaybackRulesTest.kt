/*
 * Checks two rules as plain JUnit tests. The first is where planQueueRestore puts a removed queue
 * item back, and when it also brings playback back. The second is which bands and gains
 * PlaybackEqualizer exposes to free and to VIP users. Every queue case builds its QueueRemoval
 * through the removal helper, so only the uri, the old neighbours, the current flag and the
 * expected uri change from case to case.
 */
package br.com.velvidor.audiomp3

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the play queue and the equalizer rest on. */
class PlaybackRulesTest {
    /**
     * Fixes the remaining QueueRemoval arguments (42_000L and true). The tests then vary only the
     * removed uri, its old previous and next items, whether it was current, and the expected uri.
     */
    private fun removal(uri: String, previous: String?, next: String?, wasCurrent: Boolean = false, expected: String? = null) =
        QueueRemoval(uri, previous, next, wasCurrent, 42_000L, true, expected)

    @Test
    fun undoPutsTheItemBeforeItsOldNextElseAfterItsOldPreviousElseAtTheEnd() {
        val order = listOf("a", "b", "c")
        // The order is a,b,c and x's old next item c is still queued, so x goes right before c.
        // That is index 2, giving a,b,x,c, and insertion reports that index.
        val beforeNext = planQueueRestore(order, "a", removal("x", "b", "c"))!!
        assertEquals(listOf("a", "b", "x", "c"), beforeNext.order)
        assertEquals(2, beforeNext.insertion)
        // The old next item is gone: it goes right after the old previous one.
        assertEquals(listOf("a", "x", "b", "c"), planQueueRestore(order, "a", removal("x", "a", "gone"))!!.order)
        // Neither old neighbour is queued, so x is appended at index 3.
        assertEquals(listOf("a", "b", "c", "x"), planQueueRestore(order, "a", removal("x", "gone", null))!!.order)
        // Already queued again: nothing to plan.
        assertNull(planQueueRestore(order, "a", removal("b", "a", "c")))
    }

    @Test
    fun playbackComesBackOnlyIfTheRemovedTrackWasCurrentAndThePlayerStayedWhereItMoved() {
        val order = listOf("a", "c")
        // restorePlayback needs both conditions: the removed item was current, and the uri now
        // playing (second argument) equals expected. The next line fails the second condition and
        // the one after fails the first.
        assertTrue(planQueueRestore(order, "c", removal("b", "a", "c", wasCurrent = true, expected = "c"))!!.restorePlayback)
        assertFalse(planQueueRestore(order, "a", removal("b", "a", "c", wasCurrent = true, expected = "c"))!!.restorePlayback)
        assertFalse(planQueueRestore(order, "c", removal("b", "a", "c", wasCurrent = false, expected = "c"))!!.restorePlayback)
    }

    @Test
    fun freeUsersKeepOnlyTheBuiltInPresetsAndVipKeepsManualBands() {
        // There are five manual gains. A free user's equalizer drops them to all zeros, while a
        // VIP's passes them through unchanged.
        val manual = MusicSettings(equalizerEnabled = true, equalizerGains = listOf(900, 0, -300, 0, 1200))
        val free = PlaybackEqualizer(manual, vip = false)
        assertEquals(listOf(60, 230, 910, 3_600, 14_000), free.frequencies)
        assertEquals(listOf(0, 0, 0, 0, 0), free.gains)
        assertEquals(manual.equalizerGains, PlaybackEqualizer(manual, vip = true).gains)
        // Preset 1 over the free frequencies, clamped to -1500..1500, gives 450,450,0,0,-100.
        // Because these gains are a built-in preset, a free user keeps them.
        val bass = equalizerPreset(1, free.frequencies, -1_500, 1_500)
        assertEquals(listOf(450, 450, 0, 0, -100), bass)
        assertEquals(bass, PlaybackEqualizer(manual.copy(equalizerGains = bass), vip = false).gains)
        // Switched off, no filter gains reach the processor.
        free.update(manual.copy(equalizerEnabled = false))
        assertTrue(free.gains.isEmpty())
        // The band count follows the stored gains: nine saved gains give nine frequencies.
        assertEquals(9, PlaybackEqualizer(MusicSettings(equalizerGains = List(9) { 0 })).frequencies.size)
    }
}
