/*
 * Runs the whole in-app update flow through MainActivity against a local UpdateServer that
 * announces a version one above the installed one. The test points AppUpdates at that server,
 * opens the settings card and taps update. It then plays the system's part: it copies the
 * requested file into DownloadManager's destination, registers package and signing info for it and
 * marks the download successful. Once the app's update state turns ready, the test taps install
 * and checks that the started intent views the app's content URI for that file.
 */
package br.com.velvidor.audiomp3

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import br.com.velvidor.audiomp3.stubs.UpdateServer
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** Through MainActivity: the update check on open, the card, the download, its verification and the installer. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as AudioApplication

    /**
     * Builds a SigningInfo through Robolectric's shadow so it can carry the chosen signature.
     */
    private fun signedBy(signer: Signature) = Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer))
    }

    @Test
    fun announcedVersionDownloadsVerifiesAndOpensTheInstaller() {
        val apk = File(app.cacheDir, "published.apk").apply { writeBytes(ByteArray(4_096) { it.toByte() }) }
        // use closes the server when the block ends, including when an assertion fails.
        UpdateServer(apk, versionCode = BuildConfig.VERSION_CODE + 1L).use { server ->
            app.connectTestDevice()
            val preferences = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
            preferences.edit().putString(AppUpdates.KEY_ADDRESS, server.address).commit()
            app.updates.onOpen()
            // The check on open runs asynchronously, so the test waits for a release before
            // looking for the card.
            compose.waitUntil(10_000) { app.updates.state.value.release != null }
            compose.onNodeWithTag("tab_SETTINGS").performClick()
            compose.onNodeWithTag("settingsTab").performScrollToNode(hasTestTag("appUpdateCard"))
            compose.onNodeWithText("PlayX 1.1.0", substring = true).assertExists()
            compose.onNodeWithTag("appUpdateButton").performClick()
            compose.waitUntil(10_000) { app.updates.state.value.downloading }
            // The system's side: DownloadManager fetches the request into its destination, and the
            // package manager reads the archive, signed like the installed app.
            val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
            // The app keeps its DownloadManager id under "download" in app_updates; the -1 default
            // would match no request.
            val request = shadowOf(downloads.getRequest(preferences.getLong("download", -1)))
            val file = File(request.destination.path!!)
            URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            val signer = Signature("c0ffee")
            val packages = shadowOf(app.packageManager)
            packages.setPackageArchiveInfo(file.path, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = BuildConfig.VERSION_CODE + 1L
                applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }
                signingInfo = signedBy(signer)
            })
            // The installed app is given the same signer as the archive, so both carry the same
            // signature.
            packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(signer)
            packages.setCanRequestPackageInstalls(true)
            // Reporting every byte and STATUS_SUCCESSFUL lets the app move on from downloading to
            // checking the file.
            request.bytesSoFar = file.length()
            request.status = DownloadManager.STATUS_SUCCESSFUL
            compose.waitUntil(10_000) { app.updates.state.value.ready }
            // Only what the button starts counts (the app asked for the notification permission at start).
            val started = shadowOf(compose.activity)
            // Drains the activity starts queued so far, so the next one recorded belongs to the
            // install button.
            while (started.nextStartedActivityForResult != null) continue
            compose.onNodeWithText("Instalar atualização").performClick()
            compose.waitUntil(10_000) { started.peekNextStartedActivityForResult() != null }
            val installer = started.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_VIEW, installer.action)
            // The installer receives a content URI under the app's updates authority rather than a
            // file path.
            assertEquals("content://${app.packageName}.updates/updates/${file.name}", installer.data.toString())
        }
    }
}
