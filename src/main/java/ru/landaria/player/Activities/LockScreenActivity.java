package ru.landaria.player.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;

/**
 * The player shown over the lock screen while music plays: the track with its cover, flings to
 * the sides change the track, a drag upwards past a third of the screen closes it.
 */
public class LockScreenActivity extends Activity implements View.OnClickListener {
    final Handler handler = new Handler();
    float scrollOffset;
    float dismissThreshold;
    boolean gestureLocked;
    boolean resetPending;
    ImageView prevButton;
    ImageView nextButton;

    private View content;
    private ImageView playButton;
    private ImageView coverView;
    private ImageView backgroundView;
    private TextView titleView;
    private TextView artistView;
    private GestureDetector gestureDetector;
    private CoverLoadTask coverTask;
    private boolean destroyed;

    final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetPending = false;
            scrollOffset = 0;
            translateScroll(0);
        }
    };
    final Runnable prevRunnable = new Runnable() {
        @Override
        public void run() {
            prevButton.setPressed(false);
        }
    };
    final Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            nextButton.setPressed(false);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ru.landaria.player.action.TrackChanged".equals(intent.getAction()))
                showTrack();
            else
                playButton.setImageResource(PlayingService.isPlaying ? R.drawable.icon_pause : R.drawable.icon_play);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_lockscreen);
        content = findViewById(R.id.layoutContent);
        coverView = (ImageView) findViewById(R.id.imageCover);
        backgroundView = (ImageView) findViewById(R.id.imageBackground);
        titleView = (TextView) findViewById(R.id.textTitle);
        artistView = (TextView) findViewById(R.id.textArtist);
        prevButton = (ImageView) findViewById(R.id.imagePrevious);
        playButton = (ImageView) findViewById(R.id.imagePlay);
        nextButton = (ImageView) findViewById(R.id.imageNext);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        dismissThreshold = getResources().getDisplayMetrics().heightPixels / 3f;
        gestureDetector = new GestureDetector(this, new LockScreenGestureListener(this));

        IntentFilter filter = new IntentFilter("ru.landaria.player.action.TrackChanged");
        filter.addAction("ru.landaria.player.action.play");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        showTrack();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        if (coverTask != null)
            coverTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // A drag that is let go short of the threshold springs back.
        if (event.getAction() == MotionEvent.ACTION_UP && scrollOffset > 0 && !isFinishing()) {
            resetPending = true;
            handler.postDelayed(resetRunnable, 100);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imagePrevious)
            showPrevious();
        else if (id == R.id.imageNext)
            showNext();
        else if (id == R.id.imagePlay)
            sendAction("ru.landaria.player.action.play");
    }

    /** True once the activity is gone, so a late cover is dropped. */
    boolean isActive() {
        return destroyed || isFinishing();
    }

    void translateScroll(float offset) {
        content.setTranslationY(offset);
    }

    void showPrevious() {
        sendAction("ru.landaria.player.action.previous");
    }

    void showNext() {
        sendAction("ru.landaria.player.action.next");
    }

    void showDefaultCover() {
        coverView.setImageResource(R.drawable.fallback_cover);
        backgroundView.setImageDrawable(null);
    }

    void showCover(Bitmap bitmap, Integer color) {
        coverView.setImageBitmap(bitmap);
        backgroundView.setImageBitmap(bitmap);
        if (color != null)
            titleView.setTextColor(color);
    }

    private void showTrack() {
        Audio audio = PlayingService.getCurrentAudio();
        playButton.setImageResource(PlayingService.isPlaying ? R.drawable.icon_pause : R.drawable.icon_play);
        if (audio == null) {
            titleView.setText(null);
            artistView.setText(null);
            showDefaultCover();
            return;
        }
        titleView.setText(audio.getTitle());
        artistView.setText(audio.getArtist());
        if (coverTask != null)
            coverTask.cancel(false);
        int size = getResources().getDisplayMetrics().widthPixels;
        coverTask = new CoverLoadTask(this, audio, size, size, true, 0);
        coverTask.execute();
    }

    private void sendAction(String action) {
        startService(new Intent(this, PlayingService.class).setAction(action));
    }
}
