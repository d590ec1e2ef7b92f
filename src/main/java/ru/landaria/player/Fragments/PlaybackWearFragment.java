/*
 * Drives a wearable playback screen: it binds its controls only after the watch stub inflates its
 * layout, then shows track text, a seek bar and a split background. Track info, progress bytes and
 * loop or shuffle states come in through public methods, and button presses go out as path
 * messages through MainWearActivity. Between updates, a background thread wakes about once a
 * second and sends a message to a handler, which adds progressStep to position and redraws the
 * time and the bar. Methods that touch views, such as startPlayback, need bindViews to have run
 * first, or the view fields are still null.
 */
package ru.landaria.player.fragments;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.landaria.player.R;
import ru.landaria.player.activities.MainWearActivity;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.MediaUtils;
import ru.landaria.player.Views.SeekableViewCallbacks;
import ru.landaria.player.Views.SeekableView;

public class PlaybackWearFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SeekableViewCallbacks {

    /**
     * Written by setScaleFromValue and read on every handler tick, so the local clock can run
     * faster or slower than one unit per tick.
     */
    public volatile float progressStep = 1.0f;
    public TextView titleText;
    public TextView artistText;
    TextView progressText;
    SeekableView seekBar;

    /**
     * Local playback position, in the same units as duration; ticks advance it between updates
     * from the peer.
     */
    float position;
    /**
     * Read by the update thread's loop condition; zero stops the loop and keeps it from starting.
     */
    volatile int duration;

    private TextView countText;
    private ImageView playView;
    private View shuffleView;
    private View loopView;
    private ImageView playCircle;
    private View leftBg;
    private View rightBg;
    private int displayWidth;

    private boolean playing;
    /**
     * Stays -1 until track info or setTrackCount supplies a count, so the counter can read "1/-1"
     * before then.
     */
    private int trackCount = -1;
    private boolean loopOn;
    private boolean shuffleOn;

    /**
     * Holds at most one ticking thread; null means none is running.
     */
    volatile Thread updateThread = null;

    public MainWearActivity getMainActivity() {
        return ((MainWearActivity) getActivity());
    }

    // maps a value around 100 to the step the position advances by on each tick
    public void setScaleFromValue(int byteValue)
    {
        // The two formulas meet at 100, where both give 1.0. For example, 150 gives 1 + 50/50 =
        // 2.0, 50 gives 0.3 + 0.35 = 0.65, and 0 gives the minimum of 0.3.
        if(byteValue > 100)
            progressStep = 1.0f +  (float)(byteValue - 100) / 50.0f;
        else if(byteValue < 100)
            progressStep = 0.3f + (float)byteValue / 142.8571f;
        else
            progressStep = 1.0f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds only the stub; the real controls exist only once its listener
        // fires.
        View rootView = inflater.inflate(R.layout.playback, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.watch_view_stub);
        // bindViews waits for this callback, because the stub's inner views are not created until
        // it inflates.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                bindViews(watchViewStub);
            }
        });
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // Kept so onProgressChanged can split the screen width between the two background views.
        displayWidth = size.x;
    }

    private void bindViews(View view) {
        MainWearActivity mainActivity = getMainActivity();
        // The root, seek bar, shuffle and loop views send touches straight to the activity, while
        // next, previous and the play frame use this fragment's onTouch, which asks the activity
        // first.
        view.setOnTouchListener(mainActivity);
        progressText = (TextView) view.findViewById(R.id.textProgress);
        seekBar = (SeekableView) view.findViewById(R.id.seekProgress);
        seekBar.setSeekableViewCallbacks(this);
        seekBar.setOnTouchListener(mainActivity);
        playView = (ImageView) view.findViewById(R.id.imagePlay);
        shuffleView = view.findViewById(R.id.imageShuffle);
        shuffleView.setOnClickListener(this);
        shuffleView.setOnTouchListener(mainActivity);
        playCircle = (ImageView) view.findViewById(R.id.imagePlayCircle);
        loopView = view.findViewById(R.id.imageLoop);
        loopView.setOnClickListener(this);
        loopView.setOnTouchListener(mainActivity);
        View nextView = view.findViewById(R.id.imageNext);
        nextView.setOnTouchListener(this);
        View previousView = view.findViewById(R.id.imagePrevious);
        previousView.setOnTouchListener(this);
        view.findViewById(R.id.framePlay).setOnTouchListener(this);
        leftBg = view.findViewById(R.id.viewLeftBg);
        rightBg = view.findViewById(R.id.viewRightBg);
        titleText = (TextView) view.findViewById(R.id.textTitle);
        countText = (TextView) view.findViewById(R.id.textCount);
        artistText = (TextView) view.findViewById(R.id.textArtist);
    }

    public void resumeProgress(boolean isActionPause) {
        // Restarts the local clock from zero, but only for a pause action and a known, nonzero
        // duration.
        if (isActionPause && duration != 0) {
            position = 0;
            startUpdateThread();
        }
    }

    public void updateTrackInfo(String trackName, String artistName, int duration, int position, boolean isPlaying) {
        // The duration parameter is stored as the track count, and -1 keeps the old count. The
        // position parameter is a zero-based index, so 0 with 12 tracks shows "1/12".
        if (duration != -1)
            this.trackCount = duration;
        playing = isPlaying;
        // The playing flag is recorded even before views are bound; only the text and icon wait
        // for them.
        if(playView != null) {
            playView.setSelected(isPlaying);
            countText.setText((position + 1) + "/" + trackCount);
            artistText.setText(artistName);
            titleText.setText(trackName);
        }
    }

    @Override
    public void onClick(View view) {
        byte []b;
        switch(view.getId())
        {
            case R.id.imageLoop:
                b = new byte[1];
                // The byte sent is the new state, computed before the toggle: 1 when turning on, 0
                // when turning off. The alpha is 1.0 when on and 0.3 when off.
                b[0] = (byte)(loopOn ? 0 : 1);
                loopOn = !loopOn;
                loopView.setAlpha(loopOn ? 1.0f : 0.3f);
                getMainActivity().sendMessageToPeers("/wloop", b);
                break;
            case R.id.imageShuffle:
                b = new byte[1];
                b[0] = (byte)(shuffleOn ? 0 : 1);
                shuffleOn = !shuffleOn;
                shuffleView.setAlpha(shuffleOn ? 1.0f : 0.3f);
                getMainActivity().sendMessageToPeers("/wshuffle", b);
                break;
        }
    }

    public void startPlayback(int pos) {
        position = pos;
        playing = true;
        playView.setSelected(true);
        // Reuses the stored duration, so the ticker starts only if an earlier update gave a
        // nonzero duration.
        updateProgress(position, duration, true);
    }

    public void stopPlayback() {
        playing = false;
        playView.setSelected(false);
        stopUpdateThread();
    }

    public void setLoopState(byte[] loopBytes) {
        // Only the first byte is read: 1 means on and any other value means off. An empty array
        // throws.
        loopOn = loopBytes[0] == 1;
        loopView.setAlpha(loopOn ? 1.0f : 0.3f);
    }

    public void setShuffleState(byte[] shuffleBytes) {
        shuffleOn = shuffleBytes[0] == 1;
        shuffleView.setAlpha(shuffleOn ? 1.0f : 0.3f);
    }

    public void setToggleStates(boolean loopEnabled, boolean shuffleEnabled) {
        loopOn = loopEnabled;
        loopView.setAlpha(loopEnabled ? 1.0f : 0.3f);
        shuffleOn = shuffleEnabled;
        shuffleView.setAlpha(shuffleEnabled ? 1.0f : 0.3f);
    }

    public void updateProgressFromBytes(byte[] progressBytes) {
        // Expects at least eight bytes, with position packed from the first four and duration from
        // the next four.
        float position = MediaUtils.packInt(progressBytes[0], progressBytes[1], progressBytes[2], progressBytes[3]);
        int duration = MediaUtils.packInt(progressBytes[4], progressBytes[5], progressBytes[6], progressBytes[7]);
        updateProgress(position, duration, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopUpdateThread();
        // Drops ticks already queued, so the handler does not update views after the fragment
        // stops.
        handler.removeCallbacksAndMessages(null);
    }

    private void startUpdateThread() {
        AppLog.logWearable("startUpdateThread, updateThrread == null ? " + (updateThread == null));
        // This guard keeps a second thread from starting while one is still referenced.
        if (updateThread == null) {
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends on interrupt, when the fragment has no activity, or when
                    // duration becomes zero.
                    while (!Thread.interrupted() && getActivity() != null && duration != 0) {
                        try {
                            Thread.sleep(998);
                        } catch (InterruptedException e) {
                            AppLog.logWearable("InterruptedException " + e.getMessage());
                            // An interrupt during sleep returns here without clearing the field,
                            // because stopUpdateThread has already set it to null.
                            return;
                        }
                        // The handler was created with the fragment, so the view updates in
                        // handleMessage run on that thread's looper and not on this worker.
                        handler.sendEmptyMessage(123);
                    }
                    // A normal exit clears the field, if it still holds this thread, so a later
                    // call can start a new thread.
                    if (updateThread == Thread.currentThread())
                        updateThread = null;
                    AppLog.logWearable("updateThread stopped");
                }
            });
            updateThread.start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resumes ticking when the activity is created again while playback with a known duration
        // was already running.
        if(duration != 0 && playing)
            startUpdateThread();
    }

    // advances the displayed position by one step on each tick of the update thread
    Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // The step is added on every tick, even when the test fails; the views change only
            // while position stays within duration. With step 1, position 10 and duration 200, the
            // time reads 11 and the bar reads (int)5.5 = 5.
            if (duration >= (position += progressStep)) {
                progressText.setText(MediaUtils.formatTime(position) + " | " + MediaUtils.formatTime((float) duration));
                seekBar.setProgress(duration == 0 ? 0 : (int) (position * 100.0f / duration));
            }
        }
    };

    private void stopUpdateThread() {
        if (updateThread != null) {
            // The interrupt wakes the sleep, and clearing the field at once lets a later start
            // create a new thread before the old one exits.
            updateThread.interrupt();
            updateThread = null;
        }
    }

    public void updateProgress(float position, int duration, boolean runThread) {
        this.position = position;
        this.duration = duration;
        // Gives a 0 to 100 percentage, with 0 for a zero duration to avoid dividing by it.
        // Position 45 with duration 180 gives 25.
        int progress = duration == 0 ? 0 : (int) (100.0f * position / duration);
        progressText.setText(MediaUtils.formatTime(this.position) + " | " + MediaUtils.formatTime((float) this.duration));
        seekBar.setProgress(progress);
        // startUpdateThread does nothing if a thread is already referenced, so calling it again is
        // harmless.
        if (playing && runThread && duration != 0)
            startUpdateThread();
    }

    private static void setViewWidth(int width, View v) {
        ViewGroup.LayoutParams pars = v.getLayoutParams();
        pars.width = width;
        v.setLayoutParams(pars);
    }

    public void setAccentColor(int color) {
        // The color argument tints only leftBg; the circle and the bar take the activity's shared
        // filter.
        playCircle.getBackground().setColorFilter(MainWearActivity.secondaryFilter);
        seekBar.setProgressColorFilter(0, MainWearActivity.secondaryFilter);
        if (leftBg != null)
            leftBg.setBackgroundColor(0x2F000000 | (0x00FFFFFF & color));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // If the activity claims the event, the fragment skips its press effects and commands.
        // Either way the event is consumed by returning true.
        boolean callSuper = getMainActivity().onTouch(view, event);
        if (!callSuper) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The play frame grows less, to 1.15, than the previous and next buttons,
                    // which grow to 1.3.
                    if (view.getId() == R.id.framePlay) {
                        view.setScaleX(1.15f);
                        view.setScaleY(1.15f);
                    } else {
                        view.setScaleX(1.3f);
                        view.setScaleY(1.3f);
                    }
                    view.setAlpha(0.85f);
                    break;
                case MotionEvent.ACTION_UP:
                    switch (view.getId()) {
                        // A command is sent only on release, and the alpha falls back to its
                        // resting value: 0.5 for the arrows and 0.6 for the play frame.
                        case R.id.imagePrevious:
                            view.setAlpha(0.5f);
                            getMainActivity().sendMessage("/wprevious");
                            break;
                        case R.id.imageNext:
                            view.setAlpha(0.5f);
                            getMainActivity().sendMessage("/wnext");
                            break;
                        case R.id.framePlay:
                            view.setAlpha(0.6f);
                            getMainActivity().sendMessage("/wplay");
                            break;
                    }
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Cancel or outside restores the resting look without sending anything.
                case MotionEvent.ACTION_OUTSIDE:
                    if (view.getId() == R.id.framePlay)
                        view.setAlpha(0.6f);
                    else
                        view.setAlpha(0.5f);
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    break;
            }
        }
        return true;
    }

    public void setTrackCount(int count)
    {
        trackCount = count;
    }

    @Override
    public void onProgressChanged(SeekableView seekableView, int progress, boolean fromUser) {
        AppLog.logWearable("onProgressChanged progress = " + progress);
        if (leftBg != null) {
            // For example, a width of 320 at progress 25 gives 80 to the left and 240 to the
            // right. rightBg is bound together with leftBg, so it is non-null here.
            int leftWidth = displayWidth * progress / 100;
            int rightWidth = displayWidth - leftWidth;
            setViewWidth(leftWidth, leftBg);
            setViewWidth(rightWidth, rightBg);
        }
        if (fromUser) {
            // This uses integer arithmetic before widening, so duration 250 at progress 33 gives
            // 8250 / 100 = 82.
            position = duration * progress / 100;
            progressText.setText(MediaUtils.formatTime(position) + " | " + MediaUtils.formatTime((float) duration));
        }
        // Peers get the percentage, not the position, and only for user drags, so calls to
        // setProgress from code are not echoed back.
        if (fromUser)
            getMainActivity().sendMessageToPeers("/wprogress", MediaUtils.intToBytes(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekableView seekableView) {
    }

    @Override
    public void onStopTrackingTouch(SeekableView seekableView) {
    }
}
