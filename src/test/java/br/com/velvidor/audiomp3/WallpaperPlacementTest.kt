/*
 * Drives MainActivity's Compose UI under Robolectric to check how the settings tab's wallpaper
 * menu sets up the visualizer wallpaper service. A helper opens the tab, scrolls to the menu and
 * picks an entry by its visible label. The test then reads the service's enabled state from the
 * package manager and inspects the activity started for a result. Disabling runs first, so the
 * later choice is tested for putting the component back before the system preview opens.
 */
package br.com.velvidor.audiomp3

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsEnabled
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live wallpaper's placement from the settings tab, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class WallpaperPlacementTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolling first brings the menu into view for the click, and assertIsEnabled fails here if
     * the menu is greyed out.
     */
    private fun menu(choice: String) {
        compose.onNodeWithTag("tab_SETTINGS").performClick()
        compose.onNodeWithTag("settingsTab").performScrollToNode(hasTestTag("wallpaperMenu"))
        compose.onNodeWithTag("wallpaperMenu").assertIsEnabled().performClick()
        compose.onNodeWithText(choice).performClick()
        compose.waitForIdle()
    }

    @Test
    fun chooseOpensTheSystemPreviewAndDisableTurnsTheServiceOff() {
        val activity = compose.activity
        val component = ComponentName(activity, VisualizerWallpaperService::class.java)
        // The service is found by the system's wallpaper picker.
        val services = activity.packageManager.queryIntentServices(Intent("android.service.wallpaper.WallpaperService"), PackageManager.GET_META_DATA)
        // Exactly one service in the package answers the wallpaper action, and it is this
        // component.
        assertEquals(listOf(component.className), services.map { it.serviceInfo.name })

        menu("Desativar")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.packageManager.getComponentEnabledSetting(component))

        // Coming after the disable, this checks that choosing resets the component to its default
        // enabled state.
        menu("Escolher tela")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, activity.packageManager.getComponentEnabledSetting(component))
        compose.runOnUiThread {
            val shadow = shadowOf(activity)
            val preview = shadow.peekNextStartedActivityForResult().intent
            assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.action)
            @Suppress("DEPRECATION")
            assertEquals(component, preview.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
            // The user leaves the preview without applying it.
            shadow.receiveResult(preview, Activity.RESULT_CANCELED, null)
        }
        compose.waitForIdle()
        // A cancelled preview must leave the menu usable again.
        compose.onNodeWithTag("wallpaperMenu").assertIsEnabled()
    }
}
