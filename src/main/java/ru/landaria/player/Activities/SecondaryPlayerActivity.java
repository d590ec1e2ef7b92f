/*
 * Base for player screens that tint themselves from the current track's cover.
 * addStatusBarDrawable is the single refresh path; it runs from onStart, after the sleep dialog
 * hides, and on the reload_image broadcast. It picks a color, either the cover's average color or
 * one chosen by track index, and passes the matching filter to every attached ColorFilterListener
 * and, when enabled, to the action bar. When the theme's cover-background attribute is on,
 * initViews puts an ImageView behind the layout, and the same refresh fills it with the cover,
 * blurred by blurRadius, or with a fallback image.
 */
package ru.landaria.player.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.Datas.ThemeData;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Helpers.IntentHandler;
import ru.landaria.player.Helpers.MultipleBroadcastReceiver;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.BitmapBlur;
import ru.landaria.player.utils.ColorUtils;
import ru.landaria.player.utils.ResourceUtils;

public abstract class SecondaryPlayerActivity extends AbsMainActivity {

    /**
     * Drawable resource ids read from the theme and used when no cover exists; initViews sets them
     * together with coverBackground.
     */
    public int[] fallbackCoverColors;
    /**
     * Blur radius for the background cover; 0 shows the cover unblurred.
     */
    public int blurRadius;
    private ImageView coverBackground;

    private Set coverListeners = new HashSet<>();

    @Override
    public int getLayoutResId() {
        return R.layout.activity_secondary;
    }

    @Override
    public void hideSleepDialog() {
        super.hideSleepDialog();
        addStatusBarDrawable();
    }

    public void addStatusBarDrawable() {
        int pos = PlayingService.getCurrentIndex();
        Bitmap cover = null;
        // When the playlist does not reach pos, for example when it is empty and pos is 0, there
        // is no track, so the colors come from the index alone.
        if (PlayingService.playlist.size() > pos) {
            if (coverBackground != null) {
                // The cover is loaded at the background view's size and is not recycled, since
                // with blurRadius 0 the view shows this very bitmap.
                cover = AlbumArtLoader.loadAlbumArt(PlayingService.getCurrentAudio(), coverBackground.getWidth(), coverBackground.getHeight(), false);
                setCover(cover, pos);
                showCoverImage(cover, pos);
            } else {
                // Without a background view, the bitmap only feeds the average color. So a small
                // 100x100 copy is loaded, only when that color is in use, and it is recycled once
                // read.
                if (coverListeners != null && averageColorEnabled)
                    cover = AlbumArtLoader.loadAlbumArt(PlayingService.getCurrentAudio(), 100, 100, false);

                setCover(cover, pos);

                if (cover != null) {
                    cover.recycle();
                }
            }
        } else {
            currentColor = getColorByIndex(pos);
            currentColorFilter = getSecondaryColorFilter(pos);
            registerPlayerReceiver();
            if (coverBackground != null) {
                showCoverImage(null, pos);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu fragment has its view only from here on.
        if (App.getInstance().license == ResolvedLicense.Locked) {
            // A Locked license shows the trial notice in the side menu; any other value hides it.
            menuFragment.showTrial();
        } else {
            menuFragment.hideTrial();
        }
        addStatusBarDrawable();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sliding menu, so only a second press leaves the screen.
        if (getSlidingMenu().isMenuShowing()) {
            closeMenu();
        } else {
            super.onBackPressed();
            if (!ThemedActivity.themeChanged) {
                overridePendingTransition(R.anim.activity_end_enter, R.anim.activity_end_exit);
            }
        }
    }

    @Override
    public void initViews(Bundle instance) {
        super.initViews(instance);
        if (ResourceUtils.getBoolean2(R.attr.pref_cover_bg, this)) {
            ViewGroup rootLayout = createTintManager();
            coverBackground = (ImageView) LayoutInflater.from(this).inflate(R.layout.include_bg_image, rootLayout, false);
            // Index 0 places the image under every other child of the root, so it is drawn as the
            // background.
            rootLayout.addView(coverBackground, 0);
            fallbackCoverColors = ResourceUtils.getResourceIdArrayFromAttr(R.attr.fallback_cover_background, this);
            blurRadius = ResourceUtils.getInteger2(R.attr.list_background_blur_radius, this);
            if (statusBarFromDrawable) {
                addAboveStatusView();
            }
        }

    }

    @Override
    public void attachListener(ColorFilterListener listener) {
        coverListeners.add(listener);
    }

    @Override
    public void detachListener(ColorFilterListener listener) {
        coverListeners.remove(listener);
    }

    @Override
    protected void registerMainReceivers(MultipleBroadcastReceiver broadcastReceiver) {
        super.registerMainReceivers(broadcastReceiver);
        broadcastReceiver.addHandler(new IntentHandler() {
            @Override
            public void handleIntent(Intent intent) {
                addStatusBarDrawable();
            }
        }, "ru.landaria.player.action.reload_image");
    }

    protected ViewGroup createTintManager() {
        // Returns the first child of the window's content frame, which is the root of the inflated
        // layout.
        ViewGroup layout = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
        return (ViewGroup) layout.getChildAt(0);
    }

    /**
     * Sets currentColor and its filter. When the option is on and a bitmap exists, it uses the
     * cover's average color with a multiply filter; otherwise it uses the colors assigned to the
     * track index. It then pushes them out through registerPlayerReceiver.
     */
    private void setCover(Bitmap bitmap, int pos) {
        if (coverListeners != null) {
            if (averageColorEnabled) {
                if (bitmap != null) {
                    Integer color = getAverageBitmapColor(bitmap);
                    currentColor = color;
                    currentColorFilter = ColorUtils.createMultiplyFilter(color);
                } else {
                    currentColor = getColorByIndex(pos);
                    currentColorFilter = getSecondaryColorFilter(pos);
                }
            } else {
                currentColor = getColorByIndex(pos);
                currentColorFilter = getSecondaryColorFilter(pos);
            }
            registerPlayerReceiver();
        }
    }

    private void registerPlayerReceiver() {
        // Hands currentColorFilter to each attached listener, skipping null entries, and then
        // recolors the action bar with currentColor when actionBarColored is set.
        Iterator<ColorFilterListener> iterator = coverListeners.iterator();
        while (iterator.hasNext()) {
            ColorFilterListener listener = iterator.next();
            if (listener != null) {
                listener.onColorFilterChanged(currentColorFilter);
            }
        }

        if (actionBarColored) {
            setActionBarColor(currentColor);
        }
    }

    private void showCoverImage(Bitmap bitmap, int index) {
        if (bitmap == null) {
            // With no cover, the fallback image is picked by track index, so a given position
            // always gets the same fallback.
            int cover = pickFallbackColor(index);
            coverBackground.setImageResource(cover);
        } else {
            Bitmap blurredImage = (blurRadius == 0) ? bitmap :
                    BitmapBlur.blur(bitmap, blurRadius);
            coverBackground.setImageBitmap(blurredImage);
        }
    }

    private int pickFallbackColor(Integer random) {
        return fallbackCoverColors[AbsMainActivity.wrapIndex(random, fallbackCoverColors.length)];
    }

    /** A paid skin is applied only after its licence check. */
    @Override
    public void purchaseTheme(ThemeData theme) {
        applyTheme2(theme);
    }

    /** An installed plugin brings its section into the side menu. */
    @Override
    public void onInstalledPluginSelected() {
        menuFragment.rebuildMenu();
    }

    /** These screens show no list to reload. */
    @Override
    public void refreshCurrentFragment() {
    }


}
