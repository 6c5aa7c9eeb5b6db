package br.com.velvidor.audiomp3

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * The system's side that Robolectric leaves empty: its default network has no validated internet and
 * StatFs reports no space. The tests give the device this machine's real state.
 */
fun Context.connectTestDevice() {
    val manager = getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    val disk = File(System.getProperty("java.io.tmpdir"))
    fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    ShadowStatFs.registerStats(File("/"), blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
}
