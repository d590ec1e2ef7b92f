/*
 * Screen for entering a VK giveaway: it checks whether the logged-in account belongs to the group
 * and has a contest post, shows two reward tiles marked done or not, and switches three action
 * buttons between a join prompt and a joined state. On create it sizes and loads five fixed
 * images, installs a login listener, and either checks status at once or, when offline, waits for
 * a connectivity broadcast first. Tapping an enabled button runs a background join: find or repost
 * the contest post, pin it, then join the group. Both background tasks report to one shared
 * listener that expects a two-element Boolean array of group membership then post.
 */
package ru.landaria.player.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.landaria.player.App;
import ru.landaria.player.Apis.VkApi;
import ru.landaria.player.Datas.vk.VkAccount;
import ru.landaria.player.Fragments.LoginListener;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Services.PlayingService;
import ru.landaria.player.Tasks.BackgroundTask;
import ru.landaria.player.Tasks.SimpleBackgroundTask;
import ru.landaria.player.Tasks.TaskListener;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;

public class ContestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built in initImageLoader with memory and disk caching both off, so each display call reads
     * the file or network again.
     */
    protected DisplayImageOptions imageOptions;

    private ImageLoader imageLoader;

    /**
     * Shared by the check and join tasks; index 0 means group membership and index 1 means the
     * contest post exists.
     */
    private final TaskListener taskListener = new TaskListener() {
        @Override
        public void onResult(Object result) {
            handleResult((Boolean[])result);
        }

        public void handleResult(Boolean[] result) {
            // The flag is written only when both parts are true and is never cleared here; it is
            // saved before the isFinishing check, so it is stored even if the screen has closed.
            if(result != null && result[0] && result[1]) {
                App.getPreferences().edit().putBoolean("joined_to_contest", true).commit();
            }

            // A task can finish after the activity is closing, so views are touched only while it
            // is still alive.
            if (!isFinishing()) {
                progressIndicator.setVisible(false);
                if (result != null) {
                    fillRewardGrid(result[0], result[1]);
                    updateButtons(result[0] && result[1]);
                }
            }
        }

        @Override
        public void onMessage(String message) {
            if (!isFinishing()) {
                progressIndicator.setVisible(false);
                ToastUtils.showShort(message);
            }
        }
    };

    /**
     * Only builds the path inside the app's private files directory; loadImage checks whether the
     * file exists.
     */
    public static File getFileInFilesDir(String filename) {
        return new File(App.getInstance().getFilesDir(), filename);
    }

    /**
     * Any already-initialised loader is destroyed and set up again with this activity; this must
     * run before setupImages, which uses imageLoader.
     */
    void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        if(imageLoader.isInited()) {
            imageLoader.destroy();
        }
        MainActivity.initImageLoader(this, imageLoader);

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_contest;
    }

    /**
     * When logged out this starts login instead, and the listener's onLoggedIn then continues with
     * checkJoinStatus.
     */
    final void loadJoinState() {
        VkAccount userData = VkAccount.getInstance();
        if(userData.isLoggedIn()) {
            checkJoinStatus(userData.userId);
        } else {
            loginHelper.startLogin();
        }
    }

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        adjustPadding(findViewById(R.id.scrollView), topPadding);
        // The loader must exist before setupImages calls loadImage.
        initImageLoader();
        setupImages();

        // Only a successful login leads anywhere; errors and logout are ignored.
        loginHelper.setLoginListener(new LoginListener(){

            @Override
            public void onLoggedIn() {
                VkAccount userData = VkAccount.getInstance();
                if(userData.isLoggedIn()) {
                    checkJoinStatus(userData.userId);
                }
            }

            @Override
            public void onLoginError(String errorMessage) {

            }

            @Override
            public void onLoggedOut() {

            }

            @Override
            public void onLogoutError(String errorMessage) {

            }
        });

        if(PlayingService.isOnline()) {
            loadJoinState();
        } else {
            registerConnectivityReceiver();
            ToastUtils.showLong("Пожалуйста, включите интернет. Без это не получится стать участником розыгрыша");
        }
    }

    /**
     * Non-null exactly while registered; the register and unregister methods keep this so the
     * receiver is never registered or unregistered twice.
     */
    BroadcastReceiver connectivityReceiver;

    private void registerConnectivityReceiver() {
        if(connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                // the first broadcast arrives right after registration and is skipped
                boolean firstEvent = false;

                @Override
                public void onReceive(Context context, Intent intent) {
                    if(!firstEvent) {
                        firstEvent = true;
                    } else {
                        // If the device is still offline, the receiver keeps waiting. It
                        // unregisters itself before loading, so a later broadcast cannot start a
                        // second status check.
                        if (PlayingService.isOnline()) {
                            unregisterConnectivityReceiver();
                            loadJoinState();
                        }
                    }
                }
            };

            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    void unregisterConnectivityReceiver() {
        if(connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the receiver from outliving the activity; this does nothing if it was already
        // removed.
        unregisterConnectivityReceiver();
    }

    /**
     * If the user is not logged in, this only starts login; after login the status is checked, so
     * the user must tap again to join.
     */
    void startJoinTask() {
        final VkAccount userData = VkAccount.getInstance();
        if(userData.isLoggedIn()) {
            progressIndicator.setVisible(true);

            BackgroundTask<Void, Boolean[]> joinTask = new BackgroundTask<Void, Boolean[]>(this) {
                @Override
                protected Boolean[] doWork(Void... params) throws IOException, JSONException  {
                    VkApi vkApi = VkApi.getInstance();

                    int postId = vkApi.findContestPost(userData.userId, false);

                    AppLog.logInfo("contest: hasPost = " + postId);

                    // A result of zero or less means no existing post was found, so the fixed post
                    // is reposted and its new id is used.
                    if(postId <= 0) {
                        String repostId = "wall-65991250_17356";
                        AppLog.logInfo("contest: repostId = " + repostId);
                        // сделаем пост
                        postId = vkApi.repost(repostId);
                        // A repost id of 0 counts as failure and stops the task before pinning.
                        if(postId == 0) {
                            throw new IllegalStateException("Не получилось сделать репост, сделайте это сами в группе Melodia. repostId = " + repostId);
                        }
                    }

                    // Only a status of exactly 1 counts as pinned; anything else aborts before the
                    // group join.
                    int pinStatus = vkApi.pinPost(postId, userData.userId);
                    if(pinStatus != 1) {
                        throw new IllegalStateException("Не получилось прикрепить пост. Попробуйте сделать это сами на странице vk");
                    }

                    AppLog.logInfo("contest: vk pin = " + pinStatus);

                    // The join's outcome is not checked; once pinning succeeds the task reports
                    // both parts done without checking again.
                    vkApi.joinGroup();
                    return new Boolean[]{ true, true };
                }
            };

            joinTask.setListener(taskListener);

            // The thread pool lets this run alongside other AsyncTasks instead of waiting on the
            // serial executor.
            joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            loginHelper.startLogin();
        }
    }

    /**
     * Makes two network calls off the main thread: membership goes to index 0, and a contest post
     * id above zero sets index 1.
     */
    void checkJoinStatus(final long uid) {
        progressIndicator.setVisible(true);
        SimpleBackgroundTask<Void, Boolean[]> checkTask = new SimpleBackgroundTask<Void, Boolean[]>(this) {
            @Override
            protected Boolean[] runInBackground(Void... params) throws IOException, JSONException {
                Boolean[] result = new Boolean[2];
                VkApi vkApi = VkApi.getInstance();
                result[0] = vkApi.isGroupMember();
                result[1] = vkApi.findContestPost(uid, true) > 0;
                return result;
            }
        };

        checkTask.setTaskListener(taskListener);

        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void fillRewardGrid(boolean isJoinedForGroup, boolean isJoinedForRepost) {
        final String imgRepostName = "3.jpg";
        final String imgJoinGroupName = "2.jpg";

        GridLayout grid = (GridLayout)findViewById(R.id.grid);
        int itemPadding = getResources().getDimensionPixelSize(R.dimen.default_right_left_margin);
        // Half the screen minus one and a half paddings, in integer math. For a 1080 px screen and
        // a 32 px padding: 540 - 48 = 492, so two tiles plus their 16 px inner margins take 1016,
        // leaving 32 px on each outer side.
        int itemWidth = getScreenWidth(getWindowManager()) / 2 - itemPadding * 3 / 2;

        // The width less 20 dp, scaled by a fixed ratio and truncated. If dpToPx(20) gives 60,
        // then (492 - 60) * 0.4868421 ≈ 210.
        int imageHeight = (int)((itemWidth - ResourceUtils.dpToPx(20)) * 0.4868421f);

        // Results can arrive more than once (check, then join), so old tiles are cleared to avoid
        // duplicates.
        grid.removeAllViews();

        SpannableString spanItemDescription = new SpannableString("+50% к участию");
        // Both tiles share this span, which colours the first four characters, "+50%".
        spanItemDescription.setSpan(new ForegroundColorSpan(-15139072), 0, 4, 0);

        // The repost tile takes index 1 of the result and the group tile index 0. The half-padding
        // margins on their facing sides add up to one full padding between them.
        addGameItem(itemWidth, imgRepostName, "Сделать репост записи", spanItemDescription,
                isJoinedForRepost, grid, 0, itemPadding / 2, imageHeight);
        addGameItem(itemWidth, imgJoinGroupName, "Подписатья на Melodia Crew", spanItemDescription,
                isJoinedForGroup, grid, itemPadding / 2, 0, imageHeight);
    }

    /**
     * Full display width in pixels, with no insets subtracted.
     */
    public static int getScreenWidth(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize.x;
    }

    /**
     * The name is used both as a file name in the files directory and as the last part of the
     * remote URL. The local file wins when it exists; nothing here writes that file.
     */
    private void loadImage(ImageView target, String imgUrl) {
        File imageFile = getFileInFilesDir(imgUrl);
        AppLog.logInfo("display image url = " + imgUrl + " is in cache = " + imageFile.exists());
        if(imageFile.exists()) {
            imageLoader.displayImage("file://" + imageFile.getAbsolutePath(), target, imageOptions);
        } else {
            imageLoader.displayImage("http://media.example/img/presents/" + imgUrl, target, imageOptions);
        }
    }

    private void addGameItem(int itemWidth, String img, CharSequence title, CharSequence description, boolean isOk,
                             ViewGroup grid, int margin_left, int margin_right, int imageHeight) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams)grid.generateLayoutParams(null);
        layoutParams.width = itemWidth;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = margin_left;
        layoutParams.rightMargin = margin_right;
        // The item is inflated with no parent, so its params are set by hand and passed again to
        // addView.
        View item = LayoutInflater.from(this).inflate(R.layout.item_cpa_game, null);
        item.setLayoutParams(layoutParams);

        // Children are found by tag, so the item layout must carry these exact tags.
        ImageView iconView = (ImageView)item.findViewWithTag("imageGame");
        loadImage(iconView, img);
        ViewGroup.LayoutParams imgParams = iconView.getLayoutParams();
        // The height is changed in place before the item is added, so the first layout pass uses
        // it.
        imgParams.height = imageHeight;

        TextView textViewTitle = (TextView)item.findViewWithTag("textTitle");
        textViewTitle.setText(title);

        TextView textViewDescription = (TextView)item.findViewWithTag("textProgress");
        textViewDescription.setText(description);

        View imOk = item.findViewWithTag("imageOk");
        // INVISIBLE rather than GONE keeps the check mark's space, so done and not-done tiles line
        // up.
        int imOkVisibibility = View.INVISIBLE;
        if(isOk) {
            imOkVisibibility = View.VISIBLE;
        }
        imOk.setVisibility(imOkVisibibility);

        // The selected state follows completion for any state-dependent drawables in the item.
        item.setSelected(isOk);

        grid.addView(item, layoutParams);
    }

    private void setProportionalHeight(float ratio, int width, ImageView target) {
        // The height is width times ratio, truncated; for example 1016 * 0.75 = 762. Params are
        // created with MATCH_PARENT width only when the view has none; otherwise only the height
        // changes.
        int height = (int)(width * ratio);

        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        if(layoutParams == null) {
            target.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            if(layoutParams.height != height) {
                layoutParams.height = height;
            }
        }
    }

    private void setupImages() {
        int padding = getResources().getDimensionPixelOffset(R.dimen.default_right_left_margin);
        // Screen width minus the horizontal padding on both sides, shared by all five images.
        int width = getScreenWidth(getWindowManager()) - padding * 2;

        ImageView image1 = (ImageView)findViewById(R.id.image1);
        ImageView image2 = (ImageView)findViewById(R.id.image2);
        ImageView image3 = (ImageView)findViewById(R.id.image3);
        ImageView image4 = (ImageView)findViewById(R.id.image4);
        ImageView image5 = (ImageView)findViewById(R.id.image5);

        setProportionalHeight(0.66376f, width, image1);
        setProportionalHeight(0.88875f, width, image2);
        setProportionalHeight(0.75f, width, image3);
        setProportionalHeight(0.65875f, width, image4);
        setProportionalHeight(0.66625f, width, image5);

        // "3.jpg" is also the repost tile's image in fillRewardGrid.
        loadImage(image1, "3.jpg");
        loadImage(image2, "4.jpg");
        loadImage(image3, "5.jpg");
        loadImage(image4, "6.jpg");
        loadImage(image5, "7.jpg");
    }

    /**
     * All three buttons get the same treatment. When joined, the click listener is removed and a
     * rounded drawable in a fixed colour is applied. Otherwise clicks go to this activity, and a
     * plain colour background is swapped for a rounded one with the same colour.
     */
    private void updateButtons(boolean isJoined) {
        List<Button> buttons = new ArrayList<Button>();

        buttons.add((Button)findViewById(R.id.buttonComplete1));
        buttons.add((Button)findViewById(R.id.buttonComplete2));
        buttons.add((Button)findViewById(R.id.buttonComplete3));

        for(Button button : buttons) {
            if(isJoined) {
                button.setOnClickListener(null);
                button.setText("ПОЗДРАВЛЯЕМ, ВЫ УЧАСТВУЕТЕ В КОНКУРСЕ");
                GradientDrawable buttonDrawable = new GradientDrawable();
                buttonDrawable.setColor(0xFF366D2D);
                buttonDrawable.setCornerRadius(ResourceUtils.dpToPx(4));
                button.setBackgroundDrawable(buttonDrawable);
            } else {
                button.setOnClickListener(this);
                button.setText("НАЖАТЬ, ЧТОБЫ ВЫПОЛНИТЬ ВСЕ");

                Drawable buttonDrawable = button.getBackground();
                // Only a ColorDrawable is converted. After the first pass the background is a
                // GradientDrawable, so later calls leave it as it is.
                if(buttonDrawable instanceof ColorDrawable) {
                    ColorDrawable sourceDrawable = (ColorDrawable)buttonDrawable;
                    GradientDrawable backgroundDrawable = new GradientDrawable();
                    backgroundDrawable.setColor(sourceDrawable.getColor());
                    backgroundDrawable.setCornerRadius(ResourceUtils.dpToPx(4));
                    button.setBackgroundDrawable(backgroundDrawable);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this handler and start the same join flow.
        startJoinTask();
    }
}
