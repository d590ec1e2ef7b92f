package ru.landaria.player;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric's own WallpaperManager shadow names an API 36 class that the SDK 35 jar lacks, so
 * any use of WallpaperManager fails; this one (set in robolectric.properties) has no wallpaper.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager35 {
    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        return Shadow.newInstanceOf(WallpaperManager.class);
    }

    @Implementation
    protected Drawable getDrawable() {
        return null;
    }
}
