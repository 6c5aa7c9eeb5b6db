package android.app.wallpaper

/**
 * Stand-in for the framework class of API 36 that Robolectric 4.18.1's ShadowWallpaperManager names
 * in its method signatures; the SDK 35 framework this host runs lacks it, so without it
 * WallpaperManager cannot load at all. Nothing here calls it.
 */
class WallpaperDescription
