/*
 * Builds the playing service's foreground notification from colours and text styles kept in
 * preferences, and posts it again as playback callbacks arrive. loadPreferences fills the public
 * style fields. buildRemoteViews turns those fields and the current track into RemoteViews.
 * createNotification chooses between a compact-only notification and one with an added big view,
 * and startForeground posts the result. onPlaybackStateChanged and onTrackStarted decide when to
 * post, reading and writing service state: currentAlbumBitmap, foregroundRequested, and the static
 * isForeground, isPlaying and playlist.
 */
package ru.landaria.player.Services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import ru.landaria.player.Activities.NotifPrefActivity;
import ru.landaria.player.Datas.AppSettings.Capability;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;

class NotificationBuilder extends NoOpListener {
    /**
     * Owning service, used as the Context for views and intents, as the target of startForeground
     * and as the holder of the shared playback fields.
     */
    final PlayingService service;

    /**
     * When true, createNotification never attaches the big view, even on SDK 16 and later.
     */
    public boolean onlySmallNotif;

    public int backgroundColor;
    public int iconsColor;
    public int artColor;

    public int titleColor;
    public int titleFont;
    public boolean titleBold;
    public boolean titleItalic;
    public int titleSize;
    public int titleLines;

    public int artistColor;
    public int artistFont;
    public boolean artistBold;
    public boolean artistItalic;
    public int artistSize;
    public int artistLines;

    public int additionalColor;
    public int additionalFont;
    public boolean additionalBold;
    public boolean additionalItalic;
    public int additionalSize;
    public int additionalLines;

    public int countColor;
    public int countFont;
    public boolean countBold;
    public boolean countItalic;
    public int countSize;
    public int countLines;

    /**
     * Preferences are loaded here so every style field holds a value before the first callback can
     * build a notification.
     */
    public NotificationBuilder(PlayingService service, SharedPreferences pref) {
        this.service = service;
        loadPreferences(pref);
    }

    /**
     * Reloads every style field from pref; changes take effect only on the next built
     * notification. Defaults depend on Capability.detect(): when cap.supported is true, icon, art
     * and text colours default to darker greys (icons 0xff505050), otherwise to white or light
     * greys (icons 0xffffffff). Size values are offsets added to a base sp size in
     * buildRemoteViews. In the shown code the *Lines values are used only as the pattern argument
     * of buildNotifText.
     */
    public void loadPreferences(SharedPreferences pref) {
        Capability cap = Capability.detect();

        backgroundColor = pref.getInt("wnotif_background", cap.priority);

        iconsColor = pref.getInt("wnotif_icons",
                cap.supported ? 0xff505050 : 0xffffffff);

        onlySmallNotif = pref.getBoolean("onlysmallnotif", false);

        artColor = pref.getInt("wnotif_art_color",
                cap.supported ? 0xff505050 : 0xffffffff);

        // Colour keys are spelled wnotiof_text_colorN while the other text keys use wnotif_; a key
        // renamed here reads only its default. Suffix 0 is the title, 1 the artist, 2 the
        // additional line and 3 the count.
        titleColor = pref.getInt("wnotiof_text_color0",
                cap.supported ? 0xff2c2c2c : 0xffe5e5e5);
        titleFont = pref.getInt("wnotif_text_font0", 0);
        titleBold = pref.getBoolean("wnotif_text_bold0", false);
        titleItalic = pref.getBoolean("wnotif_text_italic0", false);
        titleSize = pref.getInt("wnotif_text_size0", 3);
        titleLines = pref.getInt("wnotif_text_line0", 1);

        artistColor = pref.getInt("wnotiof_text_color1",
                cap.supported ? 0xff505050 : 0xffa5a5a5);
        artistFont = pref.getInt("wnotif_text_font1", 0);
        artistBold = pref.getBoolean("wnotif_text_bold1", false);
        artistItalic = pref.getBoolean("wnotif_text_italic1", false);
        artistSize = pref.getInt("wnotif_text_size1", 3);
        artistLines = pref.getInt("wnotif_text_line1", 2);

        additionalColor = pref.getInt("wnotiof_text_color2",
                cap.supported ? 0xff505050 : 0xffa5a5a5);
        additionalFont = pref.getInt("wnotif_text_font2", 0);
        additionalBold = pref.getBoolean("wnotif_text_bold2", false);
        additionalItalic = pref.getBoolean("wnotif_text_italic2", false);
        additionalSize = pref.getInt("wnotif_text_size2", 3);
        additionalLines = pref.getInt("wnotif_text_line2", 5);

        countColor = pref.getInt("wnotiof_text_color3",
                cap.supported ? 0xff505050 : 0xffa5a5a5);
        countFont = pref.getInt("wnotif_text_font3", 0);
        countBold = pref.getBoolean("wnotif_text_bold3", false);
        countItalic = pref.getBoolean("wnotif_text_italic3", true);
        countSize = pref.getInt("wnotif_text_size3", 3);
        countLines = pref.getInt("wnotif_text_line3", 12);
    }

    @Override
    public void onPlaybackStateChanged(boolean playing,
                                       Audio changedTrack,
                                       boolean prepared,
                                       boolean error) {
        // An error sets the active flag to false. Playing sets it to true after refreshing the
        // notification.
        if (error) {
            service.setPlaybackActive(false);
        } else if (playing) {
            if (changedTrack != null) {
                // foregroundRequested covers the gap between asking for a start and isForeground
                // turning true. A second playing callback in that window refreshes the
                // notification instead of calling startTrack again.
                boolean started = PlayingService.isForeground || service.foregroundRequested;
                if (!started) {
                    PlayingService.startTrack(service, changedTrack);
                    service.foregroundRequested = true;
                } else {
                    // Refreshes with the cover last stored by onTrackStarted and the live playlist
                    // size.
                    startForeground(createNotification(service.currentAlbumBitmap, changedTrack, PlayingService.playlist.size()));
                }
            }
            // Set even when changedTrack is null, so a playing callback without a track only
            // updates the flag.
            service.setPlaybackActive(true);
        } else {
            // Once prepared, only the flag changes. Otherwise a non-null track refreshes the
            // foreground notification.
            if (prepared) {
                service.setPlaybackActive(false);
            } else {
                if (changedTrack != null) {
                    startForeground(createNotification(service.currentAlbumBitmap, changedTrack, PlayingService.playlist.size()));
                }
            }
        }
    }

    @Override
    public void onTrackStarted(Audio changedTrack, int index, boolean playing, int playlistSize, Bitmap currentAlbumBitmap) {
        // The cover is stored before the check, so later onPlaybackStateChanged refreshes reuse it
        // even while the service is not yet in the foreground.
        service.currentAlbumBitmap = currentAlbumBitmap;
        // Only a service already in the foreground gets a new notification here; otherwise this
        // method posts nothing.
        if (PlayingService.isForeground)
            startForeground(createNotification(currentAlbumBitmap, changedTrack, playlistSize));
    }

    /**
     * Fills one text view. A null result from buildNotifText hides the view with GONE so it takes
     * no space; any other result makes the view visible and sets the styled text. The caseM
     * parameter receives the matching *Font field and is passed straight to styleText.
     */
    private void setTextLine(RemoteViews views, Audio t, int playlistSize, int index, int pattern, int idLabel, boolean bold, boolean italic, int caseM) {
        String text = NotifPrefActivity.buildNotifText(pattern, t, playlistSize, index);
        if (text == null) {
            views.setInt(idLabel, "setVisibility", View.GONE);
        } else {
            views.setInt(idLabel, "setVisibility", View.VISIBLE);
            CharSequence charSequence = PlayingService.styleText(bold, italic, caseM, text);
            views.setCharSequence(idLabel, "setText", charSequence);
        }
    }

    /**
     * expanded true builds the notif layout, which buildNotification uses as contentView. False
     * builds notif_jelly, which becomes bigContentView and adds the count and additional lines.
     * setTextViewTextSize exists from SDK 16, hence the runtime checks under the lint suppression;
     * on older systems the layout sizes stay. Example: titleSize 3 gives 17 sp in notif and 18 sp
     * in notif_jelly.
     */
    @SuppressLint("NewApi")
    private RemoteViews buildRemoteViews(boolean expanded, Bitmap albumCover, Audio changedTrack, int playlistSize) {
        // Read once so every text line is formatted against the same playlist position.
        int index = PlayingService.getCurrentIndex();
        RemoteViews remoteViews;
        if (expanded) {
            remoteViews = new RemoteViews(service.getPackageName(), R.layout.notif);
            remoteViews.setInt(R.id.notif, "setBackgroundColor", backgroundColor);
            if (Build.VERSION.SDK_INT >= 16)
                remoteViews.setTextViewTextSize(R.id.notifTitle, TypedValue.COMPLEX_UNIT_SP, 14 + titleSize);
        } else {
            remoteViews = new RemoteViews(service.getPackageName(), R.layout.notif_jelly);
            remoteViews.setInt(R.id.notifJelly, "setBackgroundColor", backgroundColor);
            if (Build.VERSION.SDK_INT >= 16) {
                remoteViews.setTextViewTextSize(R.id.textNotifCount, TypedValue.COMPLEX_UNIT_SP, 11 + countSize);
                remoteViews.setTextViewTextSize(R.id.notifAdditionalText, TypedValue.COMPLEX_UNIT_SP, 11 + additionalSize);
                remoteViews.setTextViewTextSize(R.id.notifTitle, TypedValue.COMPLEX_UNIT_SP, 15 + titleSize);
            }
            remoteViews.setTextColor(R.id.textNotifCount, countColor);
            remoteViews.setTextColor(R.id.notifAdditionalText, additionalColor);

            setTextLine(remoteViews, changedTrack, playlistSize, index, countLines, R.id.textNotifCount, countBold, countItalic, countFont);
            setTextLine(remoteViews, changedTrack, playlistSize, index, additionalLines, R.id.notifAdditionalText, additionalBold, additionalItalic, additionalFont);
        }
        // Title and artist are filled after the branch for both layouts, so the notifTitle and
        // notifArtist ids must exist in both.
        setTextLine(remoteViews, changedTrack, playlistSize, index, titleLines, R.id.notifTitle, titleBold, titleItalic, titleFont);
        setTextLine(remoteViews, changedTrack, playlistSize, index, artistLines, R.id.notifArtist, artistBold, artistItalic, artistFont);
        if (Build.VERSION.SDK_INT >= 16)
            remoteViews.setTextViewTextSize(R.id.notifArtist, TypedValue.COMPLEX_UNIT_SP, 11 + artistSize);
        remoteViews.setTextColor(R.id.notifArtist, artistColor);
        remoteViews.setTextColor(R.id.notifTitle, titleColor);

        // A null or recycled bitmap cannot be shown, so the fallback drawable is used and tinted
        // with artColor. A real cover gets filter colour 0, which is fully transparent, so it is
        // not tinted.
        if (albumCover == null || albumCover.isRecycled()) {
            remoteViews.setImageViewResource(R.id.notifAlbum, R.drawable.fallback_cover_widget);
            remoteViews.setInt(R.id.notifAlbum, "setColorFilter", artColor);
        } else {
            remoteViews.setImageViewBitmap(R.id.notifAlbum, albumCover);
            remoteViews.setInt(R.id.notifAlbum, "setColorFilter", 0);
        }
        remoteViews.setInt(R.id.notifPlay, "setColorFilter", iconsColor);
        remoteViews.setInt(R.id.notifPrevious, "setColorFilter", iconsColor);
        remoteViews.setInt(R.id.notifNext, "setColorFilter", iconsColor);
        remoteViews.setInt(R.id.notifClose, "setColorFilter", iconsColor);
        // The icon follows the static PlayingService.isPlaying at build time, not the playing
        // argument of the callback that triggered the build.
        int idImgPlayPause = PlayingService.isPlaying ? R.drawable.dr_widget_pause
                : R.drawable.dr_widget_play;
        remoteViews.setImageViewResource(R.id.notifPlay, idImgPlayPause);

        // Each button sends an explicit intent with its own action to PlayingService. All four
        // PendingIntents use request code 0 and flags 0; they stay distinct because PendingIntent
        // matching compares the intent action.
        ComponentName serviceName = new ComponentName(service, PlayingService.class);
        Intent playIntent = new Intent("ru.landaria.player.action.play");
        playIntent.setComponent(serviceName);
        if (Build.VERSION.SDK_INT >= 16)
            playIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(
                R.id.notifPlay,
                PendingIntent.getService(service, 0, playIntent, 0));

        Intent nextIntent = new Intent("ru.landaria.player.action.next");
        nextIntent.setComponent(serviceName);
        if (Build.VERSION.SDK_INT >= 16)
            nextIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(
                R.id.notifNext,
                PendingIntent.getService(service, 0, nextIntent, 0));

        Intent prevIntent = new Intent("ru.landaria.player.action.previous");
        prevIntent.setComponent(serviceName);
        if (Build.VERSION.SDK_INT >= 16)
            prevIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(
                R.id.notifPrevious,
                PendingIntent.getService(service, 0, prevIntent, 0));

        Intent closeIntent = new Intent("ru.landaria.player.action.close");
        closeIntent.setComponent(serviceName);
        if (Build.VERSION.SDK_INT >= 16)
            closeIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(
                R.id.notifClose,
                PendingIntent.getService(service, 0, closeIntent, 0));
        return remoteViews;
    }

    /**
     * Builds the compact notification through the legacy Notification fields. Tapping it opens
     * MainActivity, and FLAG_UPDATE_CURRENT reuses one PendingIntent for that intent. The
     * status-bar icon follows PlayingService.isPlaying. Priority is raised to max on SDK 16 and
     * later, and visibility is made public on SDK 21 and later so the content shows on a secure
     * lock screen.
     */
    private Notification buildNotification(Bitmap albumCover, Audio changedTrack, int playlistSize) {
        Intent mainIntent = new Intent(service, MainActivity.class);
        Notification notification = new Notification();
        notification.contentView = buildRemoteViews(true, albumCover, changedTrack, playlistSize);
        notification.flags = 66;
        notification.contentIntent = PendingIntent.getActivity(service, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.icon = PlayingService.isPlaying ?
                R.drawable.status_icon_play : R.drawable.status_icon_pause;
        if (Build.VERSION.SDK_INT >= 16)
            notification.priority = Notification.PRIORITY_MAX;
        if (Build.VERSION.SDK_INT >= 21)
            notification.visibility = Notification.VISIBILITY_PUBLIC;
        return notification;
    }

    /**
     * Adds the notif_jelly view as bigContentView; that field exists from SDK 16, and
     * createNotification calls this method only on 16 and later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification buildExpandedNotification(Bitmap albumCover, Audio changedTrack, int playlistSize) {
        Notification notification = buildNotification(albumCover, changedTrack, playlistSize);
        notification.bigContentView = buildRemoteViews(false, albumCover, changedTrack, playlistSize);
        return notification;
    }

    /**
     * Example: on SDK 15 the result is compact only, whatever onlySmallNotif says; on SDK 23 with
     * onlySmallNotif false it also carries the big view.
     */
    private Notification createNotification(Bitmap albumCover, Audio changedTrack, int playlistSize) {
        return (Build.VERSION.SDK_INT < 16 || onlySmallNotif) ?
                buildNotification(albumCover, changedTrack, playlistSize) :
                buildExpandedNotification(albumCover, changedTrack, playlistSize);
    }

    /**
     * Because the id is fixed, each call replaces the shown notification instead of adding
     * another. An IllegalStateException is logged and swallowed so the calling playback callback
     * still completes.
     */
    private void startForeground(Notification notification) {
        try {
            service.startForeground(795, notification);
        } catch (IllegalStateException e) {
            AppLog.logError(e);
        }
    }

}
