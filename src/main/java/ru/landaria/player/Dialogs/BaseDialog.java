/*
 * Base for the app's dialog fragments, shared by the other dialogs. It sizes the window in
 * onResume from fixed dimensions that subclasses can override, clamping them to a share of the
 * screen. On API 21 and up it wraps the subclass content in a padded FrameLayout so the elevation
 * shadow has room. Volume key presses are forwarded to the main activity. Showing always goes
 * through a transaction committed with state loss allowed.
 */
package ru.landaria.player.Dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.trello.rxlifecycle.components.support.RxDialogFragment;

import java.lang.reflect.Field;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Fragments.AudioContainerFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ResourceUtils;

public abstract class BaseDialog extends RxDialogFragment {

    /**
     * Forwards only volume up and down presses to an AbsMainActivity and consumes them. Key-ups
     * and other keys return false and keep the dialog's default handling.
     */
    protected final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            boolean handled = false;
            if (getActivity() instanceof AbsMainActivity) {
                if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    getActivity().onKeyDown(keyCode, event);
                    handled = true;
                }
            }
            return handled;
        }
    };
    protected boolean isLollipop = Build.VERSION.SDK_INT >= 21;
    protected int paddingDp = 8;
    protected AudioContainerFragment audioContainer;

    /**
     * Reuses an AudioContainerFragment already added under the tag, or adds a new one, so repeated
     * calls never add a second instance.
     */
    protected void ensureAudioContainer() {
        audioContainer = (AudioContainerFragment) getFragmentManager().findFragmentByTag("AudioContainerDialog");
        if (audioContainer == null) {
            audioContainer = new AudioContainerFragment();
            getFragmentManager().beginTransaction().
                    add(audioContainer, "AudioContainerDialog").commitAllowingStateLoss();
        }
    }

    /**
     * Gets correct plural string
     *
     * @param stringId string res id
     * @param arg      number to pick correct plural
     * @return format
     */
    public String getPluralString(int stringId, int arg) {
        // The number is passed both to choose the plural form and as the format argument. For
        // example, 3 selects the "few/other" form and fills its %d with 3.
        return getResources().getQuantityString(
                stringId, arg, arg);
    }

    @Override
    public void onResume() {
        super.onResume();
        int fixedWidth = getFixedWidth();
        int fixedHeight = getFixedHeight();
        // Both defaults are MATCH_PARENT (-1), so unless a subclass overrides one, the window
        // keeps its theme size.
        if (fixedWidth <= 0 && fixedHeight <= 0)
            return;
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        final Point size = new Point();
        final WindowManager windowManager = getActivity().getWindowManager();

        windowManager.getDefaultDisplay().getSize(size);
        if (fixedWidth > 0) {
            // With a screen 1080 px wide, a fixedWidth of 600 is used as is. A fixedWidth of 1200
            // becomes 1080 × 0.9 = 972.
            if (fixedWidth >= size.x)
                params.width = (int) (size.x * getWidthRatio());
            else
                params.width = fixedWidth;
            // On Lollipop the padding that onCreateView adds on both sides (2 × 8 dp) is added, so
            // the content keeps its requested size.
            if (isLollipop)
                params.width += ResourceUtils.dpToPx(paddingDp * 2);
        }
        if (fixedHeight > 0) {
            if (fixedHeight >= size.y)
                params.height = (int) (size.y * getHeightRatio());
            else
                params.height = fixedHeight;
            if (isLollipop)
                params.height += ResourceUtils.dpToPx(paddingDp * 2);
        }
        window.setAttributes(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Dialog dialog = getDialog();
        // The dialog can be null when the fragment is embedded rather than shown as a dialog.
        if (dialog != null)
            dialog.setOnKeyListener(keyListener);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Routes every show call through the state-loss-tolerant path.
        showSafely(manager, tag);
    }

    /**
     * Shows this dialog through {@link #showFragmentSafely(FragmentManager, String, DialogFragment)}
     *
     * @param manager from where show
     * @param tag     output tag
     */
    public void showSafely(FragmentManager manager, String tag) {
        showFragmentSafely(manager, tag, this);
    }

    /**
     * Sets a flag of the dialog fragment by reflection and adds it through a new transaction
     *
     * @param manager  from where show
     * @param tag      output tag
     * @param fragment fragment to show
     */
    public static void showFragmentSafely(FragmentManager manager, String tag, DialogFragment fragment) {
        try {
            // Setting mShownByMe mirrors what DialogFragment.show does, so the fragment later
            // removes itself on dismiss. Failure is rethrown as IllegalStateException after
            // logging.
            Field field = DialogFragment.class.getDeclaredField("mShownByMe");
            field.setAccessible(true);
            field.setBoolean(fragment, true);
        } catch (NoSuchFieldException e) {
            AppLog.logError(e);
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            AppLog.logError(e);
            throw new IllegalStateException(e);
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(fragment, tag);
        // Allowing state loss avoids the exception when showing after the activity has saved its
        // state. In that case the dialog may not be restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // On Lollipop a FrameLayout parent is returned even when the content is null. Below that,
        // the content view is returned directly.
        if (isLollipop) {
            FrameLayout parent = new FrameLayout(getActivity());
            view = parent;
            View content = onCreateContentView(inflater, parent, savedInstanceState);
            if (content != null)
                setupDialogWindow(ResourceUtils.dpToPx(paddingDp), content, parent);
        } else
            view = onCreateContentView(inflater, container, savedInstanceState);
        return view;
    }

    protected int getFixedWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    protected int getFixedHeight() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    protected boolean isUnavailable() {
        // Subclasses check this before touching views in async callbacks.
        return isRemoving() || !isAdded();
    }

    protected float getHeightRatio() {
        return 0.8f;
    }

    protected float getWidthRatio() {
        return 0.9f;
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @TargetApi(21)
    protected void setupDialogWindow(int paddingPx, View view, FrameLayout parent) {
        // Content without a background gets the windowBackground of the theme's dialogTheme,
        // because the window itself is made transparent below.
        if (view.getBackground() == null) {
            int theme = ResourceUtils.resolveAttrResId(android.R.attr.dialogTheme, getActivity());
            int[] attrs = new int[]{
                    android.R.attr.windowBackground
            };
            final TypedArray a = getActivity().obtainStyledAttributes(theme, attrs);
            final Drawable background = a.getDrawable(0);
            a.recycle();
            view.setBackgroundDrawable(background);
        }
        if (view.getLayoutParams() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            view.setLayoutParams(lp);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
        // A transparent window lets the padded parent show the content's elevation shadow, with
        // clipToPadding false so the shadow is not cut off.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        view.setElevation(paddingPx);
        parent.addView(view);
        parent.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        parent.setClipToPadding(false);
    }

}
