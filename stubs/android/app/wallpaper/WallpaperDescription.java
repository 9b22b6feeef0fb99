/*
 * Stand-in, not project code: an empty class of the API 36 name that Robolectric 4.18.1's
 * WallpaperManager shadow refers to and that android-all 15 lacks. With it on the test class
 * path WallpaperManager loads and setBitmap runs on the shadow.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
