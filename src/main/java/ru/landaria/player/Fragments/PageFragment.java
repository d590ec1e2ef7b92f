package ru.landaria.player.Fragments;

import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.trello.rxlifecycle.android.FragmentEvent;

import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.AppSettings.CoverArt;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.CoverDownloadTask;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ResourceUtils;

import rx.Subscription;
import rx.Observable;
import rx.functions.Action1;

/**
 * One page of the playback pager. It shows the cover for one track at one position, reusing a
 * cached CoverArt when there is one and loading it in the background otherwise.
 */
public class PageFragment extends BaseFragment {
    private int position;
    private Audio track;
    private String trackKey;
    String imageKey;
    private ImageView albumImage;
    private Subscription loadSubscription;

    /**
     * Track and position go in the arguments bundle under "track" and "pos", so they survive
     * re-creation; a(Bundle) reads them back.
     */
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
        track = getArguments().getParcelable("track");
        position = getArguments().getInt("pos");
        // updateCover calls trackKey.equals, so this key must be set before the view is created.
        trackKey = PlayerDatabase.getImageKey(track);
    }

    @Override
    public int getLayoutId() {
        return ResourceUtils.resolveAttrResId(R.attr.layout_playback_page, getActivity());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        updateCover();

    }

    /**
     * Searches playbackFragment.itemCache for a CoverArt whose path equals trackKey. A hit without
     * a bitmap shows the default cover and starts no download. A hit with a bitmap raises refCount
     * before showing it. A miss falls through to loadImage.
     */
    public void updateCover() {
        PlaybackFragment playbackFragment = getMainActivity().playbackFragment;

        SparseArrayCompat screens = playbackFragment.itemCache;
        for (int i = 0; i < screens.size(); i++) {
            CoverArt value = (CoverArt) screens.valueAt(i);

            if (value == null || !trackKey.equals(value.path))
                continue;

            if (value.bitmap == null)
                showDefaultImage(false);
            else {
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
        // The image view keeps no saved state across re-creation; the cover is always set again
        // from the cache or the loader.
        albumImage.setSaveEnabled(false);
        updateImageSize();

    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);
        // повторно применяем размер чуть позже
        albumImage.postDelayed(new PageFragment$1(this), 1);
    }

    /**
     * playbackFragment.pageIndex is the square side in pixels. 0 means not known yet, and the
     * current size is kept. Returns early while the activity or the playback fragment is absent.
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

        albumImage.requestLayout();
    }

    /**
     * With readFile true, a cover download also starts; when it emits, loadImage runs again.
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

    private static Action1 createReloadAction(final Audio track, final int trackId) {
        return new PageFragment$2();
    }

    /**
     * Runs CoverDownloadTask in the background. One subscriber reloads this page's image, and the
     * other sends the reload_image action to PlayingService. Only the first subscription is kept,
     * for onDestroyView to end.
     */
    private void startLoadingImage() {
        Observable observable = BackgroundRunner.runInBackground(new CoverDownloadTask(track)).cache();

        loadSubscription = observable.subscribe(new PageFragment$3(this));

        observable.subscribe(createReloadAction(track, position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadSubscription != null)
            loadSubscription.unsubscribe();
    }

    /**
     * Shows the bitmap and hands the cover to the playback fragment for this position.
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

        loadImageAsync(trackKey, imageSize, true, position, track, fragment)
                .subscribe(new PageFragment$4(this));
    }

    /**
     * Results stop arriving once the view is destroyed, so callbacks never reach a page without a
     * view. With autoLoad true, a miss reports whether a download is allowed.
     */
    public static Observable loadImageAsync(final String trackKey, final int imageSize, final boolean autoLoad,
                                     final int position, final Audio track, final BaseFragment fragment) {
        return BackgroundRunner.runInBackgroundBound(
                new PageFragment$5(track, imageSize, autoLoad, position, trackKey),
                fragment.bindUntilEvent(FragmentEvent.DESTROY_VIEW));
    }
}
