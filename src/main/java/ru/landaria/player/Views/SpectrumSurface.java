/*
 * Draws the playing channel's spectrum as vertical bars on a transparent surface, from a
 * background thread. setEnabled(true) starts a thread that repeatedly locks the canvas, calls
 * drawSpectrum, posts the result and sleeps 25 ms; setEnabled(false) interrupts that thread.
 * onSizeChanged sizes the band arrays and FFT buffer. It holds the same lock as drawSpectrum, so a
 * resize never swaps those arrays in the middle of a draw. New FFT data is fetched once every
 * frameCount draws into one of two band rows, and the draws in between blend from the older row to
 * the newer one.
 */
package ru.landaria.player.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Styleables;
import ru.landaria.player.utils.ResourceUtils;

public class SpectrumSurface extends SurfaceView {
    int bandWidth = ResourceUtils.dpToPx(3);
    int bandSpacing = ResourceUtils.dpToPx(1);
    int bandCount;
    int fftMode;
    int bufferSize;
    float[] fftValues;
    ByteBuffer fftBuffer;
    int[][] bandValues;
    float[] lines;
    Paint paint;
    private int viewHeight;
    private int viewWidth;
    /**
     * Draws per data cycle: drawSpectrum fetches when frameCounter is 0 and animates through
     * counters 0 to 5.
     */
    int frameCount = 6;

    /**
     * The bandValues row that the next FFT result is written to; it toggles between 0 and 1 after
     * each fetch.
     */
    int bufferIndex = 0;
    private int frameCounter = 0;

    Thread renderThread;
    SurfaceHolder holder;

    public SpectrumSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Entries 0, 1 and 2 give bar width, bar spacing and color; absent entries keep the dp
        // defaults and gray.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.SpectrumBandAttrs, defStyle, 0);
        bandWidth = a.getDimensionPixelSize(0, bandWidth);
        bandSpacing = a.getDimensionPixelSize(1, bandSpacing);
        final int color = a.getColor(2, 0xff828282);
        a.recycle();

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(bandWidth);
        paint.setStyle(Paint.Style.STROKE);
        holder = getHolder();
        // Places the surface above the window; with the transparent format, the content behind
        // shows through wherever nothing is drawn.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        AppLog.logInfo("spectrumView enable call " + enabled);
        if (enabled) {
            if (renderThread != null) {
                // The earlier thread stops only at its next interrupt check, so it can briefly
                // overlap the new one; the synchronized drawSpectrum serializes the two.
                renderThread.interrupt();
            }
            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AppLog.logInfo("spectrumLoop iteration!");
                    // Thread.interrupted tests and clears the flag. An interrupt that arrives
                    // during sleep instead ends the thread through the catch below.
                    while (!Thread.interrupted()) {
                        // With no valid surface or no locked canvas, the loop goes straight to the
                        // next check without sleeping.
                        if (!holder.getSurface().isValid()) {
                            continue;
                        }
                        Canvas c = holder.lockCanvas();
                        if (c == null) {
                            continue;
                        }
                        drawSpectrum(c);
                        holder.unlockCanvasAndPost(c);
                        try {
                            Thread.sleep(25);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                }
            });
            renderThread.start();
        } else {
            if (renderThread != null) {
                renderThread.interrupt();
            }
            renderThread = null;
        }

    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Linear blend: proportion 0 gives a and 1 gives b, so a = 0, b = 100 and proportion 0.25 give
     * 25.
     */
    public static float interpolate(float a, float b, float proportion) {
        return ((a * (1 - proportion)) + (b * proportion));
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        bandCount = w / (bandWidth + bandSpacing * 2);
        bandValues = new int[2][bandCount];
        // Four floats per band, holding the start and end point of one vertical segment.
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

    void allocateBuffer() {
        fftBuffer = ByteBuffer.allocateDirect(bufferSize * 4);
        fftBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fftValues = new float[bufferSize];
        updateFftMode();
    }

    /**
     * The FFT size is twice bufferSize, because a BASS FFT of N samples returns N/2 values; sizes
     * other than 128, 256 and 512 throw.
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

    /**
     * Runs on the render thread under the same lock as onSizeChanged, and it needs onSizeChanged
     * to have allocated the arrays first.
     */
    synchronized void drawSpectrum(Canvas c) {
        int padding = getPaddingBottom();
        if (frameCounter == 0) {
            // Resets the position to 0 so that both the channel data and the float view start at
            // the beginning of the buffer.
            fftBuffer.clear();
            if (fftBuffer.position() > 0)
                fftBuffer.reset();
            final int channel = PlayingService.bassPlayer.getChannelHandle();
            // A zero handle means there is no channel. The fresh row is zeroed, so the bars shrink
            // away over the cycle.
            if (channel == 0) {
                Arrays.fill(bandValues[bufferIndex], 0);
            } else {
                BASS.BASS_ChannelGetData(channel, fftBuffer, fftMode);
                fftBuffer.asFloatBuffer().get(fftValues);
                int h = viewHeight + padding + getPaddingTop();
                int previousPos = 0;
                // The last band ends at 2^7 = 128, so however many bands there are, together they
                // cover bins 1 to 128, capped by the buffer length.
                for (int ii = 0; ii < bandCount; ii++) {
                    // compute band center in logarithmic scale
                    int curPos = (int) Math.pow(2.0, ii * 7.0 / (bandCount - 1));

                    // take the peak of all values between last position and band center
                    if (curPos <= previousPos) {
                        // Forces at least one new bin per band. With 80 bands, band 1 computes 1
                        // and is moved to 2, so the low bands each read a distinct single bin.
                        curPos = previousPos + 1;
                    }

                    float v = 0;
                    // The cap keeps the read index 1 + previousPos below bufferSize. Once the cap
                    // is reached, later bands read nothing and stay at v = 0.
                    if (curPos > bufferSize - 1) {
                        curPos = bufferSize - 1;
                    }
                    while (previousPos < curPos) {
                        if (v < fftValues[1 + previousPos]) {
                            v = fftValues[1 + previousPos];
                        }
                        previousPos++;
                    }

                    // The fourth root lifts small magnitudes: v = 0.0625 and h = 100 give 0.5 ×
                    // 1.6 × 100 − 4 = 76, while v = 0 gives −4, which is not drawn.
                    int fftValue = (int) (Math.pow(v, 0.25) * 1.6 * h - 4);
                    if (fftValue > h) {
                        fftValue = h;
                    }
                    bandValues[bufferIndex][ii] = fftValue;
                }
            }
            // After the toggle, bufferIndex names the older row, and the next fetch overwrites
            // that row.
            if (bufferIndex > 0) {
                bufferIndex = 0;
            } else {
                ++bufferIndex;
            }
        }
        // Blends toward the row just filled. After writing row 0, bufferIndex is 1 and proportion
        // runs 1, 0.8, … 0 over counters 0 to 5, moving from row 1 to row 0. After writing row 1,
        // it runs from 0 to 1.
        float proportion = Math.abs(frameCounter / (frameCount - 1.0f) - bufferIndex);
        for (int i = 0; i < bandCount; i++) {
            final float value = interpolate(bandValues[0][i], bandValues[1][i], proportion);
            // Non-positive values, such as the −4 of a silent band, become a zero-length segment
            // at the origin instead of a bar.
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
        // The counter wraps after frameCount − 1, so data is fetched on every sixth draw.
        if (frameCounter > frameCount - 2) {
            frameCounter = 0;
        } else {
            frameCounter++;
        }
    }
}
