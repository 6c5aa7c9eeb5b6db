/*
 * Wraps WallpaperManager and the package manager to offer, inspect and remove the app's visualizer
 * live wallpaper. The disable method turns off the wallpaper service component, and preview
 * enables it again before building the system picker intent. The onHome, separateLock and id
 * getters read the current placement on every call, and keepLockOnly and disable act on their
 * results.
 */
package br.com.velvidor.audiomp3

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

class PlayXWallpaperPlacement(context: Context) {
    private val manager = WallpaperManager.getInstance(context)
    private val packages = context.packageManager
    private val component = ComponentName(context, VisualizerWallpaperService::class.java)

    val supported: Boolean get() = manager.isWallpaperSupported && manager.isSetWallpaperAllowed

    fun preview(): Intent {
        // The component must be enabled again after disable has turned it off, and DONT_KILL_APP
        // keeps the running process alive during the change.
        if (packages.getComponentEnabledSetting(component) ==
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        ) {
            packages.setComponentEnabledSetting(
                component,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP
            )
        }
        return Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, this@PlayXWallpaperPlacement.component)
        }
    }

    /**
     * From API 34 the home destination can be queried directly. Older releases read the single
     * wallpaper info, and a SecurityException there counts as not set.
     */
    val onHome: Boolean get() = if (Build.VERSION.SDK_INT >= 34) {
        manager.getWallpaperInfo(WallpaperManager.FLAG_SYSTEM)?.component == component
    } else {
        try {
            manager.wallpaperInfo?.component == component
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * A negative lock id is treated as no lock wallpaper of its own, so only a nonnegative id
     * showing this component counts.
     */
    val separateLock: Boolean get() = Build.VERSION.SDK_INT >= 34 &&
            lockId >= 0 && manager.getWallpaperInfo(WallpaperManager.FLAG_LOCK)?.component == component

    /**
     * Keeping only the lock screen needs this wallpaper on home, and either a separate copy on
     * lock or no separate lock wallpaper at all.
     */
    val canKeepLockOnly: Boolean get() = Build.VERSION.SDK_INT >= 34 && onHome &&
            (separateLock || lockId < 0)

    val homeId: Int get() = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)

    val lockId: Int get() = manager.getWallpaperId(WallpaperManager.FLAG_LOCK)

    fun keepLockOnly() = if (canKeepLockOnly) manager.clear(WallpaperManager.FLAG_SYSTEM) else Unit

    /**
     * Clears each destination that shows the component, then disables the component.
     */
    fun disable() {
        if (onHome) manager.clear(WallpaperManager.FLAG_SYSTEM)
        if (separateLock) manager.clear(WallpaperManager.FLAG_LOCK)
        packages.setComponentEnabledSetting(
            component,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
