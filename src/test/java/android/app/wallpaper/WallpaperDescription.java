package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its methods, and
 * without it WallpaperManager can't load on SDK 35; nothing calls it.
 */
public final class WallpaperDescription {
}
