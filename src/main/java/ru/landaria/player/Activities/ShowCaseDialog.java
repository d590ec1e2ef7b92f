/*
 * Shows a full-screen, half-transparent tutorial overlay inside a dialog fragment, stepping
 * through one or more hint panels picked by a ShowCaseMode. newInstance packs the start step, the
 * mode ordinal and the one-step flag into the arguments, and onViewCreated reads them back and
 * calls showStep. showStep removes the previous step's views from rootLayout and hands off to a
 * mode-specific builder. Each builder records what it adds in stepViews and wires its Next, Close
 * and other controls to onClick, which either advances step or dismisses. Some list steps send
 * local broadcasts so the host screen shows fake content, and each dismissal broadcasts
 * SHOW_CASE_FINISHED.
 */
package ru.landaria.player.Activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.App;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Views.CircleCaseView;
import ru.landaria.player.utils.ColorUtils;
import ru.landaria.player.utils.ResourceUtils;

import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;
import static android.widget.RelativeLayout.CENTER_VERTICAL;

public class ShowCaseDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Chosen in onViewCreated from the stored ordinal; it selects the builder in showStep and the
     * step count that ends the tour.
     */
    private ShowCaseMode mode;
    private RelativeLayout rootLayout;
    /**
     * Views added for the current step, removed at the start of the next showStep call; created
     * lazily on the first call.
     */
    private List<View> stepViews;
    /**
     * Zero-based index of the step on screen; reaching mode.stepCount ends the tour, and
     * onSaveInstanceState copies it back into the arguments so a recreated dialog resumes here.
     */
    private int step;
    /**
     * When true, list steps hide Next, so only the starting step is shown before closing.
     */
    private boolean oneStep;

    public ShowCaseDialog() {
    }

    /**
     * The mode is stored by ordinal, so reordering the enum constants changes which mode saved
     * arguments restore.
     */
    public static ShowCaseDialog newInstance(int startStep, ShowCaseMode mode, boolean isOneStep) {
        ShowCaseDialog dialog = new ShowCaseDialog();

        Bundle args = new Bundle();
        args.putInt("extra_step", startStep);
        args.putInt("mode", mode.ordinal());
        args.putBoolean("one_step", isOneStep);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Widens the window to fill the screen once the dialog is started, so the dimmed overlay
     * covers everything; getDialog is null when the fragment is not shown as a dialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();

            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(wlp);
        }
    }

    /**
     * Outside taps cannot cancel the tour, and the window adds no dim or background of its own, so
     * only rootLayout's half-transparent black shows; requestFeature must run before any content
     * is set, which holds here because the view is attached later.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(STYLE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Next advances and rebuilds: in StartUpList at step 3, ++step gives 4, equal to
        // stepCount, so showStep dismisses. Ask-later records the showcase_lockscreen1 preference
        // and Disable turns the lockscreen preference off before closing.
        switch (v.getId()) {
            case R.id.imageNext:
            case R.id.textNext:
                showStep(++step);
                break;

            case R.id.imageClose:
            case R.id.textClose:
                dismiss();
                break;

            case R.id.textAskLater:
                App.getPreferences().edit().putBoolean("showcase_lockscreen1", true).apply();
                dismiss();
                break;

            case R.id.textDisable:
                App.getPreferences().edit().putBoolean("lockscreen", false).apply();
                dismiss();
                break;
        }
    }

    /**
     * Runs on every dismissal, whether from a button, the final step or an out-of-range list step,
     * so listeners learn the tour ended either way.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.landaria.player.action.SHOW_CASE_FINISHED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_show_case, container, false);

        rootLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        // Alpha 127 of 255 gives roughly half-transparent black behind the hint panels.
        rootLayout.setBackgroundColor(ColorUtils.withAlpha(Color.BLACK, 127));

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle argumets = getArguments();

        // Index into values(); an ordinal outside the enum would throw here.
        mode = ShowCaseMode.values()[argumets.getInt("mode")];
        oneStep = argumets.getBoolean("one_step", false);

        // Because onSaveInstanceState overwrites this argument, a recreated dialog restarts at the
        // step last shown rather than the one passed to newInstance.
        step = argumets.getInt("extra_step");
        showStep(step);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writing into the arguments instead of outState works because a fragment's arguments
        // bundle is restored with it.
        Bundle arguments = getArguments();
        arguments.putInt("extra_step", step);
    }

    /**
     * Reads one theme attribute as a pixel size, falling back to 0 when the theme lacks it; the
     * TypedArray must be recycled after use.
     */
    private int getAttrDimension(int attrId) {
        int[] actionBarSize = new int[]{attrId};
        TypedArray values = getActivity().obtainStyledAttributes(actionBarSize);
        int actionBarSizePx = values.getDimensionPixelSize(0, 0);
        values.recycle();
        return actionBarSizePx;
    }

    /**
     * Sent at list step 1 so the host can display a fake progress state for the hint to point at.
     */
    private void sendFakeProgressBroadcast() {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.landaria.player.action.FAKE_PROGRESS"));
    }

    /**
     * Sent at list step 2 so the host can populate fake tracks for the hint.
     */
    private void sendFakeTracksBroadcast() {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.landaria.player.action.FAKE_TRACKS"));
    }

    /**
     * Sent with true at list step 3 and with false when StartUpListAndDrag moves on to its drag
     * step.
     */
    private void sendFakeAmodeBroadcast(boolean show) {
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.landaria.player.action.FAKE_AMODE").putExtra("show", show));
    }

    /**
     * Old views are cleared before the range check, so the finishing call leaves an empty overlay
     * when it dismisses. Example: StartUpListAndDrag has stepCount 5, so steps 0 to 4 are drawn,
     * step 5 dismisses and step 6 throws.
     */
    private void showStep(int step) {
        this.step = step;

        if (stepViews != null) {
            for (View view : stepViews) {
                rootLayout.removeView(view);
            }

            stepViews.clear();
        } else {
            stepViews = new ArrayList<>();
        }

        if (step == mode.stepCount) {
            dismiss();
            return;
        } else if (step > mode.stepCount) {
            throw new IllegalStateException();
        }

        if (mode == ShowCaseMode.StartUpList) {
            addListStep(step, false);
        } else if (mode == ShowCaseMode.ListDrag) {
            addPlaylistStep();
        } else if (mode == ShowCaseMode.StartUpListAndDrag) {
            showStartUpListAndDragStep(step);
        } else if (mode == ShowCaseMode.Playback) {
            addPlaybackStep();
        } else if (mode == ShowCaseMode.EqualizerBands) {
            addEqualizerBandsStep();
        } else if (mode == ShowCaseMode.EqualizerEff1) {
            addEffectFirstStep();
        } else if (mode == ShowCaseMode.EqualizerEff2) {
            addEffectSecondStep();
        } else if (mode == ShowCaseMode.Lockscreen) {
            addLockscreenStep();
        } else if (mode == ShowCaseMode.Queue) {
            addQueueStep();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Shows the queue hint with Next hidden, leaving only Close.
     */
    private void addQueueStep() {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.case_queue, rootLayout, true);
        stepViews.add(layout);
        setupButtons(layout, false);
    }

    /**
     * Caps a width at the display width minus 20dp: on a 320dp-wide screen a desired 340dp becomes
     * 300dp.
     */
    private int clampWidth(int desiredWidth) {
        return Math.min(desiredWidth, ResourceUtils.getDisplayWidth(getActivity().getWindowManager()) - ResourceUtils.dpToPx(20));
    }

    /**
     * Centred lockscreen prompt offering three choices, each handled in onClick: ask later, close,
     * or disable the lockscreen.
     */
    private void addLockscreenStep() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.case_lockscreen, null, false);

        int optimalWidth = ResourceUtils.dpToPx(340);
        int width = clampWidth(optimalWidth);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(CENTER_VERTICAL);

        layout.findViewById(R.id.textAskLater).setOnClickListener(this);
        layout.findViewById(R.id.textClose).setOnClickListener(this);
        layout.findViewById(R.id.textDisable).setOnClickListener(this);

        addStepView(layout, params);
    }

    /**
     * Centred second effects hint, 360dp wide in landscape and 300dp in portrait before clamping.
     */
    private void addEffectSecondStep() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.case_effsecond, null, false);

        boolean isLand = ResourceUtils.isLandscape();
        int optimalWidth = ResourceUtils.dpToPx(isLand ? 360 : 300);
        int width = clampWidth(optimalWidth);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(CENTER_VERTICAL);

        // In landscape the whole button row and its divider are removed; in portrait Next is
        // hidden and Close is centred.
        if (isLand) {
            layout.findViewById(R.id.linearCaseButtons).setVisibility(View.GONE);
            layout.setDividerDrawable(null);
        } else {
            setupButtons(layout, false);
        }

        addStepView(layout, params);
    }

    /**
     * Recording the view before adding it is what lets the next showStep call remove it.
     */
    private void addStepView(View layout, ViewGroup.LayoutParams params) {
        stepViews.add(layout);
        rootLayout.addView(layout, params);
    }

    /**
     * Centred first effects hint; sizing and landscape button handling match the second effects
     * hint.
     */
    private void addEffectFirstStep() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.case_efffirst, null, false);

        boolean isLand = ResourceUtils.isLandscape();
        int optimalWidth = ResourceUtils.dpToPx(isLand ? 360 : 300);
        int width = clampWidth(optimalWidth);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(CENTER_VERTICAL);

        if (isLand) {
            layout.findViewById(R.id.linearCaseButtons).setVisibility(View.GONE);
            layout.setDividerDrawable(null);
        } else {
            setupButtons(layout, false);
        }

        addStepView(layout, params);
    }

    /**
     * Builds the equalizer hint by inflating its content straight into rootLayout, padding it
     * between the action bar and the equalizer tabs, and pinning a presets hint to the right.
     */
    private void addEqualizerBandsStep() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        boolean isLandscape = ResourceUtils.isLandscape();
        boolean isLarge = ResourceUtils.isLarge();

        inflater.inflate(R.layout.case_equalizer_bands, rootLayout, true);
        RelativeLayout.LayoutParams params;

        int leftPadding = 0;

        View presetsLayout;

        // Landscape or large screens place the presets hint left of the tablet action bar plus
        // 90dp; large landscape also pads the content by the sliding menu width.
        if (isLandscape || isLarge) {
            presetsLayout = inflater.inflate(R.layout.case_presets_right, rootLayout, false);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.topMargin = ResourceUtils.dpToPx(isLarge ? 8 : 4);
            params.rightMargin = ResourceUtils.dpToPx(90) + getResources().getDimensionPixelSize(R.dimen.action_bar_view_tablet_width);
            if (isLarge && isLandscape) {
                leftPadding = getResources().getDimensionPixelSize(R.dimen.slidingmenu_width);
            }
        } else {
            presetsLayout = inflater.inflate(R.layout.case_presets_left, rootLayout, false);

            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_RIGHT);
            params.topMargin = ResourceUtils.dpToPx(7);
            params.rightMargin = ResourceUtils.dpToPx(40);
        }

        // Top padding is the theme's action bar height and bottom padding the equalizer tab
        // height, so the hint sits over the equalizer area.
        rootLayout.findViewById(R.id.caseEqualizerContent).setPadding(leftPadding, getAttrDimension(android.R.attr.actionBarSize), 0,
                getResources().getDimensionPixelSize(R.dimen.equalizer_tab_height));

        setupButtons(rootLayout, false);

        addStepView(presetsLayout, params);
    }

    /**
     * With next true, Next is wired to onClick; with next false, Next is hidden and Close loses
     * its side padding and is centred to fill the row alone. Missing controls are skipped, so
     * layouts lacking either still work.
     */
    private void setupButtons(View view, boolean next) {
        View nextText = view.findViewById(R.id.textNext);

        if (nextText != null) {
            if (next) {
                nextText.setOnClickListener(this);
            } else {
                nextText.setVisibility(View.GONE);
            }
        }

        TextView closeText = (TextView) view.findViewById(R.id.textClose);

        if (closeText != null) {
            closeText.setOnClickListener(this);

            if (!next) {
                closeText.setGravity(Gravity.CENTER);
                closeText.setPadding(0, closeText.getPaddingTop(), 0, closeText.getPaddingBottom());
            }
        }
    }

    /**
     * Full-screen playback hint; on landscape displays shorter than 360dp the cache and context
     * callouts are hidden so the rest fits.
     */
    private void addPlaybackStep() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.case_playback_dialog_flat, null, false);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        boolean isLandscape = ResourceUtils.isLandscape();

        if (isLandscape && ResourceUtils.getDisplayHeight(getActivity().getWindowManager()) < ResourceUtils.dpToPx(360)) {
            layout.findViewById(R.id.caseCache).setVisibility(View.GONE);
            layout.findViewById(R.id.caseContext).setVisibility(View.GONE);
        }

        setupButtons(layout, false);

        addStepView(layout, params);
    }

    /**
     * Builds list steps 0 to 3. Each step after 0 adds a highlight (a circle or a hand image) plus
     * a text panel, both right-aligned below the action bar.
     */
    private void addListStep(int step, boolean startAndDrag) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout;
        RelativeLayout.LayoutParams params;
        View circleCaseView;
        RelativeLayout.LayoutParams circleParams;
        boolean sendNext = true;

        switch (step) {
            case 0: {
                View caseView = inflater.inflate(R.layout.case_list_first_dialog, rootLayout, true);
                boolean isLandscape = ResourceUtils.isLandscape();
                boolean isLarge = ResourceUtils.isLarge();
                boolean hasMenu = !isLandscape && !isLarge;
                // Next appears on step 0 unless only one step was requested.
                boolean hasNext = oneStep ? false : true;

                View menuHandImageView = caseView.findViewById(R.id.caseMenu);
                menuHandImageView.setVisibility(hasMenu ? View.VISIBLE : View.GONE);
                View progressHandImageView = caseView.findViewById(R.id.caseProgress);

                stepViews.add(menuHandImageView);
                stepViews.add(progressHandImageView);

                setupButtons(caseView, hasNext);
                // Step 0 sets its own buttons and views, so it skips the shared tail below.
                return;
            }

            case 1: {
                sendFakeProgressBroadcast();
                layout = inflater.inflate(R.layout.case_list_second_dialog, rootLayout, false);

                params = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(220),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(ALIGN_PARENT_RIGHT);
                // Places the panel 10dp below the action bar.
                params.topMargin = getAttrDimension(android.R.attr.actionBarSize) + ResourceUtils.dpToPx(10);
                params.rightMargin = ResourceUtils.dpToPx(6);

                circleCaseView = new CircleCaseView(getActivity());

                int diameter = ResourceUtils.dpToPx(100);
                circleParams = new RelativeLayout.LayoutParams(diameter, diameter);
                circleParams.addRule(ALIGN_PARENT_RIGHT);
                // Negative top and right margins push the 100dp circle partly off-screen so it
                // rings the top-right corner.
                int marginBig = -ResourceUtils.dpToPx(34);
                circleParams.topMargin = marginBig;
                int marginSmall = -ResourceUtils.dpToPx(26);
                circleParams.rightMargin = marginSmall;
                break;
            }

            case 2: {
                sendFakeTracksBroadcast();
                layout = inflater.inflate(R.layout.case_list_third_dialog, rootLayout, false);

                params = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(270),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(ALIGN_PARENT_RIGHT);
                int actionBarSize = getAttrDimension(android.R.attr.actionBarSize);
                int topMargin = ResourceUtils.dpToPx(60) + actionBarSize;

                ResolvedLicense license = App.getInstance().license;
                // Any license other than Unlocked moves the hint down by the host's banner height
                // when the host is MainActivity.
                if (license != ResolvedLicense.Unlocked && getActivity() instanceof MainActivity)
                    topMargin += ((MainActivity) getActivity()).getBannerHeight();

                params.topMargin = topMargin;
                params.rightMargin = ResourceUtils.dpToPx(44);

                circleCaseView = new CircleCaseView(getActivity());

                int diameter = ResourceUtils.dpToPx(80);
                circleParams = new RelativeLayout.LayoutParams(diameter, diameter);
                circleParams.addRule(ALIGN_PARENT_RIGHT);
                int marginBig = ResourceUtils.dpToPx(50);
                // The circle sits 50dp below the panel's top edge and pokes 11dp past the right
                // edge.
                circleParams.topMargin = topMargin + marginBig;
                int marginSmall = -ResourceUtils.dpToPx(11);
                circleParams.rightMargin = marginSmall;
                break;
            }

            case 3: {
                sendFakeAmodeBroadcast(true);
                layout = inflater.inflate(R.layout.case_list_fourth_dialog, rootLayout, false);

                params = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(280),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(ALIGN_PARENT_RIGHT);
                int actionBarSize = getAttrDimension(android.R.attr.actionBarSize);
                int topMargin = ResourceUtils.dpToPx(94) + actionBarSize;

                ResolvedLicense license = App.getInstance().license;
                if (license != ResolvedLicense.Unlocked && getActivity() instanceof MainActivity)
                    topMargin += ((MainActivity) getActivity()).getBannerHeight();

                boolean isLandscape = ResourceUtils.isLandscape();

                // Landscape lifts the panel 46dp, while portrait lowers it 62dp below the hand
                // image.
                int topTranslate = isLandscape ? -ResourceUtils.dpToPx(46) : ResourceUtils.dpToPx(62);
                params.topMargin = topMargin + topTranslate;
                int marginSmall = isLandscape ? ResourceUtils.dpToPx(120) : ResourceUtils.dpToPx(40);
                params.rightMargin = marginSmall;

                ImageView imageView = new ImageView(getActivity());
                imageView.setImageResource(R.drawable.tooltip_hand);
                circleCaseView = imageView;

                circleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                circleParams.addRule(ALIGN_PARENT_RIGHT);
                circleParams.topMargin = topMargin;
                circleParams.rightMargin = ResourceUtils.dpToPx(40);
                break;
            }

            // Any step outside 0 to 3 ends the tour.
            default:
                dismiss();
                return;
        }


        // Next is dropped in one-step mode and at step 3 of plain StartUpList; in
        // StartUpListAndDrag step 3 keeps Next so step 4, the drag hint, can follow.
        if (oneStep) {
            sendNext = false;
        } else if (step == 3 && !startAndDrag) { // last step
            sendNext = false;
        }

        setupButtons(layout, sendNext);

        // The highlight is added before the panel, so the panel draws above it.
        addStepView(circleCaseView, circleParams);
        addStepView(layout, params);

    }

    /**
     * Playlist drag hint: the panel keeps the layout params it got from inflating against
     * rootLayout, and a 100dp circle rings a control near the top-right corner.
     */
    private void addPlaylistStep() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.case_playlist_dialog, rootLayout, false);

        setupButtons(layout, false);

        addStepView(layout, layout.getLayoutParams());

        CircleCaseView circleCaseView = new CircleCaseView(getActivity());
        int diameter = ResourceUtils.dpToPx(100);
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(diameter, diameter);
        circleParams.addRule(ALIGN_PARENT_RIGHT);
        int marginBig = -ResourceUtils.dpToPx(32);
        circleParams.topMargin = marginBig;
        int marginSmall = ResourceUtils.dpToPx(34);
        circleParams.rightMargin = marginSmall;

        addStepView(circleCaseView, circleParams);
    }

    /**
     * Steps 0 to 3 reuse the list tour with Next kept on the last one; step 4 hides the fake
     * A-mode content and shows the playlist drag hint.
     */
    private void showStartUpListAndDragStep(int step) {
        if (step < 4) {
            addListStep(step, true);
        } else if (step == 4) {
            sendFakeAmodeBroadcast(false);
            addPlaylistStep();
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Each mode carries its step count; showStep dismisses once step reaches it and throws beyond
     * it.
     */
    public enum ShowCaseMode {
        StartUpList(4),
        ListDrag(1),
        StartUpListAndDrag(5),
        Playback(1),
        EqualizerBands(1),
        EqualizerEff1(1),
        EqualizerEff2(1),
        Lockscreen(1),
        Queue(1);
        final int stepCount;

        ShowCaseMode(int count) {
            stepCount = count;
        }
    }
}
