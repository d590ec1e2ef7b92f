/*
 * Shows a watch-side player remote with the track's artist and title, play, previous and next
 * buttons and a volume panel, and sends each press as a Wearable message to the connected nodes.
 * onCreate connects a GoogleApiClient and inflates a WatchViewStub. Once the stub has inflated,
 * setupViews picks the square or round root layout, shows the controls panel and registers a local
 * broadcast receiver that refreshes the play button and volume bar from LandariaWearService static
 * fields. The controls and volume panels take turns in rootLayout: one fades out, then the other
 * is inflated, and volumeVisible records which one is showing. A Handler hides the volume panel
 * three seconds after its last use, and onDestroy releases the listener, the client and the
 * receiver.
 */
package ru.landaria.player.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.landaria.player.R;
import ru.landaria.player.LandariaWearService;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.MediaUtils;

public class NotifWearActivity extends Activity implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, NodeApi.NodeListener {
    GoogleApiClient wearClient;
    View controlsView;
    View volumeView;
    SeekBar volumeBar;
    ImageView playButton;
    /**
     * Holds node id strings. It stays null until the first sendRequest, which creates it and
     * starts the node lookup that fills it.
     */
    HashSet connectedNodes;
    /**
     * Set once the volume request message has gone out, so that showVolume fills the bar from
     * cached values on later openings.
     */
    boolean volumeRequested = false;
    GestureDetector gestureDetector;
    /**
     * Холст для обоих layouts сразу.
     */
    private LinearLayout rootLayout;
    /**
     * Получает данные-- изменения в UI при play or pause. например.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * True when the stub inflated the round variant. It decides the panel padding and whether the
     * minus and plus buttons are shown.
     */
    private boolean roundScreen;
    /**
     * True from the end of the controls fade-out until the end of the volume fade-out. The
     * animation callbacks check it so that repeated taps do not swap the panels twice.
     */
    boolean volumeVisible;
    private final Handler handler = new Handler();
    /**
     * A single instance, so that removeCallbacks can cancel whichever run of it is pending.
     */
    private final Runnable hideVolumeTask = new Runnable() {
        @Override
        public void run() {
            hideVolume();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wearClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API).build();
        wearClient.connect();
        Wearable.NodeApi.addListener(wearClient, this);
        setContentView(R.layout.notif_activity);
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub_activity_my);
        // The views exist only after the stub has inflated the round or square variant, so every
        // view lookup waits for this callback instead of running in onCreate.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {

            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                setupViews(stub);
            }
        });


    }

    /**
     * Removing the pending run first keeps at most one hide queued, so each touch restarts the
     * full 3000 ms countdown.
     */
    final void scheduleHide() {
        handler.removeCallbacks(hideVolumeTask);
        handler.postDelayed(hideVolumeTask, 3000);
    }

    /**
     * Removes the volume panel if it is present and nulls its fields, so the receiver and the
     * touch handlers find no volume bar. It then inflates a new controls panel each time and
     * appends it to rootLayout, because attachToRoot is false.
     */
    final void showControls() {
        if (volumeView != null) {
            rootLayout.removeView(volumeView);
            volumeView = null;
            volumeBar = null;
        }

        controlsView = LayoutInflater.from(this)
                .inflate(R.layout.include_controls_activity_my, rootLayout, false);
        playButton = (ImageView) controlsView.findViewById(R.id.imagePlay);
        playButton.setOnTouchListener(this);
        controlsView.findViewById(R.id.imagePrevious).setOnTouchListener(this);
        controlsView.findViewById(R.id.imageNext).setOnTouchListener(this);

        // The selected state copies LandariaWearService.playing at inflation time. Later changes
        // arrive through the "play_pause_change" broadcast.
        playButton.setSelected(LandariaWearService.playing);

        // On round screens the panel gets 10dp padding on the sides, 6dp at the top and 2dp at the
        // bottom, converted to pixels by MainWearActivity.dpToPx.
        if (roundScreen)
            controlsView.setPadding(MainWearActivity.dpToPx(getResources(), 10), MainWearActivity.dpToPx(getResources(), 6),
                    MainWearActivity.dpToPx(getResources(), 10), MainWearActivity.dpToPx(getResources(), 2));

        rootLayout.addView(controlsView);

    }

    /**
     * Does the same as showControls in reverse: it drops the controls panel and its play button
     * reference, then inflates a new volume panel.
     */
    final void showVolume() {
        if (controlsView != null) {
            rootLayout.removeView(controlsView);
            controlsView = null;
            playButton = null;
        }

        volumeView = LayoutInflater.from(this)
                .inflate(R.layout.include_volume_activity_my, rootLayout, false);
        volumeBar = (SeekBar) volumeView.findViewById(R.id.seekBar);
        volumeBar.setOnSeekBarChangeListener(this);

        // The value is requested only the first time the panel opens; the bar's max and progress
        // then arrive through the "volume_change" broadcast. Later openings reuse the cached
        // LandariaWearService values.
        if (volumeRequested) {
            volumeBar.setMax(LandariaWearService.defaultDelay);
            volumeBar.setProgress(LandariaWearService.volume);
        } else {
            sendRequest("/wrequest_volume");
            volumeRequested = true;
        }

        // Round screens hide the minus and plus buttons and leave only the seek bar. Square
        // screens wire the buttons to onTouch, where each press moves the volume by 100.
        if (roundScreen) {
            volumeView.setPadding(MainWearActivity.dpToPx(getResources(), 14), MainWearActivity.dpToPx(getResources(), 8),
                    MainWearActivity.dpToPx(getResources(), 14), 0);
            volumeView.findViewById(R.id.buttonMinus).setVisibility(View.GONE);
            volumeView.findViewById(R.id.buttonPlus).setVisibility(View.GONE);
        } else {
            volumeView.findViewById(R.id.buttonMinus).setOnTouchListener(this);
            volumeView.findViewById(R.id.buttonPlus).setOnTouchListener(this);
        }

        rootLayout.addView(volumeView);
    }

    /**
     * The square layout contains linearRoot and the round one contains linearRootRound, so a
     * missing linearRoot is how a round screen is detected.
     */
    private void setupViews(View parent) {
        rootLayout = (LinearLayout) parent.findViewById(R.id.linearRoot);
        if (rootLayout == null) {
            rootLayout = (LinearLayout) parent.findViewById(R.id.linearRootRound);
            roundScreen = true;
        }

        showControls();

        // imageVolume belongs to the stub's layout, not to the swapped panels, so its listener
        // stays in place across panel swaps.
        parent.findViewById(R.id.imageVolume).setOnTouchListener(this);

        // onDown returns true so that the detector keeps receiving the gesture and can recognise a
        // double tap, which opens MainWearActivity.
        gestureDetector = new GestureDetector(this,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    startActivity(new Intent(NotifWearActivity.this, MainWearActivity.class));
                    return true;
                }
            });
        // The root consumes every touch that reaches it and passes it only to the gesture
        // detector.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The artist and title come from the launching intent's extras and are set once here. The
        // receiver does not update them.
        String mArtist = getIntent().getStringExtra("artist");
        String mTitle = getIntent().getStringExtra("title");
        TextView artistView = (TextView) parent.findViewById(R.id.textArtist);
        TextView titleView = (TextView) parent.findViewById(R.id.textTitle);
        titleView.setText(mTitle);
        artistView.setText(mArtist);

        // Only one panel exists at a time, so the fields of the other panel are null. That is why
        // each branch checks its view before touching it.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "play_pause_change":
                            if (playButton != null)
                                playButton.setSelected(LandariaWearService.playing);
                            break;
                        case "volume_change":
                            AppLog.logWearable("onVolume change NotifWearActivity");
                            if (volumeBar != null) {
                                volumeBar.setMax(LandariaWearService.defaultDelay);
                                volumeBar.setProgress(LandariaWearService.volume);
                            }
                            break;
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter("play_pause_change");
        filter.addAction("volume_change");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process arrive. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending hideVolumeTask so that it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        Wearable.NodeApi.removeListener(wearClient, this);
        wearClient.disconnect();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    /**
     * Ignored until sendRequest has created the set. A node id that is already stored is not added
     * again, because the HashSet ignores duplicates.
     */
    @Override
    public void onPeerConnected(Node node) {
        if (connectedNodes != null)
        connectedNodes.add(node.getId());
    }

    @Override
    public void onPeerDisconnected(Node node) {
        if (connectedNodes != null)
        connectedNodes.remove(node.getId());
    }

    /**
     * отправляем запрос
     * @param path путь
     */
    public void sendRequest(final String path) {
        sendRequest(path, null);
    }

    /**
     * data is null when the one-argument overload is used.
     */
    public void sendRequest(final String path, final byte[] data) {
        // The set is created before the node lookup answers, so until the callback fills it, later
        // calls iterate an empty set and send nothing. onPeerConnected and onPeerDisconnected also ignore node events until
        // this first call has created the set.
        if (connectedNodes == null) {
            connectedNodes = new HashSet<>();
            // Each node returned by the lookup is recorded and sent this message, so the first
            // request reaches the nodes known when the lookup answers.
            Wearable.NodeApi.getConnectedNodes(wearClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {

                    NodeApi.GetConnectedNodesResult nodess = (NodeApi.GetConnectedNodesResult) result;
                    if (connectedNodes != null) {
                        List<Node> node = nodess.getNodes();
                        for (Node node1 : node) {
                            String nodeId = node1.getId();
                            connectedNodes.add(nodeId);
                            Wearable.MessageApi.sendMessage(wearClient, nodeId, path, data);
                        }
                    }
                }
            });
        } else {
            // Later calls send the message to each stored id. An empty set sends nothing.
            Iterator<String> iterator = connectedNodes.iterator();
            while (iterator.hasNext()) {
                Wearable.MessageApi.sendMessage(wearClient, iterator.next(), path, data);
            }
        }
    }

    /**
     * Fades the controls out over 200 ms. At the end it swaps in the volume panel, fades that in
     * over 200 ms and starts the hide countdown. armed lets the end body run at most once for this
     * listener, and the volumeVisible check skips the swap if an earlier fade already showed the
     * volume panel.
     */
    private void hideControls() {
        AlphaAnimation zeroAnim = new AlphaAnimation(1f, 0f);
        zeroAnim.setDuration(200);
        zeroAnim.setAnimationListener(new Animation.AnimationListener() {
            boolean armed = true;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (armed && !volumeVisible) {
                    armed = false;

                    volumeVisible = true;
                    showVolume();
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(200);
                    volumeView.startAnimation(fadeIn);
                    scheduleHide();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The controls panel is present here, because this runs only from the imageVolume tap
        // while volumeVisible is false.
        controlsView.startAnimation(zeroAnim);
    }

    /**
     * Runs from hideVolumeTask or from an imageVolume tap. It fades the volume panel out, clears
     * volumeVisible, cancels any pending hide and fades in a new controls panel.
     */
    final void hideVolume() {
        AlphaAnimation zeroAnim = new AlphaAnimation(1f, 0f);
        zeroAnim.setDuration(200);
        zeroAnim.setAnimationListener(new Animation.AnimationListener() {
            boolean armed = true;

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (armed && volumeVisible) {
                    armed = false;

                    volumeVisible = false;
                    handler.removeCallbacks(hideVolumeTask);
                    showControls();
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(200);
                    controlsView.startAnimation(fadeIn);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        volumeView.startAnimation(zeroAnim);
    }

    /**
     * Stores vol in LandariaWearService.volume so that later openings of the panel show it. It
     * moves the bar only when fromUser is true, which here means a minus or plus press, because a
     * drag has already moved the bar. It then sends "/wvolume" with vol encoded by
     * MediaUtils.intToBytes.
     */
    private void setVolume(boolean fromUser, int vol) {
        LandariaWearService.volume = vol;
        if (fromUser)
            volumeBar.setProgress(vol);
        sendRequest("/wvolume", MediaUtils.intToBytes(vol));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int id = v.getId();

        switch (action) {
            // On a press, previous and next grow to 1.3x and any touched view turns fully opaque.
            // Release and cancel restore 0.5 alpha and normal scale.
            case MotionEvent.ACTION_DOWN:
                if (id == R.id.imagePrevious || id == R.id.imageNext) {
                    v.setScaleX(1.3f);
                    v.setScaleY(1.3f);
                }
                v.setAlpha(1f);
                break;
            case MotionEvent.ACTION_UP: {
                switch (v.getId()) {
                    case R.id.imagePrevious:
                        sendRequest("/wprevious");
                        break;
                    case R.id.imagePlay:
                        sendRequest("/wplay");
                        break;
                    case R.id.imageNext:
                        sendRequest("/wnext");
                        break;
                    // Toggles the panels. Hiding the volume panel by tap also cancels the pending
                    // automatic hide.
                    case R.id.imageVolume:
                        if (volumeVisible) {
                            handler.removeCallbacks(hideVolumeTask);
                            hideVolume();
                        } else {
                            hideControls();
                        }
                        break;
                    // Steps down by 100 and clamps at 0, so 250 becomes 150 and 60 becomes 0. At 0
                    // nothing is sent, but the hide countdown still restarts.
                    case R.id.buttonMinus: {
                        int i = volumeBar.getProgress();
                        if (i > 0) {
                            i = Math.max(0, i - 100);
                            setVolume(true, i);
                        }
                        scheduleHide();
                        break;
                    }
                    // Steps up by 100 and clamps at the bar's max. With a max of 1000, 950 becomes
                    // 1000. At max nothing is sent.
                    case R.id.buttonPlus: {
                        int i = volumeBar.getProgress();
                        if (i < volumeBar.getMax()) {
                            i = Math.min(volumeBar.getMax(), i + 100);
                            setVolume(true, i);
                        }
                        scheduleHide();
                        break;
                    }
                }
                v.setAlpha(0.5f);
                if (id == R.id.imagePrevious || id == R.id.imageNext) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
                break;
            }
            // The look is restored without sending any request.
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(0.5f);
                if (id == R.id.imagePrevious || id == R.id.imageNext) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
                break;
        }
        // Consuming every event keeps the view receiving the gesture through ACTION_UP, where the
        // requests are sent.
        return true;
    }

    /**
     * Only drags send a volume change. Calls to setProgress from the receiver or from setVolume
     * arrive with fromUser false and are ignored, so those updates are not sent back.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            setVolume(false, progress);
            scheduleHide();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
