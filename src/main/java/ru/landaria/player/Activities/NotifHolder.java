package ru.landaria.player.Activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one notification preview page: the compact notification (notif*) and the expanded one
 * (jelly*), built by NotifPrefActivity.createNotifHolder.
 */
class NotifHolder {
    View view;
    View divider;
    View notifView;
    View jellyView;
    TextView notifTitle;
    TextView notifArtist;
    TextView jellyTitle;
    TextView jellyArtist;
    TextView jellyCount;
    TextView jellyAdditional;
    ImageView notifNext;
    ImageView notifPrevious;
    ImageView notifPlay;
    ImageView notifClose;
    ImageView notifAlbum;
    ImageView jellyNext;
    ImageView jellyPrevious;
    ImageView jellyPlay;
    ImageView jellyClose;
    ImageView jellyAlbum;
}
