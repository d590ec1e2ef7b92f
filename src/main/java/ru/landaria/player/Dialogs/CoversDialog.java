/*
 * Lets the user choose album art for one track: search for covers online, pick an image from the
 * gallery, or clear the current cover. A search runs in the background and hands its URL array to
 * showCovers(String[]), which fills the grid with placeholders and starts one CoverLoadTask per
 * URL on the five-thread executor. The shared urls array and the cell view ids use the same index.
 * Tapping a loaded cell reuses an image already on disk for that URL or downloads it. Every path
 * that stores a result calls updateMainActivity() and then dismissAllowingStateLoss().
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.App;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Apis.CoverApi;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Datas.NeoFile;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.NamedThreadFactory;
import ru.landaria.player.Helpers.PlayerDatabase;
import ru.landaria.player.Views.ClickDrawEditText;
import ru.landaria.player.utils.AlbumArtLoader;
import ru.landaria.player.utils.BackgroundRunner;
import ru.landaria.player.utils.ErrorMessages;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.TrackFiles;

public class CoversDialog extends PullableDialog implements View.OnClickListener {

    /**
     * Each request code tells the two startActivityForResult() calls apart when their results come
     * back in onActivityResult().
     */
    private final static int CHOOSE_IMAGE_REQUEST_CODE = 666;
    private final static int REQUEST_SPEECH = 183;
    com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    GridLayout coversGrid;
    Audio track;
    ClickDrawEditText searchEdit;
    /**
     * Holds the current search results, indexed the same way as the grid cells; it is null when
     * there are no results or the search failed.
     */
    volatile String[] urls;
    /**
     * Five fixed threads with an unbounded queue, so the AbortPolicy only rejects tasks submitted
     * after onDestroy() has shut the executor down.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Placeholders get this listener only in setCoverBitmap(), so a cell can be tapped only after
     * its image has loaded.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The view id is the cell index that createPlaceholderView(int) set, so it selects the
            // matching entry of urls.
            String url = urls[view.getId()];

            PlayerDatabase db = PlayerDatabase.getInstance();
            String key = PlayerDatabase.getImageKey(track);
            String cached = db.getImagePathByUrl(url);
            // A URL already downloaded for another track is reused by pointing this track's key at
            // the existing file, with no network access.
            if (cached != null && new File(cached).exists()) {
                db.saveImage(key, cached, url, false);
                updateMainActivity();
                dismissAllowingStateLoss();
            } else {
                String path = buildCoverPath(url, key);
                pullAttacher.setRefreshing(true);
                downloadCover(path, url, key);
            }
        }
    };
    /**
     * Replaced in onViewCreated(View, Bundle) by the stored preference, which defaults to 3.
     */
    private int columnCount = 2;
    private TextView columnsLabel;
    /**
     * The cover loading tasks of the current grid; ensureErrorView() cancels and clears them
     * before a new batch starts.
     */
    private List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels cover loads still running, so none continue after the grid's view is gone.
        ensureErrorView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * The track is stored under "track" and read back in onCreate(Bundle).
     */
    public static CoversDialog newInstance(Audio track, int seekPercent) {
        // The "index" value is stored but nothing in this class reads it back.
        CoversDialog fragment = new CoversDialog();
        Bundle args = new Bundle();
        args.putParcelable("track", track);
        args.putInt("index", seekPercent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_covers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        track = getArguments().getParcelable("track");
        imageLoader = AbsMainActivity.getImageLoader(getActivity());
        imageLoader.handleSlowNetwork(true);
    }

    /**
     * Resolves the real image URL through CoverApi, downloads it to the file named by to, and
     * records the result only if the download succeeds.
     */
    private void downloadCover(final String to, final String url, final String key) {
        // bindUntilEvent(DESTROY_VIEW) ends the stream when the view is destroyed, so neither
        // callback touches views that no longer exist.
        rx.Observable<Void> actionPromise = BackgroundRunner.runInBackgroundBound((new Callable<Void>() {
            public Void call() throws IOException {
                String newUrl = CoverApi.loadImage(url);
                NeoFile actualFile = NeoFile.fromPath(TrackFiles.parentPath(to)).child(
                        TrackFiles.fileNameOf(to));
                AlbumArtLoader.downloadTo(newUrl, actualFile);

                AppLog.logInfo("cover: downloadToFile actualFile = " + actualFile.getPath() + " newUrl = " + newUrl);

                return null;
            }
        }), bindUntilEvent(FragmentEvent.DESTROY_VIEW));
        actionPromise.subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void t) {
                        pullAttacher.setRefreshing(false);
                        // The database entry is written only after the file is on disk, so the
                        // stored path never points to a missing download.
                        PlayerDatabase.getInstance().saveImage(key, to, url, false);
                        updateMainActivity();
                        dismissAllowingStateLoss();
                    }
                },
                new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        pullAttacher.setRefreshing(false);
                        ToastUtils.showShort(ErrorMessages.getErrorMessage(throwable));
                    }
                }
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.buttonFromGallery).setOnClickListener(this);
        // Replaces the field default with the saved column count before the label and the grid use
        // it.
        columnCount = App.getPreferences().getInt("column_count", 3);
        columnsLabel = (TextView) view.findViewById(R.id.textColumns);
        columnsLabel.setOnClickListener(this);
        updateColumnsLabel();
        view.findViewById(R.id.imageTrash).setOnClickListener(this);

        coversGrid = (GridLayout) view.findViewById(R.id.grid);
        coversGrid.setColumnCount(columnCount);
        coversGrid.setUseDefaultMargins(false);

        searchEdit = (ClickDrawEditText) view.findViewById(R.id.editNewPlaylist);
        searchEdit.setDrawableClickListener(new ClickDrawEditText.DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                // Only a tap on the right drawable starts speech input; its result arrives in
                // onActivityResult() under REQUEST_SPEECH.
                if (target.equals(DrawablePosition.RIGHT)) {
                    try {
                        Intent intent = IntentUtils.buildSpeechIntent("Say something...");
                        startActivityForResult(intent, REQUEST_SPEECH);
                    } catch (Exception e) {
                        ToastUtils.showShortRes(R.string.fnct_not_available);
                    }
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Any of these four IME actions starts a search, so every keyboard variant works;
                // other actions return false and the default handling runs.
                if (i == EditorInfo.IME_ACTION_DONE ||
                        i == EditorInfo.IME_ACTION_GO ||
                        i == EditorInfo.IME_ACTION_SEARCH ||
                        i == EditorInfo.IME_ACTION_SEND) {
                    searchCovers();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URLs are saved so that onActivityCreated() can rebuild the grid from them without
        // searching again.
        if (urls != null) {
            outState.putStringArray("urls", urls);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh dialog fills the search text from the track and searches. A restored dialog
        // rebuilds the grid from the saved URLs, or searches again with the restored text if there
        // were none.
        if (savedInstanceState == null) {
            fillSearchFromTrack();
            startRefresh();
        } else {
            final String[] uris = savedInstanceState.getStringArray("urls");
            if (uris != null) {
                // the grid needs its width before the cells can be sized
                coversGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // The flag and the removal together make sure showCovers() runs only once,
                    // even if more layout passes happen before the listener is removed.
                    boolean handled = false;

                    @Override
                    public void onGlobalLayout() {
                        if (!handled) {
                            handled = true;
                            showCovers(uris);
                        }
                        coversGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            } else {
                startRefresh();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For the image picker, any result other than cancel counts, and a missing data URI is
        // reported as a missing image. Speech results are used only with RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == CHOOSE_IMAGE_REQUEST_CODE) {
            if (intent.getData() == null) {
                ToastUtils.showShort(getString(R.string.error_image_doesnt_exist));
            } else {
                onChooseCover(intent);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SPEECH) {
            ArrayList<String> thingsYouSaid = intent
                    .getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
            // The recognizer lists its best match first, so only the first phrase becomes the
            // search text.
            if (thingsYouSaid.size() > 0) {
                String txt = thingsYouSaid.get(0);
                searchEdit.setText(txt);
                searchCovers();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFromGallery: {
                Intent intent = IntentUtils.buildImagePickIntent();
                if (IntentUtils.isIntentResolvable(getActivity(), intent)) {
                    startActivityForResult(intent, CHOOSE_IMAGE_REQUEST_CODE);
                } else {
                    ToastUtils.showShortRes(R.string.fnct_not_available);
                }
                break;
            }
            case R.id.textColumns:
                // Switches between 2 and 3 columns; any other stored value is kept as it is, but
                // is still saved and used for the new layout.
                if (columnCount == 2) {
                    columnCount = 3;
                } else if (columnCount == 3) {
                    columnCount = 2;
                }
                App.getPreferences().edit().putInt("column_count", columnCount).commit();
                float padding = getResources().getDimension(R.dimen.cover_item_padding);
                // Cell size is the grid width divided by the columns, minus padding on both sides;
                // for example, width 600, 3 columns and padding 8 give 600 / 3 - 16 = 184.
                int size = Math.round(coversGrid.getWidth() / (float) columnCount
                        - padding * 2);
                // detach all cells, then re-add them with the new cell size and grid position
                int childCount = coversGrid.getChildCount();
                View[] children = new View[childCount];
                for (int i = 0; i < childCount; i++) {
                    // The child is always taken from index 0 because each removeView() moves the
                    // rest of the children down by one.
                    View view = children[i] = coversGrid.getChildAt(0);
                    coversGrid.removeView(view);
                }
                // The column count changes while the grid is empty, so no existing child has a row
                // or column spec that no longer fits.
                coversGrid.setColumnCount(columnCount);
                for (int i = 0; i < childCount; i++) {
                    View view = children[i];
                    GridLayout.LayoutParams lp = (GridLayout.LayoutParams) view
                            .getLayoutParams();
                    lp.height = size;
                    lp.width = size;
                    lp.topMargin = (int) padding;
                    lp.leftMargin = (int) padding;
                    lp.bottomMargin = (int) padding;
                    lp.rightMargin = (int) padding;
                    // The row and column come from the child's index; with 3 columns, child 4 goes
                    // to row 4 / 3 = 1 and column 4 - 3 = 1.
                    int row = i / columnCount;
                    lp.rowSpec = GridLayout.spec(row);
                    lp.columnSpec = GridLayout.spec(i - row * columnCount);

                    coversGrid.addView(view, lp);
                }
                updateColumnsLabel();
                break;
            case R.id.imageTrash:
                PlayerDatabase db = PlayerDatabase.getInstance();
                String key = PlayerDatabase.getImageKey(track);
                db.deleteImageFile(key);
                // The cover is not removed from the database: the same literal string is saved as
                // both the path and the URL, as a marker.
                db.saveImage(key, "deleted_image_path", "deleted_image_path", false);
                updateMainActivity();
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Handles the result of a search: null shows an unknown error, an empty array shows the
     * not-found message, and otherwise one placeholder per URL is laid out and loading starts.
     */
    private void showCovers(String[] covers) {
        // Clearing the subscription and the refresh spinner here marks the search as finished
        // before the grid is rebuilt.
        subscription = null;
        pullAttacher.setRefreshing(false);
        coversGrid.removeAllViews();
        urls = covers;
        if (covers == null) {
            showError(R.string.error, getString(R.string.error_unknown));
        } else if (covers.length < 1) {
            showErrorRes(R.string.nothing_found, R.string.cover_not_found);
        } else {
            errorStub.setVisibility(View.GONE);

            float padding = getResources().getDimension(R.dimen.cover_item_padding);

            // The same cell size formula as the column switch in onClick(), using the current
            // column count.
            int size = Math
                    .round(coversGrid.getWidth() / (float) columnCount - padding * 2);
            int i = 0;
            for (String cover : covers) {
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(size, size));
                lp.topMargin = (int) padding;
                lp.leftMargin = (int) padding;
                lp.bottomMargin = (int) padding;
                lp.rightMargin = (int) padding;
                ImageView iv = createPlaceholderView(i);
                i++;

                coversGrid.addView(iv, lp);
            }

            // Old tasks are cancelled and the queue is emptied before the new downloads start, so
            // results from an earlier search cannot be mixed with this one.
            ensureErrorView();
            startDownloads(covers);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        rx.Observable<String[]> actionPromise = BackgroundRunner.runInBackgroundBound((new Callable<String[]>() {
            public String[] call() throws IOException {
                // The search text is read on the background thread when the callable runs, not
                // when the refresh starts.
                return CoverApi.searchCovers(searchEdit.getText().toString());
            }
        }), bindUntilEvent(FragmentEvent.DESTROY_VIEW));
        subscription = actionPromise.subscribe(new rx.functions.Action1<String[]>() {
                    @Override
                    public void call(String[] t) {
                        showCovers(t);
                    }
                },
                new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the state is reset as in showCovers(), but urls becomes null,
                        // so onSaveInstanceState() stores nothing and a restore searches again.
                        subscription = null;
                        urls = null;
                        pullAttacher.setRefreshing(false);
                        coversGrid.removeAllViews();
                        showError(R.string.error, ErrorMessages.getErrorMessage(throwable));
                    }
                }
        );
    }

    /**
     * Puts a loaded bitmap into cell index and makes that cell tappable.
     */
    public void setCoverBitmap(int index, Bitmap bitmap) {
        // When the dialog is leaving, the bitmap is recycled at once, because no view will use it.
        if (isDetached() || isRemoving() || getActivity() == null) {
            bitmap.recycle();
            return;
        }
        // The index is checked against the current child count because the grid may have been
        // cleared or rebuilt since the load started.
        if (coversGrid.getChildCount() > index) {
            ImageView iv = (ImageView) coversGrid.getChildAt(index);
            if (iv != null) {
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setImageBitmap(bitmap);
                iv.setBackgroundDrawable(null);
                iv.setOnClickListener(itemClickListener);
            }
        }
    }

    /**
     * The file name comes from the track's image key, not from the URL, so downloading again for
     * the same track uses the same file. ".jpeg" is added only when the "coverswithoutext"
     * preference is set to false; that preference defaults to true.
     */
    public static String buildCoverPath(String url, String key) {
        String bigFileName = TrackFiles.joinPath(AlbumArtLoader.getAlbumArtFolder(true),
                TrackFiles.sanitizeFileName(key));
        if (!App.getPreferences().getBoolean("coverswithoutext", true)) {
            bigFileName += ".jpeg";
        }
        return bigFileName;
    }

    @Override
    protected int getFixedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.lyrics_height);
    }

    @Override
    protected int getFixedWidth() {
        return getResources().getDimensionPixelSize(R.dimen.covers_width);
    }

    /**
     * Despite its name, this method stops cover loading: it cancels every task without
     * interrupting it, drops queued work that has not started, and stops the image loader.
     */
    private void ensureErrorView() {
        for (AsyncTask<?, ?, ?> task : tasks) {
            if (task != null) {
                task.cancel(false);
            }
        }
        tasks.clear();
        executor.getQueue().clear();
        imageLoader.stop();

    }

    /**
     * The view id pos is the index that itemClickListener uses to look up the cell's URL.
     */
    private ImageView createPlaceholderView(int pos) {
        RoundedImageView iv = new RoundedImageView(getActivity());

        int imageLoadingAttr = R.attr.dialog_cover_image_loading;
        iv.setImageResource(ResourceUtils.resolveAttrResId(imageLoadingAttr, getActivity()));
        iv.setId(pos);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int backgroundAttr = R.attr.dialog_cover_image_background;
        iv.setBackgroundResource(ResourceUtils.resolveAttrResId(backgroundAttr, getActivity()));

        return iv;
    }

    private void fillSearchFromTrack() {
        String title = track.getAlbum();
        // The artist becomes the search text when the album is empty or is the literal
        // "<unknown>".
        if (TextUtils.isEmpty(title) || "<unknown>".equals(title)) {
            searchEdit.setText(track.getArtist());
        } else {
            searchEdit.setText(title);
        }
    }

    /**
     * Called from the keyboard action and from speech results, so a search always uses the current
     * text.
     */
    final void searchCovers() {
        unsubscribe();
        startRefresh();
    }

    final void updateMainActivity() {
        // The activity is captured now because every caller closes the dialog with
        // dismissAllowingStateLoss() right after. The cover refresh runs 5 ms later on the
        // activity's handler.
        final MainActivity activity = getMainActivity();
        activity.handler.postDelayed(new Runnable() {
            public void run() {
                activity.updateCover();
            }
        }, 5);
    }

    @SuppressWarnings("deprecation")
    private void onChooseCover(Intent intent) {
        AppLog.logInfo("onChooseCover data = " + intent);
        Cursor cursor = null;
        try {
            Uri selectedImage = intent.getData();
            // On these API levels the picker may return a document URI, so its id is looked up in
            // MediaStore images first.
            if (Build.VERSION.SDK_INT > 19) {
                String[] column = {MediaStore.Images.Media.DATA};

                String sel = MediaStore.Images.Media._ID + "=?";
                try {
                    String wholeID = DocumentsContract.getDocumentId(selectedImage);
                    // Document ids have the form type:id; for example, "image:42" gives "42". An
                    // id without a colon is used whole.
                    String[] parts = wholeID.split(":");
                    String id = parts.length > 1 ? parts[1] : wholeID;
                    cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
                } catch (IllegalStateException | IllegalArgumentException e) {
                }
                // not a media document: read the path from the uri itself
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = getActivity().getContentResolver().query(selectedImage,
                            new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                }
            } else {
                cursor = getActivity().getContentResolver().query(selectedImage,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            }
            // Both paths need a first row with a DATA value that names an existing file; otherwise
            // the missing-image message is shown.
            if (cursor != null && cursor.moveToFirst()) {
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (filePath != null && new File(filePath).exists()) {
                    PlayerDatabase db = PlayerDatabase.getInstance();
                    String key = PlayerDatabase.getImageKey(track);
                    db.saveImage(key, filePath, "none", true);
                    updateMainActivity();
                    dismissAllowingStateLoss();
                } else {
                    ToastUtils.showShort(getString(R.string.error_image_doesnt_exist));
                }
            } else {
                ToastUtils.showShort(getString(R.string.error_image_doesnt_exist));
            }
        } catch (IllegalStateException e) {
            ToastUtils.showShort(e.getMessage());
        } catch (IllegalArgumentException e) {
            ToastUtils.showShort(e.getMessage());
        } finally {
            // The cursor is closed on every path, including after the exception handlers above.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void updateColumnsLabel() {
        // The whole label is underlined, for example "<columns>: 3", using the text of
        // R.string.columns.
        String text = getString(R.string.columns) + ": " + columnCount;
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        columnsLabel.setText(content);
    }

    private void startDownloads(String[] uris) {
        int i = 0;
        for (String uri : uris) {
            // Task i loads URL i into cell i, which matches the ids the placeholders received in
            // showCovers().
            CoverLoadTask task = new CoverLoadTask(this, i, uri);
            tasks.add(task);
            task.executeOnExecutor(executor);
            i++;
        }
    }

}
