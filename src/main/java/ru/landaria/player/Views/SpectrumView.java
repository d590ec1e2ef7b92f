/*
 * View that draws the playing channel's spectrum as vertical bars. While enabled, it keeps itself
 * animating by scheduling a redraw 30 ms after each draw. onSizeChanged sizes the band arrays and
 * FFT buffer. onDraw fetches FFT data through the player's decodeInto once every four draws,
 * writing it into one of two band rows, and blends the draws in between from the older row to the
 * newer one.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class SpectrumView extends View {
    private int bandWidth = ResourceUtils.dpToPx(3);
    private int bandSpacing = ResourceUtils.dpToPx(1);
    private Paint paint;
    private int viewHeight;
    private int viewWidth;
    private int bandCount;
    private int fftMode;
    private int bufferSize;
    private float[] fftValues;
    private ByteBuffer fftBuffer;
    private int[][] bandValues;
    private float[] lines;

    private int frameCounter = 0;
    private int bufferIndex = 0;

    public SpectrumView(Context context) {
        this(context, null);
    }

    public SpectrumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpectrumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Entries 0, 1 and 2 give bar width, spacing and color, defaulting to the dp values and
        // gray.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SpectrumBandAttrs, defStyle, 0);
        bandWidth = a.getDimensionPixelSize(0, bandWidth);
        bandSpacing = a.getDimensionPixelSize(1, bandSpacing);
        final int color = a.getColor(2, 0xff828282);
        a.recycle();

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(bandWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Linear blend: a = 0, b = 100 and proportion 0.25 give 25.
     */
    public static float interpolate(float a, float b, float proportion) {
        return ((a * (1 - proportion)) + (b * proportion));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // With 3 px bars and 1 px spacing, a 400 px view gets 400 / 5 = 80 bands and a 128-entry
        // buffer.
        bandCount = w / (bandWidth + bandSpacing * 2);
        bandValues = new int[2][bandCount];
        lines = new float[bandCount * 4];

        // fit FFT buffer to band count
        if (bandCount < 128) {
            bufferSize = 128;
        } else if (bandCount < 256) {
            bufferSize = 256;
        } else {
            bufferSize = 512;
        }
        allocateBuffer();
    }

    @Override
    protected void onDraw(Canvas c) {
        // Returning here also skips the postInvalidateDelayed call below, so the redraw chain
        // stops until something else invalidates the view. fftBuffer stays null until the first
        // size change.
        if (!isEnabled() || fftBuffer == null) {
            return;
        }
        final int padding = getPaddingBottom();

        // update state
        if (frameCounter == 0) {
            // Moves the position back to 0 so that decodeInto and the float view both start at the
            // beginning of the buffer.
            fftBuffer.clear();
            if (fftBuffer.position() > 0)
                fftBuffer.reset();
            // A zero result is treated as no data. The fresh row is then zeroed, so the bars
            // shrink away over the cycle.
            if (PlayingService.bassPlayer.decodeInto(fftBuffer, fftMode, 30, bufferSize) == 0) {
                Arrays.fill(bandValues[bufferIndex], 0);
            } else {
                int h = viewHeight + padding + getPaddingTop();
                fftBuffer.asFloatBuffer().get(fftValues);
                int previousPos = 0;
                // Band ends run from bin 1 for band 0 up to bin 128 for the last band, and each
                // band takes the peak of the bins since the previous band's end.
                for (int ii = 0; ii < bandCount; ii++) {
                    // compute band center in logarithmic scale
                    int curPos = (int) Math.pow(2.0, ii * 7.0 / (bandCount - 1));

                    // take the peak of all values between last position and band center
                    if (curPos <= previousPos) {
                        // With 80 bands, band 1 computes 1 and becomes 2, so each band reads at
                        // least one new bin.
                        curPos = previousPos + 1;
                    }

                    float v = 0;
                    // The cap keeps the read index 1 + previousPos below bufferSize. Bands past
                    // the cap read nothing and stay at 0.
                    if (curPos > bufferSize - 1) {
                        curPos = bufferSize - 1;
                    }
                    while (previousPos < curPos) {
                        if (v < fftValues[1 + previousPos]) {
                            v = fftValues[1 + previousPos];
                        }
                        previousPos++;
                    }

                    // With v = 0.0625 and h = 100 the bar is 76 px; v = 0 gives −4, which draws
                    // nothing.
                    int fftValue = (int) (Math.pow(v, 0.25) * 1.6 * h - 4);
                    if (fftValue > h) {
                        fftValue = h;
                    }
                    bandValues[bufferIndex][ii] = fftValue;
                }
            }
            // After toggling, bufferIndex names the older row, which the next fetch overwrites.
            if (bufferIndex > 0) {
                bufferIndex = 0;
            } else {
                ++bufferIndex;
            }
        }
        // Counters 0 to 3 give 0, 1/3, 2/3 and 1. Subtracting bufferIndex and taking the absolute
        // value makes every cycle move from the older row to the newly written one.
        final float proportion = Math.abs(frameCounter / 3.0f - bufferIndex);
        for (int i = 0; i < bandCount; i++) {
            final float value = interpolate(bandValues[0][i], bandValues[1][i], proportion);
            // Non-positive values become a zero-length segment at the origin instead of a bar.
            if (value > 0) {
                // With left padding 0, 3 px bars and 1 px spacing, bar 0 sits at x = 2 and bar 1
                // at x = 7.
                float x = getPaddingLeft() + bandWidth * i + (i + 1) * bandSpacing * 2;
                lines[i * 4] = x;
                lines[i * 4 + 1] = viewHeight - padding;
                lines[i * 4 + 2] = x;
                lines[i * 4 + 3] = viewHeight - (value + padding);
            } else {
                lines[i * 4] = 0;
                lines[i * 4 + 1] = 0;
                lines[i * 4 + 2] = 0;
                lines[i * 4 + 3] = 0;
            }
        }
        c.drawLines(lines, paint);
        // The counter wraps after 3, so fetches are four draws apart, which with the 30 ms delay
        // means at least 120 ms between them.
        if (frameCounter > 2) {
            frameCounter = 0;
        } else {
            frameCounter++;
        }
        postInvalidateDelayed(30);
    }

    void allocateBuffer() {
        fftBuffer = ByteBuffer.allocateDirect(bufferSize * 4);
        fftBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fftValues = new float[bufferSize];
        updateFftMode();
    }

    /**
     * The FFT size is twice bufferSize, because a BASS FFT of N samples gives N/2 values; other
     * sizes throw.
     */
    void updateFftMode() {
        switch (bufferSize) {
            case 128:
                fftMode = BASS.BASS_DATA_FFT256;
                break;
            case 256:
                fftMode = BASS.BASS_DATA_FFT512;
                break;
            case 512:
                fftMode = BASS.BASS_DATA_FFT1024;
                break;
            default:
                throw new IllegalArgumentException("buffer length = " + bufferSize);
        }
    }
}
