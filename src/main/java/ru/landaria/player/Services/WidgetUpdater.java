/*
 * Keeps home-screen widgets in step with playback by reacting to service callbacks. Each widget
 * type has a WidgetPrefData that is loaded at construction and reloaded by name in
 * refreshWidgetSettings. updateWidgets redraws whole widgets through each type's factory with the
 * current track and a cover. Play, loop and shuffle changes instead send partial updates that
 * touch only the affected views. While playback runs, a background thread refreshes the progress
 * of placed Widget4x2 and Widget4x1_1 instances about every 850 ms; updateWidgets and
 * setPlayButtons start and stop it.
 */
package ru.landaria.player.Services;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.WidgetPrefData;
import ru.landaria.player.Datas.enums.Loop;
import ru.landaria.player.R;
import ru.landaria.player.Widgets.AbstractProgressWidget;
import ru.landaria.player.Widgets.AbstractWidget;
import ru.landaria.player.Widgets.MiddleBiggerWidget;
import ru.landaria.player.Widgets.MiddleWidget;
import ru.landaria.player.Widgets.SmallBiggerWidget;
import ru.landaria.player.Widgets.SmallPrwWidget;
import ru.landaria.player.Widgets.SmallWidget;
import ru.landaria.player.Widgets.Widget3x1;
import ru.landaria.player.Widgets.Widget3x3;
import ru.landaria.player.Widgets.Widget4x1_1;
import ru.landaria.player.Widgets.Widget4x1_2;
import ru.landaria.player.Widgets.Widget4x2;
import ru.landaria.player.utils.AlbumArtLoader;

/**
 * Pushes playback state to the home-screen widget types: the five current ones and the five under
 * their names from before database version 13, each drawn from its own settings. Every step skips
 * types with no placed instances.
 */
class WidgetUpdater extends NoOpListener {
    /**
     * Used as the Context for component names and layout packages in every update.
     */
    final PlayingService service;

    /**
     * Style settings per widget type, keyed by the type's simple class name; the strings matched
     * in refreshWidgetSettings must equal these names.
     */
    public final WidgetPrefData widget4x1_1Prefs;
    public final WidgetPrefData widget4x1_2Prefs;
    public final WidgetPrefData widget4x2Prefs;
    public final WidgetPrefData widget3x1Prefs;
    public final WidgetPrefData widget3x3Prefs;
    public final WidgetPrefData smallPrefs;
    public final WidgetPrefData smallPrwPrefs;
    public final WidgetPrefData smallBiggerPrefs;
    public final WidgetPrefData middlePrefs;
    public final WidgetPrefData middleBiggerPrefs;
    /**
     * At most one progress thread is tracked. null means none was started or it was stopped, and
     * startProgressThread starts a new one only when this is null or no longer alive.
     */
    private Thread progressThread;

    /**
     * Fetched once. Every step asks it for the placed ids of a type and skips that type when there
     * are none.
     */
    final AppWidgetManager widgetManager;


    public WidgetUpdater(PlayingService service, SharedPreferences pref) {
        this.service = service;
        widget4x1_1Prefs = new WidgetPrefData(pref, Widget4x1_1.class.getSimpleName());
        widget4x1_2Prefs = new WidgetPrefData(pref, Widget4x1_2.class.getSimpleName());
        widget4x2Prefs = new WidgetPrefData(pref, Widget4x2.class.getSimpleName());
        widget3x1Prefs = new WidgetPrefData(pref, Widget3x1.class.getSimpleName());
        widget3x3Prefs = new WidgetPrefData(pref, Widget3x3.class.getSimpleName());
        smallPrefs = new WidgetPrefData(pref, SmallWidget.class.getSimpleName());
        smallPrwPrefs = new WidgetPrefData(pref, SmallPrwWidget.class.getSimpleName());
        smallBiggerPrefs = new WidgetPrefData(pref, SmallBiggerWidget.class.getSimpleName());
        middlePrefs = new WidgetPrefData(pref, MiddleWidget.class.getSimpleName());
        middleBiggerPrefs = new WidgetPrefData(pref, MiddleBiggerWidget.class.getSimpleName());
        widgetManager = AppWidgetManager.getInstance(service);
    }

    /**
     * Reloads only the WidgetPrefData whose type's simple class name equals widget; an unmatched
     * name reloads nothing. Either way every widget is then redrawn at the current index, with a
     * null track so getCurrentAudio resolves it, and with isChangeState true so the cover is
     * reloaded.
     */
    public void refreshWidgetSettings(String widget) {
        switch (widget) {
            case "Widget4x1_1":
                widget4x1_1Prefs.loadPreferences(App.getPreferences());
                break;
            case "Widget4x1_2":
                widget4x1_2Prefs.loadPreferences(App.getPreferences());
                break;
            case "Widget4x2":
                widget4x2Prefs.loadPreferences(App.getPreferences());
                break;
            case "Widget3x1":
                widget3x1Prefs.loadPreferences(App.getPreferences());
                break;
            case "Widget3x3":
                widget3x3Prefs.loadPreferences(App.getPreferences());
                break;
            case "SmallWidget":
                smallPrefs.loadPreferences(App.getPreferences());
                break;
            case "SmallPrwWidget":
                smallPrwPrefs.loadPreferences(App.getPreferences());
                break;
            case "SmallBiggerWidget":
                smallBiggerPrefs.loadPreferences(App.getPreferences());
                break;
            case "MiddleWidget":
                middlePrefs.loadPreferences(App.getPreferences());
                break;
            case "MiddleBiggerWidget":
                middleBiggerPrefs.loadPreferences(App.getPreferences());
                break;
        }
        updateWidgets(null, PlayingService.playlist.size(), PlayingService.getCurrentIndex(), null, true);
    }

    /**
     * Full redraw of every placed widget. A null audio is resolved by getCurrentAudio. With
     * isChangeState true the given bitmap is ignored: the cover is loaded at albumArtSize by
     * albumArtSize and passed through AbstractWidget.scaleBitmap. With false the given bitmap is
     * used as it is, possibly null. One cover serves all types.
     */
    public void updateWidgets(Audio audio, int size, int index, Bitmap currentAlbumBitmap, boolean isChangeState) {
        Audio changedTrack = audio == null ? getCurrentAudio(index, size) : audio;

        Bitmap credentialAlbumBackground = currentAlbumBitmap;
        if (isChangeState) {
            int height = PlayingService.albumArtSize;
            credentialAlbumBackground = AbstractWidget.scaleBitmap(AlbumArtLoader.loadAlbumArt(
                    changedTrack, height, height, false));
        }

        // The first five types are built with their create factories and the other five with
        // createRemoteViews, whose last argument is false here. updateAppWidget replaces each
        // instance's whole view.
        int[] widgetId = widgetManager.getAppWidgetIds(new ComponentName(service, Widget4x2.class));
        if (widgetId.length > 0) {
            RemoteViews remoteViews = Widget4x2.create(service,
                    widget4x2Prefs, changedTrack, size, index, credentialAlbumBackground);
            widgetManager.updateAppWidget(widgetId, remoteViews);
        }

        int[] widget4x1_1 = widgetManager.getAppWidgetIds(new ComponentName(service, Widget4x1_1.class));
        if (widget4x1_1.length > 0) {
            RemoteViews remoteViews = Widget4x1_1.create(service,
                    widget4x1_1Prefs, changedTrack, size, index, credentialAlbumBackground);
            widgetManager.updateAppWidget(widget4x1_1, remoteViews);
        }

        int[] widget4x1_2 = widgetManager.getAppWidgetIds(new ComponentName(service, Widget4x1_2.class));
        if (widget4x1_2.length > 0) {
            RemoteViews remoteViews = Widget4x1_2.create(service,
                    widget4x1_2Prefs, changedTrack, size, index, credentialAlbumBackground);
            widgetManager.updateAppWidget(widget4x1_2, remoteViews);
        }

        int[] widget3x1 = widgetManager.getAppWidgetIds(new ComponentName(service, Widget3x1.class));
        if (widget3x1.length > 0) {
            RemoteViews remoteViews = Widget3x1.create(service,
                    widget3x1Prefs, changedTrack, size, index, credentialAlbumBackground);
            widgetManager.updateAppWidget(widget3x1, remoteViews);
        }

        int[] widget3x3 = widgetManager.getAppWidgetIds(new ComponentName(service, Widget3x3.class));
        if (widget3x3.length > 0) {
            RemoteViews remoteViews = Widget3x3.create(service,
                    widget3x3Prefs, changedTrack, size, index, credentialAlbumBackground);
            widgetManager.updateAppWidget(widget3x3, remoteViews);
        }

        int[] small = widgetManager.getAppWidgetIds(new ComponentName(service, SmallWidget.class));
        if (small.length > 0)
            widgetManager.updateAppWidget(small, SmallWidget.createRemoteViews(service,
                    smallPrefs, changedTrack, size, index, credentialAlbumBackground, false));
        int[] smallPrw = widgetManager.getAppWidgetIds(new ComponentName(service, SmallPrwWidget.class));
        if (smallPrw.length > 0)
            widgetManager.updateAppWidget(smallPrw, SmallPrwWidget.createRemoteViews(service,
                    smallPrwPrefs, changedTrack, size, index, credentialAlbumBackground, false));
        int[] smallBigger = widgetManager.getAppWidgetIds(new ComponentName(service, SmallBiggerWidget.class));
        if (smallBigger.length > 0)
            widgetManager.updateAppWidget(smallBigger, SmallBiggerWidget.createRemoteViews(service,
                    smallBiggerPrefs, changedTrack, size, index, credentialAlbumBackground, false));
        int[] middle = widgetManager.getAppWidgetIds(new ComponentName(service, MiddleWidget.class));
        if (middle.length > 0)
            widgetManager.updateAppWidget(middle, MiddleWidget.createRemoteViews(service,
                    middlePrefs, changedTrack, size, index, credentialAlbumBackground, false));
        int[] middleBigger = widgetManager.getAppWidgetIds(new ComponentName(service, MiddleBiggerWidget.class));
        if (middleBigger.length > 0)
            widgetManager.updateAppWidget(middleBigger, MiddleBiggerWidget.createRemoteViews(service,
                    middleBiggerPrefs, changedTrack, size, index, credentialAlbumBackground, false));

        // Only Widget4x2 and Widget4x1_1 get live progress, so the thread starts only while
        // playing and one of them is placed. When playback is off, the thread is stopped whether
        // or not any are placed.
        if (PlayingService.isPlaying) {
            if (widget4x1_1.length > 0 || widgetId.length > 0)
                startProgressThread();
        } else {
            stopProgressThread();
        }
    }

    /**
     * Re-applies the play buttons from the static isPlaying.
     */
    public void updatePlayState() {
        setPlayButtons(PlayingService.isPlaying);
    }

    /**
     * Switches the play button of every placed type through partial updates built on that type's
     * layout, so text and cover are kept. The first five types are handled inline and the others
     * through applyPlayButton, with the same steps. Afterwards isNewPlay, not isPlaying, decides
     * the progress thread, by the same rule as in updateWidgets.
     */
    public void setPlayButtons(boolean isNewPlay) {
        Context context = service;
        int[] widget4x2 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4x2.class));
        if (widget4x2.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
            AbstractWidget.updatePlayButton(remoteViews, isNewPlay);
            widgetManager.partiallyUpdateAppWidget(widget4x2, remoteViews);
        }

        int[] widget4x1_1 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4x1_1.class));
        if (widget4x1_1.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_1);
            AbstractWidget.updatePlayButton(remoteViews, isNewPlay);
            widgetManager.partiallyUpdateAppWidget(widget4x1_1, remoteViews);
        }

        int[] widget4x1_2 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4x1_2.class));
        if (widget4x1_2.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_2);
            AbstractWidget.updatePlayButton(remoteViews, isNewPlay);
            widgetManager.partiallyUpdateAppWidget(widget4x1_2, remoteViews);
        }

        int[] widget3x1 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget3x1.class));
        if (widget3x1.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_3x1);
            AbstractWidget.updatePlayButton(remoteViews, isNewPlay);
            widgetManager.partiallyUpdateAppWidget(widget3x1, remoteViews);
        }

        int[] widget3x3 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget3x3.class));
        if (widget3x3.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_3x3);
            AbstractWidget.updatePlayButton(remoteViews, isNewPlay);
            widgetManager.partiallyUpdateAppWidget(widget3x3, remoteViews);
        }
        applyPlayButton(SmallWidget.class, R.layout.widget_small, isNewPlay);
        applyPlayButton(SmallPrwWidget.class, R.layout.widget_small_prw, isNewPlay);
        applyPlayButton(SmallBiggerWidget.class, R.layout.widget_small_bigger, isNewPlay);
        applyPlayButton(MiddleWidget.class, R.layout.widget_middle, isNewPlay);
        applyPlayButton(MiddleBiggerWidget.class, R.layout.widget_middle_bigger, isNewPlay);

        if (isNewPlay) {
            if (widget4x1_1.length > 0 || widget4x2.length > 0)
                startProgressThread();
        } else {
            stopProgressThread();
        }
    }

    @Override
    public void onPlaybackStateChanged(boolean playing,
                                       Audio changedTrack,
                                       boolean prepared,
                                       boolean error) {
        // The button state follows playing, not error.
        setPlayButtons(playing);
    }

    /**
     * Status updates are ignored here; widget progress is pushed by the progress thread instead.
     */
    @Override
    public void onPlayerStatus(boolean playing, int duration, int progress, int bitrate, int sampleRate) {
    }

    /**
     * Only a true argument triggers a refresh; false leaves the widgets as they are.
     */
    @Override
    public void onStateToggled(boolean scrobble) {
        if (scrobble)
            updatePlayState();
    }

    @Override
    public void onPlaybackStopped() {
        // Passing false sets every placed type's button to the not-playing state and also stops
        // the progress thread.
        setPlayButtons(false);
    }

    @Override
    public void onTrackStarted(Audio track,
                               int index,
                               boolean playing,
                               int playlistSize,
                               Bitmap albumCover) {
        // The caller already supplies a cover, so isChangeState is false and no art is loaded
        // here.
        updateWidgets(track, playlistSize, index, albumCover, false);
    }

    @Override
    public void notifyTrackStarted(Audio track, int index, int playlistSize, boolean started, boolean isAutoStart, boolean fromNetwork) {
        // Auto-started tracks are skipped. Other tracks are drawn with a freshly loaded cover,
        // since the bitmap is null and isChangeState is true.
        if (isAutoStart)
            return;
        updateWidgets(track, playlistSize, index, null, true);
    }

    @Override
    public void onLoopChanged(Loop loop) {
        // The loop value is not passed on. Each listed type with placed instances gets a partial
        // update from AbstractWidget.updateLoop, and only the types listed here are touched.
        Context context = service;
        applyActiveStyle(Widget4x2.class, R.layout.widget_4x2, context);
        applyActiveStyle(Widget4x1_1.class, R.layout.widget_4x1_1, context);
        applyActiveStyle(Widget4x1_2.class, R.layout.widget_4x1_2, context);
        applyActiveStyle(Widget4x2.class, R.layout.widget_4x2, context);
        applyActiveStyle(Widget3x1.class, R.layout.widget_3x1, context);
        applyActiveStyle(Widget3x3.class, R.layout.widget_3x3, context);
        applyActiveStyle(SmallWidget.class, R.layout.widget_small, context);
        applyActiveStyle(SmallPrwWidget.class, R.layout.widget_small_prw, context);
        applyActiveStyle(SmallBiggerWidget.class, R.layout.widget_small_bigger, context);
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        // Works like onLoopChanged but goes through AbstractWidget.updateShuffle; the shuffle
        // value is not passed on.
        Context context = service;
        applyInactiveStyle(Widget4x2.class, R.layout.widget_4x2, context);
        applyInactiveStyle(Widget4x1_1.class, R.layout.widget_4x1_1, context);
        applyInactiveStyle(Widget4x1_2.class, R.layout.widget_4x1_2, context);
        applyInactiveStyle(Widget4x2.class, R.layout.widget_4x2, context);
        applyInactiveStyle(Widget3x1.class, R.layout.widget_3x1, context);
        applyInactiveStyle(Widget3x3.class, R.layout.widget_3x3, context);
        applyInactiveStyle(SmallWidget.class, R.layout.widget_small, context);
        applyInactiveStyle(SmallPrwWidget.class, R.layout.widget_small_prw, context);
        applyInactiveStyle(SmallBiggerWidget.class, R.layout.widget_small_bigger, context);
    }

    /**
     * A position at or past the end, including an empty playlist (0 >= 0), rebuilds the track from
     * the last_* preferences with "<unknown>" defaults. index must not be negative.
     */
    private Audio getCurrentAudio(int index, int size) {
        Audio changedTrack;
        if (index >= size) {
            SharedPreferences preferences = App.getPreferences();
            changedTrack = new Audio(preferences.getString("last_artist", "<unknown>"),
                    preferences.getString("last_title", "<unknown>"),
                    preferences.getString("last_url", "<unknown>"),
                    preferences.getString("last_album", "<unknown>"));
            changedTrack.setGenre(preferences.getString("last_genre", "<unknown>"));
        } else {
            // Example: with size 3, index 2 reads playlist entry 2, while index 3 falls to the
            // preference branch above.
            changedTrack = (Audio) PlayingService.playlist.get(index);
        }
        return changedTrack;
    }

    private void startProgressThread() {
        // Starting does nothing while a tracked thread is alive, so repeated play callbacks do not
        // stack threads.
        if (progressThread == null || !progressThread.isAlive()) {
            // Refreshes the progress of the progress widgets until none is left or the thread is interrupted
            progressThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = service;
                        // Each pass queries the placed ids again, so a widget added or removed
                        // during playback is picked up on the next pass, about 850 ms later.
                        while (true) {
                            int[] widget4x2 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4x2.class));
                            boolean hasWidget4x2 = widget4x2.length > 0;
                            if (hasWidget4x2) {
                                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
                                AbstractProgressWidget.updateProgress(remoteViews, widget4x2Prefs);
                                widgetManager.partiallyUpdateAppWidget(widget4x2, remoteViews);
                            }

                            int[] widget4x1_1 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4x1_1.class));
                            boolean hasWidget4x1_1 = widget4x1_1.length > 0;
                            if (hasWidget4x1_1) {
                                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_1);
                                AbstractProgressWidget.updateProgress(remoteViews, widget4x1_1Prefs);
                                widgetManager.partiallyUpdateAppWidget(widget4x1_1, remoteViews);
                            }

                            // With neither type placed, the thread clears the tracked field
                            // through stopProgressThread and ends. Interrupting itself has no
                            // effect because it returns right away, and a later start creates a
                            // fresh thread.
                            if (!hasWidget4x2 && !hasWidget4x1_1) {
                                stopProgressThread();
                                return;
                            } else {
                                // An interrupt from stopProgressThread makes this sleep throw
                                // InterruptedException, which is caught below so run returns. An
                                // interrupt that arrives during an update leaves the flag set, so
                                // the next sleep throws at once.
                                Thread.sleep(850);
                            }

                        }
                    } catch (InterruptedException ignored) {

                    }
                }
            });
            progressThread.start();
        }
    }

    /**
     * Requests the thread to stop and forgets it; the thread may still finish its current pass
     * after this returns.
     */
    final void stopProgressThread() {
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
    }

    /**
     * Partial update carrying only the loop views set by AbstractWidget.updateLoop; it is skipped
     * when the type has no placed instances.
     */
    private void applyActiveStyle(Class widget, int layout, Context context) {
        int[] widgetId = widgetManager.getAppWidgetIds(new ComponentName(context, widget));
        if (widgetId.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
            AbstractWidget.updateLoop(remoteViews);
            widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Same pattern for the play button; a partial update leaves any view not set here unchanged.
     */
    private void applyPlayButton(Class widget, int layout, boolean isPlay) {
        int[] widgetId = widgetManager.getAppWidgetIds(new ComponentName(service, widget));
        if (widgetId.length > 0) {
            RemoteViews remoteViews = new RemoteViews(service.getPackageName(), layout);
            AbstractWidget.updatePlayButton(remoteViews, isPlay);
            widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Same pattern, with the views set by AbstractWidget.updateShuffle.
     */
    private void applyInactiveStyle(Class widget, int layout, Context context) {
        int[] widgetId = widgetManager.getAppWidgetIds(new ComponentName(context, widget));
        if (widgetId.length > 0) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
            AbstractWidget.updateShuffle(remoteViews);
            widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
        }
    }

}
