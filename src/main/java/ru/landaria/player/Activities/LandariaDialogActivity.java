/*
 * Shows one dialog, passed in the intent as a parcelled LandariaDialogData, using the content
 * entry that matches the current language. onCreate sizes the card for orientation and screen
 * class, fills the title, HTML description and button text, loads the picture from a local file or
 * through the image loader, and reports the show on a background thread. Both load paths end in
 * imageLoadingListener, which scales the image view's height to the bitmap once the view has a
 * width. A click on either button records the dialog id in preferences, so the id appears in
 * getDismissedIds afterwards.
 */
package ru.landaria.player.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.landaria.player.App;
import ru.landaria.player.Apis.LandariaApi;
import ru.landaria.player.Datas.LandariaDialogContentData;
import ru.landaria.player.Datas.LandariaDialogData;
import ru.landaria.player.Fragments.PrefFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.TrackFiles;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ToastUtils;

/**
 * Full-screen dialog for one LandariaDialogData entry in the current language. Close only finishes;
 * Next opens the link or a settings screen, reports the click, then finishes.
 */
public class LandariaDialogActivity extends Activity implements View.OnClickListener {

    /**
     * Read from the intent in onCreate; its id keys the show, click and dismissal records.
     */
    LandariaDialogData dialogData;
    /**
     * Entry that findContent chose for PrefFragment.getLanguage2(); it supplies every text, the
     * image URL, the link and the language sent with the show and click reports.
     */
    LandariaDialogContentData content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseActivity.onPreCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landaria_dialog);

        dialogData = getIntent().getParcelableExtra("icon");
        content = dialogData.findContent(PrefFragment.getLanguage2());

        View caseProgress = findViewById(R.id.caseProgress);
        // Landscape is checked first, so a tablet in landscape gets 380dp rather than 400dp; only
        // portrait phones fall through to the full-width layout.
        if (ResourceUtils.isLandscape()) {
            caseProgress.getLayoutParams().width = ResourceUtils.dpToPx(380);
        } else if (ResourceUtils.isTablet()) {
            caseProgress.getLayoutParams().width = ResourceUtils.dpToPx(400);
        } else {
            // The cast requires the card's layout params to be margin params; the 30dp side
            // margins keep a full-width card off the screen edges.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) caseProgress.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.setMargins(ResourceUtils.dpToPx(30), 0, ResourceUtils.dpToPx(30), 0);
        }
        // The params were changed in place, so a layout pass is requested for them to take effect.
        caseProgress.requestLayout();

        TextView textTitle = ((TextView) findViewById(R.id.textTitle));
        ImageView imageView = ((ImageView) findViewById(R.id.imageView));
        TextView textDescription = ((TextView) findViewById(R.id.textDescription));
        TextView textNext = ((TextView) findViewById(R.id.textNext));
        findViewById(R.id.textClose).setOnClickListener(this);
        textNext.setOnClickListener(this);
        textNext.setTag(content.link);

        textTitle.setText(content.title);
        textDescription.setText(Html.fromHtml(content.description));
        textNext.setText(content.buttonText);

        // A file in the app's files directory, named from the image URL, counts as a cached copy
        // and is used instead of a download.
        String filename = TrackFiles.fileNameOf(content.imageUrl);
        File maybeExist = new File(getFilesDir(), filename);
        if (maybeExist.exists()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(maybeExist.getAbsolutePath());
            // If the file exists but cannot be decoded, the view is left as it is and no download
            // is tried.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // Called directly with a null URI so the cached image gets the same height scaling
                // as a downloaded one; this early in onCreate the view usually has no width yet.
                imageLoadingListener.onLoadingComplete(null, imageView, bitmap);
            }
        } else {
            MainActivity.getImageLoader((Context) this).displayImage(content.imageUrl, imageView, imageLoadingListener);
        }

        // The show report runs off the main thread; an IOException is only printed, so the dialog
        // stays up whatever the report's outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LandariaApi.reportShow(dialogData.dialogId, content.lang);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created as an instance field, so it exists before onCreate uses it; only onLoadingComplete
     * does any work.
     */
    private final com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A width of 0 means the view has not been laid out yet, so scaling waits for the next
            // global layout instead of computing a height of 0.
            if (view.getWidth() == 0) {
                AppLog.logInfo("viewWidth is 0 !!!!11");
                view.getViewTreeObserver().addOnGlobalLayoutListener(createLayoutListener(loadedImage, view));
            } else {
                adjustViewHeight(loadedImage, view);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    // Sets the view height so the bitmap keeps its aspect ratio at the view's width
    final void adjustViewHeight(Bitmap loadedImage, View view) {
        final int widthOfImage = view.getWidth();
        // Height follows the bitmap's aspect ratio in integer math, multiplying first: a 600x300
        // bitmap in a 1080px-wide view gives 300 * 1080 / 600 = 540px.
        final int heightOfImage = loadedImage.getHeight() * widthOfImage / loadedImage.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = heightOfImage;
        view.requestLayout();
        AppLog.logInfo("widthOfImage = " + widthOfImage + " heightOfImage = " + heightOfImage + " width of bitmap = " + loadedImage.getWidth());
    }

    final ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final Bitmap loadedImage, final View view) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AppLog.logInfo("onGlobalLayout called!!!11");
                // The listener removes itself before resizing, because adjustViewHeight requests
                // another layout that would otherwise call it again on every pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adjustViewHeight(loadedImage, view);
            }
        };
    }

    /** Ids of the dialogs the user has closed; they are not shown again. */
    public static Set<Integer> getDismissedIds() {
        // Returns an empty set when nothing is stored; each stored string is parsed back to an
        // Integer, and a non-numeric entry would throw NumberFormatException.
        Set<Integer> ids = new HashSet<>();
        for (String id : App.getPreferences().getStringSet("show_dialog_ids_0", Collections.<String>emptySet()))
            ids.add(Integer.valueOf(id));
        return ids;
    }

    private void addDismissedId(int id) {
        // Copies the stored set before adding to it, since the set returned by getStringSet must
        // not be modified; adding an id that is already there leaves the set unchanged.
        Set<String> ids = new HashSet<>(App.getPreferences().getStringSet("show_dialog_ids_0", Collections.<String>emptySet()));
        ids.add(String.valueOf(id));
        App.getPreferences().edit().putStringSet("show_dialog_ids_0", ids).apply();
    }

    @Override
    public void onClick(View v) {
        // Recorded before the switch, so either button dismisses the dialog for good, even when
        // the Next action then fails.
        addDismissedId(dialogData.dialogId);
        switch (v.getId()) {
            case R.id.textClose:
                finish();
                break;
            case R.id.textNext:
                // With no link, button_events picks which settings screen to open, passing a
                // boolean extra; any other value only shows an error toast.
                if (TextUtils.isEmpty(content.link)) {
                    if ("open_themes".equals(dialogData.buttonEvents)) {
                        startActivity(new Intent(this, PrefActivity.class).
                                putExtra("ru.landaria.player.open_themes", true));
                    } else if ("open_plugins".equals(dialogData.buttonEvents)) {
                        startActivity(new Intent(this, PrefActivity.class).
                                putExtra("ru.landaria.player.open_plugins", true));
                    } else {
                        ToastUtils.showShort(getString(R.string.error) + getString(R.string.error_unknown));
                    }
                } else {
                    try {
                        // If no app can handle the view intent, an error toast is shown and the
                        // click is still reported.
                        startActivity(IntentUtils.buildViewIntent(content.link));
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.showShort(getString(R.string.error) + getString(R.string.fnct_not_available));
                    }
                }
                // Runs on every Next press, whichever branch ran above; as with the show report,
                // failures are only printed and the activity finishes without waiting.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LandariaApi.reportClick(dialogData.dialogId, content.lang);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                finish();
                break;
        }
    }
}
