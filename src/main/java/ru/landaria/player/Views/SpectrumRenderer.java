/*
 * OpenGL renderer that clears the surface to white with zero alpha on each frame. On a size change
 * it sets the viewport and derives the band count, two band rows and an FFT buffer sized for that
 * count. It follows the same rules as the canvas spectrum views.
 */
package ru.landaria.player.Views;

import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.landaria.player.utils.ResourceUtils;

class SpectrumRenderer implements GLSurfaceView.Renderer {
    int bandWidth = ResourceUtils.dpToPx(3);
    int bandSpacing = ResourceUtils.dpToPx(1);

    int bandCount;
    int fftMode;
    int bufferSize;
    float[] fftValues;
    ByteBuffer fftBuffer;
    int[][] bandValues;
    private int viewWidth;
    private int viewHeight;


    int frameCount = 10;

    int bufferIndex = 0;

    BandState stateOne = new BandState();
    BandState stateTwo = new BandState();
    BandState stateThree = new BandState();
    BandState stateFour = new BandState();
    BandState stateFive = new BandState();
    private int renderCount = 0;
    Paint paint = new Paint();

    byte[] fakeData;
    ByteBuffer fillBuffer;

    public SpectrumRenderer() {
        paint.setColor(0xff828282);
        paint.setStrokeWidth(bandWidth);
        paint.setStyle(Paint.Style.STROKE);
        fakeData = new byte[]{0x52, 0x52, 0x52,
                0x52, 0x52, 0x52,
                0x52, 0x52, 0x52,
                0x52, 0x52, 0x52,
                0x52, 0x52, 0x52, 0x52
        };
        fillBuffer = ByteBuffer.allocateDirect(fakeData.length);
        fillBuffer.put(fakeData);
        // Rewound to position 0 so that a later read starts at the first copied byte.
        fillBuffer.position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // White with alpha 0; every frame is cleared to this value.
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0.0f);

    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        GLES20.glViewport(0, 0, w, h);
        viewWidth = w;
        viewHeight = h;
        // Each band takes bandWidth plus twice bandSpacing. With 3 px bars and 1 px spacing, a 400
        // px surface gets 400 / 5 = 80 bands, which selects a 128-entry buffer.
        bandCount = w / (bandWidth + bandSpacing * 2);
        bandValues = new int[2][bandCount];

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
    public void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    void allocateBuffer() {
        // Four bytes per float, so the buffer holds bufferSize floats; little-endian order applies
        // to any float view taken from it.
        fftBuffer = ByteBuffer.allocateDirect(bufferSize * 4);
        fftBuffer.order(ByteOrder.LITTLE_ENDIAN);
        fftValues = new float[bufferSize];
        updateFftMode();
    }

    /**
     * The FFT size is twice bufferSize, because a BASS FFT of N samples yields N/2 values, so
     * FFT256 fills 128 floats. Any other size throws, so bufferSize must be 128, 256 or 512 before
     * this runs.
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
