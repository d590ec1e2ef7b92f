/*
 * Shows a step-by-step tutorial overlay on a RelativeLayout root. The mode is read as an ordinal
 * from the "mode" extra. The current step survives recreation through saved instance state.
 * showStep clears the previous step's views, finishes once the step reaches the mode's stepCount,
 * and otherwise calls the builder for that mode. Each builder inflates a bubble and places marker
 * views with margins computed from the action bar height and dp offsets. Next buttons advance,
 * Close buttons finish, and some list steps send local broadcasts so receivers elsewhere can stage
 * fake progress, tracks or an action mode.
 */
package ru.landaria.player.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.App;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.Views.CircleCaseView;

public class ShowCaseActivity extends Activity implements View.OnClickListener {

    /**
     * Index of the step on screen; it runs from 0 up to mode.stepCount, and reaching stepCount
     * finishes the activity.
     */
    private int step;

    private RelativeLayout rootLayout;
    private ShowCaseActivity$ShowCaseMode mode;
    /**
     * Views added to rootLayout for the current step, removed at the start of the next showStep;
     * it is created lazily on the first showStep.
     */
    private List views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that inflated views
        // pick up its attributes.
        BaseActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_case);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // The caller must pass a valid ordinal; a missing extra defaults to -1, which is not a
        // valid array index and throws.
        mode = ShowCaseActivity$ShowCaseMode.values()[getIntent().getIntExtra("mode", -1)];

        if (savedInstanceState == null)
            step = 0;
        else {
            // Restoring the saved step makes a recreated activity, for example after rotation,
            // show the same step instead of restarting.
            step = savedInstanceState.getInt("step");
        }
        showStep(step);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
    }

    /**
     * Resolves one theme attribute to a pixel size, giving 0 if it is unset, and recycles the
     * TypedArray afterwards.
     */
    private int getAttrDimension(int attrId) {
        int[] attrs = new int[]{attrId};
        TypedArray array = obtainStyledAttributes(attrs);
        int dimensionPixelSize = array.getDimensionPixelSize(0, 0);
        array.recycle();
        return dimensionPixelSize;
    }

    private void finishFakeProgress() {
        // The intent is sent through LocalBroadcastManager, so only receivers inside this app see
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_FINISH_FAKE_PROGRESS"));
    }

    private void sendFakeTracks() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_FAKE_TRACKS"));
    }

    private void sendFakeAmode(boolean show) {
        // The "show" extra tells receivers whether to display the fake action mode (true on list
        // step 3) or remove it (false before the drag step).
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_FAKE_AMODE").putExtra("show", show));
    }

    /**
     * Each call removes every view recorded for the previous step before building the new one. For
     * StartUpList, stepCount is 4, so steps 0 to 3 are shown and step 4 finishes the activity.
     */
    @SuppressWarnings("unchecked")
    private void showStep(int step) {
        this.step = step;
        if (views != null) {
            for (View view : (List<View>) views) {
                rootLayout.removeView(view);
            }
            views.clear();
        } else {
            views = new ArrayList();
        }

        // Equality finishes the activity; a step past stepCount means the count and the click
        // handling disagree, and it throws.
        if (step == mode.stepCount)
            finish();
        else if (step > mode.stepCount)
            throw new IllegalStateException();

        else if (mode == ShowCaseActivity$ShowCaseMode.StartUpList)
            showListStep(step, false);

        else if (mode == ShowCaseActivity$ShowCaseMode.ListDrag)
            showListDrag();

        else if (mode == ShowCaseActivity$ShowCaseMode.StartUpListAndDrag)
            showStartUpListAndDrag(step);

        else if (mode == ShowCaseActivity$ShowCaseMode.Playback)
            showPlayback();

        else if (mode == ShowCaseActivity$ShowCaseMode.EqualizerBands)
            showEqualizerBands();

        else if (mode == ShowCaseActivity$ShowCaseMode.EqualizerEff1)
            showEqualizerEff1();

        else if (mode == ShowCaseActivity$ShowCaseMode.EqualizerEff2)
            showEqualizerEff2();

        else
            throw new IllegalArgumentException();
    }

    /**
     * A card centred in the root, 360dp wide on tablets and 300dp on phones. On tablets the button
     * row and divider are removed; on phones Next is made INVISIBLE, which keeps its space, so
     * Close is the only way out.
     */
    private void showEqualizerEff2() {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.case_effsecond, null, false);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        boolean isTablet = ResourceUtils.isTablet();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(isTablet ? 360 : 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        if (isTablet) {
            contentView.findViewById(R.id.linearCaseButtons).setVisibility(View.GONE);
            contentView.setDividerDrawable(null);
        } else {
            contentView.findViewById(R.id.textNext).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.textClose).setOnClickListener(this);
        }
        addCaseView(contentView, lp);
    }

    /**
     * The view is recorded before it is attached so the next showStep can remove it.
     */
    private void addCaseView(View contentView, RelativeLayout.LayoutParams lp) {
        views.add(contentView);
        rootLayout.addView(contentView, lp);
    }

    /**
     * Same placement and button rules as showEqualizerEff2, using the first effects layout.
     */
    private void showEqualizerEff1() {
        LinearLayout contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.case_efffirst, null, false);
        boolean isTablet = ResourceUtils.isTablet();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(isTablet ? 360 : 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        if (isTablet) {
            contentView.findViewById(R.id.linearCaseButtons).setVisibility(View.GONE);
            contentView.setDividerDrawable(null);
        } else {
            contentView.findViewById(R.id.textNext).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.textClose).setOnClickListener(this);
        }
        addCaseView(contentView, lp);
    }

    /**
     * The bands layout is inflated straight into rootLayout and is not recorded in views; this
     * mode has one step, so the next showStep always finishes. On tablet or large screens the
     * presets callout uses the right-hand layout: it is 8dp down on large screens or 4dp
     * otherwise, and 90dp plus the tablet action bar width from the right. On phones it uses the
     * left-hand layout at 7dp and 40dp.
     */
    private void showEqualizerBands() {
        LayoutInflater inflater = LayoutInflater.from(this);
        boolean isTablet = ResourceUtils.isTablet();
        boolean isLarge = ResourceUtils.isLarge();
        inflater.inflate(R.layout.case_equalizer_bands, rootLayout, true);
        View contentView;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int leftMargin = 0;
        if (isTablet || isLarge) {
            // The sliding menu width is added as left padding only when the screen is both large
            // and a tablet.
            leftMargin = (isLarge && isTablet) ? getResources().getDimensionPixelSize(R.dimen.slidingmenu_width) : 0;
            contentView = inflater.inflate(R.layout.case_presets_right, rootLayout, false);
            lp.topMargin = ResourceUtils.dpToPx(isLarge ? 8 : 4);
            lp.rightMargin = ResourceUtils.dpToPx(90) + getResources().getDimensionPixelSize(R.dimen.action_bar_view_tablet_width);
        } else {
            contentView = inflater.inflate(R.layout.case_presets_left, rootLayout, false);
            lp.topMargin = ResourceUtils.dpToPx(7);
            lp.rightMargin = ResourceUtils.dpToPx(40);
        }

        // Pads the equalizer content so it sits below the action bar and above the equalizer tab
        // strip.
        findViewById(R.id.caseEqualizerContent).setPadding(leftMargin, getAttrDimension(android.R.attr.actionBarSize), 0, getResources().getDimensionPixelSize(R.dimen.equalizer_tab_height));
        addCaseView(contentView, lp);

    }

    private void showPlayback() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The flat dialog layout is used only when the current skin is Skin1_flat.
        View view = inflater.inflate(App.get().getSkinStyle() == R.style.Skin1_flat ?
                R.layout.case_playback_dialog_flat : R.layout.case_playback_dialog, null, false);
        RelativeLayout.LayoutParams calcLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.findViewById(R.id.imageClose).setOnClickListener(this);
        addCaseView(view, calcLp);
    }

    /**
     * Builds one step of the start-up list tour. Steps 1 to 3 each create a bubble plus a marker,
     * either a CircleCaseView or a hand image, pinned to the right edge below the action bar.
     * treatNextAsClose keeps Next active on step 3 for the combined mode. Any other step finishes
     * the activity.
     */
    private void showListStep(final int step, boolean treatNextAsClose) {

        int topMargin, circleSize;

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView;
        View circle;
        RelativeLayout.LayoutParams lp, circleLp;
        switch (step) {
            case 0:
                // With attachToRoot true, inflate returns rootLayout itself, so the lookups search
                // the whole root. Only caseMenu and caseProgress are recorded for removal, and the
                // step returns early after wiring its own buttons.
                contentView = inflater.inflate(R.layout.case_list_first_dialog, rootLayout, true);
                boolean isLandscape = ResourceUtils.isTablet() || ResourceUtils.isLarge();
                int mode = isLandscape ? View.GONE : View.VISIBLE;
                View menu = contentView.findViewById(R.id.caseMenu);
                menu.setVisibility(mode);
                View progress = contentView.findViewById(R.id.caseProgress);
                contentView.findViewById(R.id.textNext).setOnClickListener(this);
                contentView.findViewById(R.id.textClose).setOnClickListener(this);
                views.add(menu);
                views.add(progress);
                return;
            case 1:
                // Step 1 tells receivers to end the fake progress. The 220dp bubble sits 10dp
                // below the action bar, and the 100dp circle uses negative margins of 34dp and
                // 26dp to overhang the top-right corner.
                finishFakeProgress();
                contentView = inflater.inflate(R.layout.case_list_second_dialog, rootLayout, false);
                circle = new CircleCaseView(this);
                lp = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(220), ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.topMargin = getAttrDimension(android.R.attr.actionBarSize) + ResourceUtils.dpToPx(10);
                lp.rightMargin = ResourceUtils.dpToPx(6);
                circleSize = ResourceUtils.dpToPx(100);
                circleLp = new RelativeLayout.LayoutParams(circleSize, circleSize);
                circleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                circleLp.topMargin = -ResourceUtils.dpToPx(34);
                circleLp.rightMargin = -ResourceUtils.dpToPx(26);

                break;
            case 2:
                // Step 2 asks receivers for fake tracks. The 270dp bubble sits 50dp below the
                // action bar, and the 80dp circle is another 50dp lower and overhangs the right
                // edge by 11dp.
                sendFakeTracks();
                contentView = inflater.inflate(R.layout.case_list_third_dialog, rootLayout, false);
                circle = new CircleCaseView(this);
                lp = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(270), ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                topMargin = getAttrDimension(android.R.attr.actionBarSize) + ResourceUtils.dpToPx(50);
                lp.topMargin = topMargin;
                lp.rightMargin = ResourceUtils.dpToPx(44);
                circleSize = ResourceUtils.dpToPx(80);
                circleLp = new RelativeLayout.LayoutParams(circleSize, circleSize);
                circleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                circleLp.topMargin = topMargin + ResourceUtils.dpToPx(50);
                circleLp.rightMargin = -ResourceUtils.dpToPx(11);

                break;
            case 3:
                // Step 3 shows the fake action mode and a hand image 76dp below the action bar.
                // The bubble moves 46dp up on tablets or 62dp down on phones; with a 56dp action
                // bar, a phone bubble's top is 56 + 76 + 62 = 194dp.
                sendFakeAmode(true);
                contentView = inflater.inflate(R.layout.case_list_fourth_dialog, rootLayout, false);
                circle = new ImageView(this);
                ((ImageView) circle).setImageResource(R.drawable.tooltip_hand);
                lp = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(280), ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                topMargin = getAttrDimension(android.R.attr.actionBarSize) + ResourceUtils.dpToPx(76);
                boolean isTablet = ResourceUtils.isTablet();
                lp.topMargin = topMargin + (isTablet ? -ResourceUtils.dpToPx(46) : ResourceUtils.dpToPx(62));
                lp.rightMargin = isTablet ? ResourceUtils.dpToPx(120) : ResourceUtils.dpToPx(40);
                circleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                circleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                circleLp.topMargin = topMargin;
                circleLp.rightMargin = ResourceUtils.dpToPx(40);
                break;
            default:
                finish();
                return;
        }
        // Because && binds tighter than ||, Next is wired on steps 1 and 2 always and on step 3
        // only in the combined mode. In standalone StartUpList mode, step 3's Next is hidden and
        // only Close remains.
        if (step == 3 && treatNextAsClose || step != 3) {
            contentView.findViewById(R.id.textNext).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.textNext).setVisibility(View.INVISIBLE);
        }
        contentView.findViewById(R.id.textClose).setOnClickListener(this);

        if (circle != null)
            addCaseView(circle, circleLp);
        // The marker is added first so the bubble, as the later child, draws on top of it.
        addCaseView(contentView, lp);
    }

    /**
     * The 260dp bubble sits 58dp below the action bar and 110dp from the left. The hand sits a
     * further 74dp lower at 18dp from the left. On large tablets both shift right by the sliding
     * menu width. Next is hidden, so Close ends this step.
     */
    private void showListDrag() {
        View contentView;
        View hand;
        contentView = LayoutInflater.from(this).inflate(R.layout.case_playlist_dialog, null, false);
        contentView.findViewById(R.id.textNext).setVisibility(View.INVISIBLE);
        contentView.findViewById(R.id.textClose).setOnClickListener(this);
        int padding;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(260), ViewGroup.LayoutParams.WRAP_CONTENT);
        int topMargin = getAttrDimension(android.R.attr.actionBarSize) + ResourceUtils.dpToPx(58);
        padding = ResourceUtils.isLarge() && ResourceUtils.isTablet() ? (int) getResources().getDimension(R.dimen.slidingmenu_width) : 0;
        lp.topMargin = topMargin;
        lp.leftMargin = ResourceUtils.dpToPx(110) + padding;
        hand = new ImageView(this);
        ((ImageView) hand).setImageResource(R.drawable.tooltip_hand);
        RelativeLayout.LayoutParams lpHand = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topMargin += ResourceUtils.dpToPx(16 + 58);
        lpHand.topMargin = topMargin;
        lpHand.leftMargin = padding + ResourceUtils.dpToPx(18);
        addCaseView(hand, lpHand);
        addCaseView(contentView, lp);
    }

    /**
     * Steps 0 to 3 reuse the list steps with Next kept on step 3. Step 4 removes the fake action
     * mode and then shows the drag hint, and step 5 is handled by showStep's finish before
     * reaching here.
     */
    private void showStartUpListAndDrag(int step) {
        if (step < 4)
            showListStep(step, true);
        else if (step == 4) {
            sendFakeAmode(false);
            showListDrag();
        } else
            throw new IllegalStateException();
    }

    /**
     * Next advances one step and rebuilds the overlay, Close finishes at once, and clicks from any
     * other id are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textNext:
            case R.id.imageNext:
                step++;
                showStep(step);
                break;
            case R.id.textClose:
            case R.id.imageClose:
                finish();
                break;
        }

    }

}
