/*
 * Binds audio tracks into rows with three text fields and an icon, and dims rows that have neither
 * a local copy nor a path. Whether a local copy exists depends on section, so the same adapter
 * serves VK, Dropbox and other lists, and QueueAdapter changes section in place. Row animation is
 * reset through onShown and turned off through onHidden.
 */
package ru.landaria.player.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AudioDropBox;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Helpers.popup.TrackPopupController;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

public class TrackAdapter extends AudioListAdapter {
    private final boolean showNumbers;
    private final boolean showExtra;
    /**
     * Public and mutable, so bindings made after a change use the new value. It must not be null,
     * because resolveAudioKey switches on it.
     */
    public ListSection section;

    @Override
    protected ViewHolder createViewHolder(int viewType, ViewGroup parent) {
        return createTrackHolder(viewType, parent);
    }

    @Override
    protected void bindViewHolder(int position, ViewHolder holder) {
        bindTrackView(position, (TrackViewHolder2) holder);
    }

    public TrackAdapter(ArrayList tracks, Context context, boolean trackNumbers, boolean useExtra, TrackPopupController controller, ListView pinnedList, ListSection section) {
        super(tracks, context, controller, pinnedList);
        showNumbers = trackNumbers;
        showExtra = useExtra;
        this.section = section;
    }

    protected TrackViewHolder2 createTrackHolder(int viewType, ViewGroup parent) {
        int layoutRes = ResourceUtils.resolveAttrResId(R.attr.list_item_track, context);
        return new TrackViewHolder2(inflateView(layoutRes, parent), showNumbers);
    }

    /**
     * Key of the track's local copy. For VK it is the cached path, and for Dropbox the local url.
     * Every other section gives null. In the Dropbox section, items must be AudioDropBox.
     */
    protected String resolveAudioKey(Audio audio) {
        String audioKey = null;
        // A null section would throw here, since a switch on an enum dereferences it.
        switch (section) {
            case VK:
                audioKey = PlayerDatabase.getInstance().getCachedPath(audio);
                break;
            case DROPBOX:
                AudioDropBox audioDropbox = (AudioDropBox) audio;
                audioKey = PlayerDatabase.getInstance().getDropboxLocalUrl(
                        audioDropbox.getDropboxPath());
                break;
        }
        return audioKey;
    }

    protected void bindTrackView(int position, TrackViewHolder2 holder) {
        float alpha;
        int itemCount = getCount();
        Audio audio = (Audio) items.get(position);
        // Resolved once and shared by all three fields and by the dimming check below.
        String audioKey = resolveAudioKey(audio);
        bindField(bottomFieldPos, audio, true, holder.subtitleView, itemCount, position, audioKey);
        bindField(topFieldPos, audio, true, holder.titleView, itemCount, position, audioKey);
        // With showExtra set, the third field uses slot 4 instead of additionalFieldPos.
        bindField(showExtra ? 4 : additionalFieldPos, audio, true,
                holder.bitrateView, itemCount, position, audioKey);
        // showNumbers also decided whether the holder inflated extraView.
        setItemTransition(holder.extraView, showNumbers);

        // Tracks without a local copy and without a source are dimmed
        if (TextUtils.isEmpty(audioKey)) {
            holder.cachedIndicator.setVisibility(View.INVISIBLE);
            // Example: no key and an empty path give alpha 0.55 and a hidden indicator. No key
            // with a path gives 1.0. Any key shows the indicator at full alpha.
            alpha = TextUtils.isEmpty(audio.getPath()) ? 0.55f : 1.0f;
        } else {
            holder.cachedIndicator.setVisibility(View.VISIBLE);
            alpha = 1.0f;
        }
        holder.subtitleView.setAlpha(alpha);
        holder.titleView.setAlpha(alpha);
        holder.iconView.setAlpha(alpha);
        bindTrackView(holder, position, audio);
        // Animation runs last, after the row's views are set.
        animateView(holder.itemView, position);
    }

    /**
     * Rows animate again when the list comes back on screen, and not while it is hidden.
     */
    public void onShown() {
        resetAnimation();
    }

    public void onHidden() {
        disableAnimation();
    }
}
