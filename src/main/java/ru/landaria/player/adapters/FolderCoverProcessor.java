/*
 * Turns a folder's cover image into a styled folder icon. The cover is scaled, rotated in 3D and
 * moved, then drawn between an optional back layer and an optional front layer, with optional
 * rounded corners. All geometry and both layers come from theme attributes read once in the
 * constructor. The camera and matrix are shared fields reused by every process call. After recycle
 * frees the layers, process returns null.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class FolderCoverProcessor implements BitmapProcessor {
    private final float scaleX;
    private final float scaleY;
    private final float translateX;
    private final float translateY;
    private final float offsetX;
    private final float offsetY;
    private final Paint paint;
    private final int plusHeight;
    private final int plusWidth;
    private final Camera camera;
    private final Matrix matrix;
    private boolean recycled;
    private Bitmap layer2;
    private Bitmap layer1;
    /**
     * Zero turns off the rounded-corner mask.
     */
    private float cornerRadius;

    public FolderCoverProcessor(Context context) {
        Resources res = context.getResources();
        int layer1Id = ResourceUtils.resolveAttrResId(R.attr.folder_layer_1, context);
        int layer2Id = ResourceUtils.resolveAttrResId(R.attr.folder_layer_2, context);
        // A theme attribute that resolves to 0 means that layer is not drawn.
        layer1 = layer1Id == 0 ? null : BitmapFactory.decodeResource(res, layer1Id);
        layer2 = layer2Id != 0 ? BitmapFactory.decodeResource(res, layer2Id) : null;
        camera = new Camera();
        matrix = new Matrix();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float rotateX = ResourceUtils.getFraction2(R.attr.folder_rotateX, context);
        float rotateY = ResourceUtils.getFraction2(R.attr.folder_rotateY, context);
        float rotateZ = ResourceUtils.getFraction2(R.attr.folder_rotateZ, context);
        // Rotations are set once here; process only reads them back through getMatrix.
        camera.rotateX(rotateX);
        camera.rotateY(rotateY);
        camera.rotateZ(rotateZ);
        scaleX = ResourceUtils.getDimension2(R.attr.folder_scaleX, context);
        scaleY = ResourceUtils.getDimension2(R.attr.folder_scaleY, context);
        translateX = ResourceUtils.getDimension2(R.attr.folder_translateX, context);
        translateY = ResourceUtils.getDimension2(R.attr.folder_translateY, context);
        offsetX = ResourceUtils.getDimension2(R.attr.folder_offsetX, context);
        offsetY = ResourceUtils.getDimension2(R.attr.folder_offsetY, context);
        plusHeight = ResourceUtils.getDimensionPixelSize2(R.attr.folder_plusHeight, context);
        plusWidth = ResourceUtils.getDimensionPixelSize2(R.attr.folder_plusWidth, context);
        this.cornerRadius = ResourceUtils.getDimension2(R.attr.folder_corner_radius, context);
    }

    /**
     * Builds a mask of the cover's size holding a rounded rectangle and draws it through the same
     * matrix as the cover, so the two line up. With DST_IN, pixels already on the canvas inside
     * that area are kept only where the mask is opaque, so the cover's corners turn transparent.
     * The mask's color is irrelevant; only its alpha counts.
     */
    private void drawRoundedCorners(Bitmap source, Canvas outCanvas) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap seed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(seed);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFF0000);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, width, height),
                cornerRadius, cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        outCanvas.drawBitmap(seed, matrix, paint);
    }

    @Override
    public Bitmap process(Bitmap cover) {
        if (recycled) {
            return null;
        }
        matrix.reset();
        // The camera rotation replaces the matrix contents. Translation is then appended after it
        // and scaling prepended before it, so the cover is scaled first, rotated next and moved
        // last.
        camera.getMatrix(matrix);
        // The output size is plusWidth by plusHeight, independent of the cover.
        Bitmap sourceImage = Bitmap.createBitmap(plusWidth, plusHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(sourceImage);
        matrix.postTranslate(translateX, translateY);
        // Scales the cover to scaleX by scaleY pixels whatever its input size; for example, a
        // 200-pixel-wide cover with scaleX 100 gets a factor of 0.5.
        matrix.preScale(scaleX / cover.getWidth(), scaleY / cover.getHeight());
        if (layer1 != null) {
            canvas.drawBitmap(layer1, 0, 0, paint);
        }
        canvas.drawBitmap(cover, matrix, paint);
        if (cornerRadius != 0) {
            drawRoundedCorners(cover, canvas);
        }
        if (layer2 != null) {
            canvas.drawBitmap(layer2, offsetX, offsetY, paint);
        }
        return sourceImage;
    }

    public void recycle() {
        if (!recycled) {
            recycled = true;
            if (layer1 != null && !layer1.isRecycled()) {
                layer1.recycle();
                layer1 = null;
            }
            if (layer2 != null && !layer2.isRecycled()) {
                layer2.recycle();
                layer2 = null;
            }
        }
    }
}
