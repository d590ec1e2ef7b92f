/*
 * Produces blurred bitmaps without touching the input. The source is first scaled down, or copied
 * as mutable, and the result is then blurred in place. RenderScript's intrinsic blur is used when
 * it is allowed and available, with MainActivity.fastBlur as the fallback. The shared
 * renderScriptBroken flag disables RenderScript for the rest of the process after its first
 * failure.
 */
package ru.landaria.player.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import ru.landaria.player.App;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;

public final class BitmapBlur {

    /**
     * Set on any RenderScript throwable and never cleared here, so later calls go straight to
     * fastBlur.
     */
    public static boolean renderScriptBroken = false;

    /**
     * When either side exceeds the cap, the image is scaled to exactly maxWidth x maxHeight, so
     * the aspect ratio is lost (500x300 with a cap of 240 becomes 240x240). Otherwise a mutable
     * copy is made, defaulting to ARGB_8888 when the config is null, because the blur writes into
     * it.
     */
    private static Bitmap createBitmap(final Bitmap src, int maxWidth, int maxHeight) {
        final int originalWidth = src.getWidth();
        final int originalHeight = src.getHeight();
        final boolean scaleNeeded = originalWidth > maxWidth || originalHeight > maxHeight;
        if (scaleNeeded) {
            return Bitmap.createScaledBitmap(src, maxWidth, maxHeight, false);
        }
        final Bitmap.Config config = src.getConfig();
        return src.copy(config == null ? Bitmap.Config.ARGB_8888 : config, true);
    }


    /**
     * Cap of 120dp converted to pixels, computed once when the class loads.
     */
    public static int maxSize = ResourceUtils.dpToPx(120);

    public static Bitmap blur(Bitmap bitmap, int radius) {
        return blurBitmap(bitmap, radius, true);
    }


    public static Bitmap blurBitmap(Bitmap original, int radius, boolean allowRenderscript) {
        final Bitmap src = createBitmap(original, maxSize, maxSize);
        // Requires an SDK newer than JELLY_BEAN_MR1, meaning API 18 or later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && allowRenderscript && !renderScriptBroken) {
            try {

                blurWithRenderScript(src, radius);
            } catch (Throwable e) {
                AppLog.logError(e);
                renderScriptBroken = true;
                // The fallback blurs the same scaled copy, so the caller still gets a blurred
                // result.
                MainActivity.fastBlur(src, radius);
            }
        } else {
            MainActivity.fastBlur(src, radius);
        }
        return src;
    }

    /**
     * Overwrites the pixels of the given bitmap, so the bitmap must be mutable.
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, and throws outside that range. The
     * RenderScript context is destroyed in every case.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void blurWithRenderScript(final Bitmap bitmap, int radius) {
        RenderScript rsContext = null;
        try {
            rsContext = RenderScript.create(App.getInstance());
            rsContext.setMessageHandler(new RenderScript.RSMessageHandler());
            final Allocation input = Allocation.createFromBitmap(
                    rsContext,
                    bitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            final Allocation output = Allocation.createTyped(rsContext, input.getType());
            // The U8_4 element matches the four 8-bit channels of ARGB_8888 pixels.
            final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rsContext, Element.U8_4(rsContext));
            script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);
            output.copyTo(bitmap);
            input.destroy();
            output.destroy();
            script.destroy();
        } finally {
            if (rsContext != null) {
                rsContext.destroy();
            }
        }
    }
}
