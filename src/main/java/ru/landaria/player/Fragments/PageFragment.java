/*
 * Shows one track's cover in the playback pager. On view creation it first looks for the track's
 * key in the playback fragment's item cache and reuses a cached cover. Otherwise CoverLoader
 * decodes the art in the background, and CoverLoadedAction shows the bitmap or the default image.
 * When no art exists and a download is allowed, CoverDownloadTask runs, and when it finishes
 * loadImage is repeated and PlayingService is asked to reload its image. Each result shown is
 * reported to the playback fragment with this page's position.
 */
package ru.landaria.player.Fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.trello.rxlifecycle.android.FragmentEvent;

import java.util.concurrent.Callable;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.CoverDownloadTask;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ResourceUtils;

import rx.Subscription;
import rx.Observable;
import rx.functions.Action1;

public class PageFragment extends BaseFragment {
    /**
     * Page index in the pager; passed to every playback fragment callback and used to pick the
     * fallback cover colour.
     */
    private int position;
    private Audio track;
    /**
     * Key from PlayerDatabase.getImageKey, compared with CoverArt.path when searching the item
     * cache and passed to CoverLoader.
     */
    private String trackKey;
    /**
     * Package-private so CoverLoadedAction can write it; read through getImageKey.
     */
    String imageKey;
    private ImageView albumImage;
    /**
     * Set by startLoadingImage and null until a download starts.
     */
    private Subscription loadSubscription;

    public static PageFragment newInstance(Audio track, int pos) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putParcelable("track", track);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built by newInstance; otherwise getArguments
        // returns null and this line throws.
        track = getArguments().getParcelable("track");
        position = getArguments().getInt("pos");
        trackKey = PlayerDatabase.getImageKey(track);
    }

    @Override
    public int getLayoutId() {
        // The layout comes from a theme attribute, so each theme can supply its own page layout.
        return ResourceUtils.resolveAttrResId(R.attr.layout_playback_page, getActivity());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // albumImage is already set here, because initViews runs inside onCreateView before
        // onViewCreated.
        updateCover();

    }

    /**
     * Scans the cache in index order and stops at the first entry whose path equals trackKey;
     * without a match the art is loaded. For example, with cached keys A and B and trackKey B,
     * entry A is skipped, B's refCount rises by one and its bitmap is shown.
     */
    public void updateCover() {
        PlaybackFragment playbackFragment = getMainActivity().playbackFragment;

        SparseArrayCompat screens = playbackFragment.itemCache;
        for (int i = 0; i < screens.size(); i++) {
            CoverArt value = (CoverArt) screens.valueAt(i);

            if (value == null || !trackKey.equals(value.path))
                continue;

            // A cached entry without a bitmap shows the default image and never starts a download.
            if (value.bitmap == null)
                showDefaultImage(false);
            else {
                // Counts this page as one more user of the cached bitmap.
                value.refCount++;
                showBitmap(value);
            }

            return;
        }

        loadImage();
    }

    public int getPosition() {
        return position;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getTrackKey() {
        return trackKey;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        albumImage = (ImageView) view.findViewById(R.id.imageAlbum);
        // The image view does not save or restore its own state; the cover is set again by
        // updateCover each time the view is created.
        albumImage.setSaveEnabled(false);
        updateImageSize();

    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);
        // повторно применяем размер чуть позже
        albumImage.postDelayed(new ImageSizeUpdater(this), 1);
    }

    /**
     * Uses the playback fragment's pageIndex as both width and height in pixels; for example, 480
     * gives a 480 by 480 image. While pageIndex is 0, or the activity or playback fragment is
     * missing, the layout size stays as inflated.
     */
    final void updateImageSize() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity == null || mainActivity.playbackFragment == null)
            return;

        int imageSize = 0;

        if (mainActivity.playbackFragment.pageIndex != 0)
            imageSize = mainActivity.playbackFragment.pageIndex;

        if (imageSize != 0) {
            setImageSize(imageSize);
        }
    }

    private void setImageSize(int value) {
        albumImage.getLayoutParams().height = value;
        albumImage.getLayoutParams().width = value;

        // The layout params are changed in place, so a new layout pass has to be requested for the
        // size to take effect.
        albumImage.requestLayout();
    }

    /**
     * Reports the page through onTrackSelected rather than onTrackInfo, since there is no CoverArt
     * to pass.
     */
    void showDefaultImage(boolean download) {
        MainActivity mainActivity = getMainActivity();
        animateImageIn(mainActivity);
        albumImage.setImageResource(mainActivity.defaultCoverRes);

        mainActivity.playbackFragment.onTrackSelected(position);

        if (download) {
            startLoadingImage();
        }
    }

    /**
     * Gives the second subscriber used by startLoadingImage.
     */
    private static Action1 createReloadAction(final Audio track, final int trackId) {
        return new ReloadImageAction();
    }

    /**
     * Runs CoverDownloadTask in the background. One subscriber reloads this page's image, and the
     * other sends the reload_image action to PlayingService. Only the first subscription is kept,
     * for onDestroyView to end.
     */
    private void startLoadingImage() {
        // cache() lets both subscribers share one run of CoverDownloadTask; without it each
        // subscribe would start its own download.
        Observable observable = BackgroundRunner.runInBackground(new CoverDownloadTask(track)).cache();

        loadSubscription = observable.subscribe(new CoverDownloadedAction(this));

        observable.subscribe(createReloadAction(track, position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cover-load stream needs no call here, because loadImageAsync binds it to
        // DESTROY_VIEW.
        if (loadSubscription != null)
            loadSubscription.unsubscribe();
    }

    /**
     * Also hands the cover to the playback fragment with this page's position.
     */
    void showBitmap(CoverArt cover) {
        MainActivity mainActivity = getMainActivity();
        animateImageIn(mainActivity);
        albumImage.setImageBitmap(cover.bitmap);
        mainActivity.playbackFragment.onTrackInfo(position, cover);
    }

    /**
     * Fades in over 550 ms only for the page currently shown, while the playback panel is open
     * (collapsed, set at slide offset 0) and the queue panel is not expanded. The fade is skipped
     * only when both powerSaving and powerAnimations are set.
     */
    private void animateImageIn(MainActivity mainActivity) {
        if ((!mainActivity.powerSaving || !mainActivity.powerAnimations) &&
                mainActivity.playbackFragment.getCurrentPage() == position &&
                mainActivity.playbackFragment.collapsed &&
                !mainActivity.queuePanel.isExpanded()) {
            AlphaAnimation animation = new AlphaAnimation(0F, 1F);
            animation.setDuration(550);
            animation.start();

            albumImage.startAnimation(animation);
        }
    }

    /**
     * The cover size setting is passed as both target width and height of the loaded art.
     */
    final void loadImage() {
        int imageSize = PlayingService.albumArtSize;
        BaseFragment fragment = this;

        // autoLoad is true, so on a miss CoverLoader asks PlayingService whether a download is
        // allowed.
        loadImageAsync(trackKey, imageSize, true, position, track, fragment)
                .subscribe(new CoverLoadedAction(this));
    }

    /**
     * Runs CoverLoader in the background; through RxLifecycle the stream ends at the given
     * fragment's DESTROY_VIEW event, so no result arrives after its view is destroyed.
     */
    public static Observable loadImageAsync(final String trackKey, final int imageSize, final boolean autoLoad,
                                     final int position, final Audio track, final BaseFragment fragment) {
        return BackgroundRunner.runInBackgroundBound(
                new CoverLoader(track, imageSize, autoLoad, position, trackKey),
                fragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW));
    }

    /**
     * Posted from onViewStateRestored so pageIndex is read again a moment later, when it may already be set.
     */
    static class ImageSizeUpdater implements Runnable {
        final PageFragment fragment;

        ImageSizeUpdater(PageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.updateImageSize();
        }
    }

    /**
     * Sends the action through the application instance, so it does not need this page to still be
     * attached.
     */
    static final class ReloadImageAction implements Action1<String> {
        ReloadImageAction() {}

        @Override
        public void call(String key) {
            reloadImage(key);
        }

        public void reloadImage(String key) {
            Intent intent = new Intent(App.getInstance(), PlayingService.class);
            intent.setAction("ru.landaria.player.action.reload_image");

            App.getInstance().startService(intent);
        }
    }

    /**
     * When the download emits, runs loadImage again so the art is looked up afresh and either
     * shown or defaulted; the emitted URL is not used.
     */
    static class CoverDownloadedAction implements Action1<String> {
        final PageFragment fragment;

        CoverDownloadedAction(PageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void call(String url) {
            onLoaded(url);
        }

        public void onLoaded(String url) {
            fragment.loadImage();
        }
    }

    static class CoverLoadedAction implements Action1<TrackEntry> {
        final PageFragment fragment;

        CoverLoadedAction(PageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void call(TrackEntry entry) {
            onEntry(entry);
        }

        /**
         * imageKey is set in both branches and is null when no art was found. downloadAllowed is a
         * Boolean: null counts as false, so only an explicit true starts a download.
         */
        public void onEntry(TrackEntry entry) {
            fragment.imageKey = entry.imageKey;

            if (entry.cover == null) {
                boolean download = entry.downloadAllowed != null && entry.downloadAllowed;

                fragment.showDefaultImage(download);
            }
            else
                fragment.showBitmap(entry.cover);
        }
    }

    /**
     * Holds the page's values rather than the fragment, so the background call reads no fragment
     * state.
     */
    static final class CoverLoader implements Callable {
        final Audio track;
        final int imageSize;
        final boolean loadAlbum;
        final int position;
        final String trackKey;

        CoverLoader(final Audio track, final int imageSize, final boolean loadAlbum, final int position, final String trackKey) {
            this.track = track;
            this.imageSize = imageSize;
            this.loadAlbum = loadAlbum;
            this.position = position;
            this.trackKey = trackKey;
        }

        @Override
        public Object call() {
            return loadImageData();
        }

        /**
         * Art is decoded at imageSize by imageSize. On a miss, downloadAllowed is null when loadAlbum
         * is false, otherwise whether a download is allowed. On a hit, the cover colour is the bitmap's average
         * when averageColorEnabled is set, else a colour picked by page position. imageKey comes from
         * PlayerDatabase.
         */
        public TrackEntry loadImageData() {
            Bitmap bitmap = AlbumArtLoader.loadAlbumArt(track, imageSize, imageSize, true);

            if (bitmap == null) {
                // Boolean rather than boolean, so not asked (null) stays distinct from not allowed
                // (false).
                Boolean downloadAllowed = loadAlbum ?
                        PlayingService.isCoverDownloadAllowed(track) : null;

                return new TrackEntry(null, null, downloadAllowed);
            } else {
                CoverArt cover = new CoverArt(bitmap, AbsMainActivity.averageColorEnabled ?
                        AbsMainActivity.getAverageBitmapColor(bitmap) : AbsMainActivity.getColorByIndex(position), trackKey);
                // This lookup runs in the same background call as the decode.
                String imageKey = PlayerDatabase.getInstance().getImagePath(trackKey);

                return new TrackEntry(cover, imageKey, null);
            }
        }
    }
}
