/*
 * Searches, shows and saves lyrics for one Audio, with a small player bar of play/pause button,
 * seek bar and time labels. onRefreshStarted reads the query from the edit field and first looks
 * for a stored match in the lyrics_main table. Without one, it fetches in the background through
 * VkApi when the VK account is logged in, saving the result, or through LyricsGetter otherwise.
 * Every path ends in showLyrics, which rebuilds lyricsContainer and records lyricsData and
 * isLyricSaved for onSaveInstanceState. The player bar is live only while this audio is the
 * current playlist item: ensureErrorView starts a thread that messages the handler every 200 ms to
 * refresh times and the 0..2000 seek bar. onPause and onDestroyView drop pending messages and stop
 * that work.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

import rx.functions.Action1;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Apis.LyricsCallback;
import ru.landaria.player.Apis.LyricsGetter;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.lists.ProgressCallback;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Fragments.equalizer.AbsEqFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Views.ClickDrawEditText;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.PlayerUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.ViewUtils;

public class LyricsDialog extends PullableDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        ProgressCallback {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRA_TRACK = "track";
    private static final String EXTRA_POSITION = "index_track";
    private static final String EXTRA_FROM_LIST = "isAudioFromList";

    /**
     * Request code that onActivityResult checks to recognise the speech-recognition result.
     */
    private static final int GOOGLE_SPEECH_REQUEST = 183;
    /**
     * handleMessage never checks msg.what, so any message on this handler triggers updateProgress
     * while syncThread is set.
     */
    private static final int MSG_UPDATE_PROGRESS = 2957;

    private Audio audio;
    private boolean isCurrentTrack;
    private boolean audioFromList;
    private int trackIndex;

    private LayoutInflater inflater;
    private String currentRequest;
    private String searchQuery;
    /**
     * Audio keys mapped to lyric text, as showLyrics casts them. Kept so onSaveInstanceState can
     * redraw the same results after recreation.
     */
    private Map lyricsData;
    /**
     * A non-null value means the progress loop counts as running; the handler checks it before
     * updating views.
     */
    private Thread syncThread;
    private boolean isLyricSaved;

    private View playPauseButton;
    private LinearLayout lyricsContainer;
    private ImageView trashIcon;

    private ClickDrawEditText searchEdit;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Theme flag read in onViewCreated that decides whether the seek bar thumb follows the color
     * filter.
     */
    private boolean progressColored;

    LyricsGetter lyricsApi;
    /**
     * 50 dp set in onActivityCreated; it is added to the collapsed height of each lyric item.
     */
    int extraHeight;

    /**
     * fromList selects what the play button does in onClick: play position from the list, or
     * toggle/start the current track.
     */
    public static LyricsDialog newInstance(Audio audio, int position, boolean fromList) {
        final LyricsDialog dialog = new LyricsDialog();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_TRACK, audio);
        args.putInt(EXTRA_POSITION, position);
        args.putBoolean(EXTRA_FROM_LIST, fromList);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        audio = args.getParcelable(EXTRA_TRACK);
        trackIndex = args.getInt(EXTRA_POSITION);
        audioFromList = args.getBoolean(EXTRA_FROM_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == GOOGLE_SPEECH_REQUEST) {
            List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // The first recognition result replaces the query and starts a search, the same as an
            // editor action.
            if (list.size() > 0) {
                searchEdit.setText(list.get(0));
                pullAttacher.setRefreshing(true);
                onRefreshStarted(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on each resume because the playing track may have changed while the dialog
        // was paused.
        isCurrentTrack = isCurrentAudioPlaying();

        // Registers for playback callbacks; onPause clears the registration so no callbacks reach
        // a paused dialog.
        getMainActivity().setProgressCallback(this);
        ensureErrorView();
    }

    @Override
    public void onPause() {
        super.onPause();

        getMainActivity().setProgressCallback(null);
        // Pending progress messages are dropped before the thread is stopped, so no stale update
        // lands after pause.
        handler.removeCallbacksAndMessages(null);
        stopSyncThread();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lyricsContainer = (LinearLayout) view.findViewById(R.id.linearContainer);
        searchEdit = (ClickDrawEditText) view.findViewById(R.id.editNewPlaylist);
        playPauseButton = view.findViewById(R.id.imagePlayPause);
        currentTimeText = (TextView) view.findViewById(R.id.textCurrent);
        totalTimeText = (TextView) view.findViewById(R.id.textTotal);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        trashIcon = (ImageView) view.findViewById(R.id.imageTrash);

        // Listeners
        trashIcon.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The bar has 2000 steps; updateProgress, onProgressChanged and onStopTrackingTouch all
        // scale between this range and the track duration.
        seekBar.setMax(2000);

        searchEdit.setDrawableClickListener(new ClickDrawEditText.DrawableClickListener() {
            public void onDrawableClick(DrawablePosition target) {
                if (target.equals(DrawablePosition.RIGHT)) {
                    try {
                        // Any failure to start the speech intent, such as no activity to handle
                        // it, shows a "not available" toast instead.
                        startActivityForResult(IntentUtils.buildSpeechIntent("Say something..."), GOOGLE_SPEECH_REQUEST);
                    } catch (Exception ex) {
                        ToastUtils.showShortRes(R.string.fnct_not_available);
                    }
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean refresh = false;

                // Any of these four IME actions starts a search; returning true consumes the
                // action, other actions fall through to default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH ||
                        i == EditorInfo.IME_ACTION_DONE ||
                        i == EditorInfo.IME_ACTION_GO ||
                        i == EditorInfo.IME_ACTION_NEXT) {
                    pullAttacher.setRefreshing(true);
                    onRefreshStarted(null);
                    refresh = true;
                }

                return refresh;
            }
        });


        progressColored = ResourceUtils.getBoolean2(R.attr.dialog_download_progress_colored, getActivity());

        // Applies the current filter at once so the thumb matches before any later filter change.
        onColorFilterChanged(AbsMainActivity.currentColorFilter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_lyrics;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (lyricsData != null)
            outState.putSerializable("LyricsData", (HashMap) lyricsData);

        outState.putBoolean("isLyricSaved", isLyricSaved);
        outState.putString("currentRequest", currentRequest);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());
        extraHeight = ResourceUtils.dpToPx(50);

        // On first creation the query is "artist - title", or the title alone when the artist is
        // "<unknown>"; for example "A" and "B" give "A - B". A search starts immediately.
        if (savedInstanceState == null) {
            String artist = audio.getArtist();
            String title = audio.getTitle();

            if (artist.equals("<unknown>"))
                searchQuery = title;
            else
                searchQuery = artist + " - " + title;

            searchEdit.setText(searchQuery);
            startRefresh();

        } else {
            // On recreation no new search runs: the last request is restored into the field, and
            // lyrics are redrawn only from the saved map if one exists.
            currentRequest = savedInstanceState.getString("currentRequest");
            searchQuery = currentRequest;
            searchEdit.setText(currentRequest);

            if (savedInstanceState.containsKey("LyricsData"))
                lyricsData = (Map) savedInstanceState.getSerializable("LyricsData");

            isLyricSaved = savedInstanceState.getBoolean("isLyricSaved");

            if (lyricsData != null)
                showLyrics(lyricsData, isLyricSaved, false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Previews the time while dragging without seeking. For example, progress 500 on a
        // 120-unit track gives 500*120/2000 = 30. The long cast keeps the product from overflowing
        // int.
        if (fromUser && PlayingService.bassPlayer != null) {
            currentTimeText.setText(PlayerUtils.formatTime(
                    (int) ((long) progress * PlayingService.bassPlayer.getDuration() / seekBar.getMax())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While set, updateProgress leaves the bar and labels alone so they don't jump under the
        // user's finger.
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;

        // The seek is committed only when the drag ends, not on every progress change, in seconds.
        if (PlayingService.bassPlayer != null)
            PlayingService.seekTo((int) ((long) seekBar.getProgress() * PlayingService.bassPlayer.getDuration() / seekBar.getMax()));
    }

    @Override
    public void onProgress(int percentsComplete) {

        // The percentage is ignored; each progress callback only rechecks whether this audio is
        // current and updates the bar to match.
        isCurrentTrack = isCurrentAudioPlaying();
        ensureErrorView();
    }

    @Override
    public void onFinished() {

        if (isCurrentTrack) {
            playPauseButton.setSelected(PlayingService.isPlaying);
        }
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        super.onColorFilterChanged(colorFilter);

        if (progressColored)
            AbsEqFragment.applyThumbColorFilter(seekBar, colorFilter, false);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.imageTrash:
                // Passes -1L for currentRequest to clear the saved choice, then reruns the search
                // so the list is rebuilt as unsaved.
                PlayerDatabase.getInstance().setSavedLyricId(-1L, currentRequest);
                isLyricSaved = false;
                onRefreshStarted(null);
                break;

            case R.id.imagePlayPause:

                // For a list track, the activity is asked to play trackIndex whatever is playing
                // now; a null activity is only logged.
                if (audioFromList) {
                    MainActivity a = getMainActivity();

                    if (a != null)
                        a.playTrack(trackIndex);
                    else
                        AppLog.logInfo("CANT BE THERE!!! lyrics dialog activity == null");

                } else {

                    // The current track is toggled. Otherwise isPlaying is set before playTrack so
                    // the new track starts in the playing state.
                    if (isCurrentTrack) {
                        // pause
                        MainActivity a = getMainActivity();
                        a.togglePlayback();
                    } else {
                        // start
                        PlayingService.isPlaying = true;
                        MainActivity a = getMainActivity();
                        a.playTrack(trackIndex);
                    }
                }

                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing pending callbacks stops both progress messages and the delayed refresh reset in
        // findSavedLyrics from touching destroyed views.
        handler.removeCallbacksAndMessages(null);

        if (lyricsApi != null) {
            lyricsApi.cancel();
            lyricsApi = null;
        }
    }

    private boolean findSavedLyrics(String lyricsId) {
        boolean result = false;
        PlayerDatabase db = PlayerDatabase.getInstance();
        // Looks up a stored entry whose image_url column equals the request text; column 0 is the
        // main id and column 2 the chosen lyric id.
        Cursor c = (db.database.query("lyrics_main", null, "image_url = ?",
                new String[]{lyricsId}, null, null,
                null));

        if (c.moveToFirst()) {
            long secondaryId = c.getLong(2);
            long mainId = c.getLong(0);
            c.close();

            // -1 means no single lyric was chosen, so the full stored result is shown unsaved;
            // otherwise only the chosen lyric is shown as saved.
            if (secondaryId == -1) {
                Map map = db.getLyrics(mainId);
                showLyrics(map, false, false);
            } else {
                Map map = db.getLyric(secondaryId);
                showLyrics(map, true, false);
            }

            // The refresh indicator is stopped 100 ms later through the handler. onDestroyView()
            // removes pending callbacks, so this never runs after that point.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullAttacher.setRefreshing(false);
                    pullOptions.onReset();
                }
            }, 100);

            // True tells onRefreshStarted to skip the network search.
            result = true;
        } else {
            c.close();
        }

        return result;
    }

    @Override
    protected void onError(Throwable error) {
        super.onError(error);

        // Clears shown lyrics and the cached state so a later onSaveInstanceState does not persist
        // results from before the failure.
        lyricsContainer.removeAllViews();
        lyricsData = null;
        isLyricSaved = false;
        subscription = null;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Cancels any earlier background request before starting a new one.
        unsubscribe();
        currentRequest = searchEdit.getText().toString();

        if (!findSavedLyrics(currentRequest)) {
            final String fRequest = currentRequest;
            // fSearchQuery is the original artist/title text, not the edited request; it is the
            // key passed to saveLyrics and startLyricsSearch.
            final String fSearchQuery = searchQuery;

            if (VkAccount.getInstance().isLoggedIn()) {

                // Runs off the main thread and is bound until DESTROY_VIEW, so no result is
                // delivered after the view is gone. Non-null results are stored before being
                // returned.
                subscription = BackgroundRunner.runInBackgroundBound(new Callable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public Object call() throws IOException, JSONException {
                        Map map = VkApi.getInstance().searchLyrics(fRequest);

                        if (map != null) {
                            PlayerDatabase.getInstance().saveLyrics(map, fSearchQuery);
                        }

                        return map;
                    }
                }, bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                        .subscribe(new Action1() {
                            @Override
                            public void call(Object o) {
                                // Cleared on success so unsubscribe has nothing stale to cancel on
                                // the next refresh.
                                subscription = null;
                                showLyrics((Map) o, false, true);
                            }
                        }, new Action1() {
                            @Override
                            public void call(Object o) {
                                onError((Throwable) o);
                            }
                        });
            } else {
                // Created once and reused for later searches; onDestroyView() cancels it and clears
                // the field.
                if (lyricsApi == null) {
                    lyricsApi = new LyricsGetter(new LyricsCallback() {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void onLyricsLoaded(HashMap map) {
                            // Results that arrive once getActivity() returns null are dropped
                            // without touching views.
                            if (getActivity() != null) {
                                showLyrics(map, false, true);
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            if (getActivity() != null) {
                                LyricsDialog.this.onError(error);
                            }
                        }
                    });
                }

                // The request and the original query are both passed to the reused getter on every
                // search.
                lyricsApi.startLyricsSearch(currentRequest, fSearchQuery);
            }
        }
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.new_playlist_width);
    }

    @Override
    protected int getFixedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.lyrics_height);
    }

    /**
     * For the current track, enables the bar, reflects playing state and starts the sync thread.
     * Otherwise it resets the times to 0:00, empties and disables the bar, and stops the thread.
     */
    void ensureErrorView() {
        if (isCurrentTrack) {
            playPauseButton.setSelected(PlayingService.isPlaying);
            seekBar.setEnabled(true);
            startSyncThread();
        } else {
            playPauseButton.setSelected(false);
            totalTimeText.setText("0:00");
            currentTimeText.setText("0:00");
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            stopSyncThread();
        }
    }

    /**
     * A null map shows a generic error and an empty map shows "nothing found". Otherwise each
     * entry becomes one item view, and the trash icon is shown only for saved lyrics. stopRefresh
     * hides the pull indicator for results that came from a network search.
     */
    void showLyrics(Map map, final boolean isSaved, boolean stopRefresh) {
        if (stopRefresh) {
            pullAttacher.setRefreshing(false);
        }

        lyricsContainer.removeAllViews();
        lyricsData = map;

        if (map == null) {
            showError(R.string.error, getString(R.string.error_unknown));
            isLyricSaved = false;
        } else if (map.size() < 1) {
            showError(R.string.nothing_found, getString(R.string.pull_to_refresh));
            isLyricSaved = false;
        } else {
            isLyricSaved = isSaved;
            hideError();
            // A single result is treated like a saved one: shown expanded without the collapsible
            // audio header.
            boolean exceptionSource = map.size() == 1;

            for (Object item : map.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                lyricsContainer.addView(createLyricItemView((Audio) entry.getKey(),
                        (String) entry.getValue(),
                        isSaved || exceptionSource, currentRequest));
            }

            trashIcon.setVisibility(isSaved ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCurrentAudioPlaying() {
        int position = PlayingService.getCurrentIndex();
        // The size check keeps get() from reading past the end of a playlist shorter than the
        // current index.
        return PlayingService.playlist.size() > position &&
                audio.equals(PlayingService.playlist.get(position));
    }

    private void startSyncThread() {
        // A new thread is created only when none exists or the old one was interrupted, so
        // repeated calls don't start parallel loops.
        if (syncThread == null || syncThread.isInterrupted()) {
            syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ends on interrupt, when isUnavailable() reports true, or when sleep is
                    // interrupted; a 200 ms sleep gives about five updates per second.
                    while (!Thread.interrupted() && !isUnavailable()) {
                        handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                }
            });
            syncThread.setPriority(Thread.MIN_PRIORITY);

            syncThread.start();
        }
    }

    private void stopSyncThread() {
        // After interrupting, the field is nulled so the handler ignores any message the thread
        // had already queued.
        if (syncThread != null && !syncThread.isInterrupted()) {
            syncThread.interrupt();
            syncThread = null;
        }
    }

    final void updateProgress() {
        if (!isSeeking) {
            int position = PlayingService.bassPlayer.getElapsedTime();
            int duration = PlayingService.bassPlayer.getDuration();

            int max = 2000;

            // Maps position onto the 0..2000 bar. For example, 30 s of 120 s gives
            // 30*2000/120 = 500. Zero duration shows 0 instead of dividing.
            int progress = duration == 0 ? 0 : position * max / duration;
            totalTimeText.setText(PlayerUtils.formatTime(duration));
            currentTimeText.setText(PlayerUtils.formatTime(position));
            seekBar.setProgress(progress);
        }
    }

    boolean isSeeking = false;

    /**
     * Created without a Looper argument, so it runs messages on the thread that constructs the
     * dialog, where the views can be touched.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message posted by a thread that was already stopped is ignored.
            if (syncThread != null)
                updateProgress();
        }
    };

    /**
     * Builds one lyric row. Its save icon records the audio id for the query and redisplays only
     * that lyric as saved, which also makes it expanded.
     */
    private View createLyricItemView(final Audio audio, final String lyric,
                                     boolean isSourceReplaced, final String query) {

        View view = inflater.inflate(R.layout.item_lyrics, null);

        final TextView tvLyrics = (TextView) view.findViewById(R.id.textLyrics);
        final ImageView saveIcon = (ImageView) view.findViewById(R.id.imageSave);

        tvLyrics.setText(lyric);
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerDatabase.getInstance().setSavedLyricId(audio.getId(), query);
                Map map = new HashMap();
                map.put(audio, lyric);
                showLyrics(map, true, false);
            }
        });

        if (isSourceReplaced) {
            // Saved or single lyric: shown expanded, without the audio header
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.linearAudio).setVisibility(View.GONE);
            tvLyrics.setPadding(ResourceUtils.dpToPx(2), ResourceUtils.dpToPx(8), 0, 0);
        } else {
            // Optional themed drawable; when present it is laid over the bottom of the collapsed
            // item and hidden while expanded.
            Drawable d = ResourceUtils.getDrawableOrNull(R.attr.dialog_lyrics_item_hidden_background, getActivity());
            final View hiddenFrame;

            if (d != null) {
                FrameLayout fl = new FrameLayout(getActivity());
                fl.setBackgroundDrawable(d);

                hiddenFrame = fl;

                RelativeLayout.LayoutParams lpFrame = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                lpFrame.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((ViewGroup) view).addView(hiddenFrame, lpFrame);
            } else {
                hiddenFrame = null;
            }

            final ImageView arrow = (ImageView) view.findViewById(R.id.imageArrow);
            TextView tvPerformer = (TextView) view.findViewById(R.id.textArtist);
            TextView tvTitle = (TextView) view.findViewById(R.id.textTitle);

            tvPerformer.setText(audio.getArtist());
            tvTitle.setText(" - " + audio.getTitle());

            final View itemView = view;
            // The tag holds the expanded state; false means collapsed.
            view.setTag(false);

            // Measurement
            tvLyrics.post(new Runnable() {
                public void run() {
                    final int height = tvLyrics.getHeight();
                    // Collapsed height is extraHeight plus the overlay drawable's intrinsic height
                    // when there is one; for example 150 px plus 60 px gives 210 px.
                    final int i = (hiddenFrame == null ? extraHeight :
                            hiddenFrame.getBackground().getIntrinsicHeight() + extraHeight);
                    ViewUtils.setLayoutSize(tvLyrics, -1, i);

                    itemView.setVisibility(View.VISIBLE);

                    // Text shorter than the collapsed height needs no toggle, so the arrow is
                    // hidden and the save icon shown at once.
                    if (height < i) {
                        // No need to expand/collapse
                        arrow.setVisibility(View.GONE);
                        saveIcon.setVisibility(View.VISIBLE);

                    } else {
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A true tag means expanded, so the click collapses back to i and
                                // hides the save icon. A false tag expands to the measured height
                                // and shows it.
                                boolean acceptClick = (Boolean) v.getTag();

                                if (acceptClick) {
                                    ViewUtils.animateCollapse(tvLyrics, arrow, i);
                                    saveIcon.setVisibility(View.GONE);
                                } else {
                                    ViewUtils.animateExpand(tvLyrics, arrow, height, i);
                                    saveIcon.setVisibility(View.VISIBLE);
                                }

                                if (hiddenFrame != null) {
                                    hiddenFrame.setVisibility(acceptClick ? View.VISIBLE : View.GONE);
                                }

                                v.setTag(!acceptClick);
                            }
                        });
                    }
                }
            });
        }

        return view;
    }
}
