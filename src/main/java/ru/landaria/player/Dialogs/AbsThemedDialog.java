/*
 * Base for themed dialogs. onCreateContentView drops the window title, inflates the subclass
 * layout and, when the theme's dialog_title_colored attribute is set, paints textTitle with the
 * current accent colour. If inflation fails, the error goes to handleThemeError when the host is a
 * ThemedActivity; otherwise it is rethrown as a RuntimeException. attachPullToRefresh builds the
 * progress header used by subclasses.
 */
package ru.landaria.player.Dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.Activities.ThemedActivity;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.utils.ResourceUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public abstract class AbsThemedDialog extends BaseDialog {

    /**
     * Read from the theme during onCreateContentView; false until then.
     */
    protected boolean titleColored;

    /**
     * Casts the host; a host of another type throws ClassCastException.
     */
    public AbsMainActivity getLandariaActivity() {
        return (AbsMainActivity) getActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * The header inflates dialog_header into the ptr_container FrameLayout of view. When
     * createLayout is true and a pullToRefresh layout exists, all its children become pullable.
     * The progress colour is the accent when useAccentColor is set, else the theme's
     * pull_to_refresh_dialog_color.
     */
    public static PullToRefreshAttacher attachPullToRefresh(View view, OnRefreshListener listener, DefaultHeaderTransformer options, boolean useAccentColor, Activity activity, boolean createLayout) {


        PullToRefreshAttacher pullToRefreshAttacher = new PullToRefreshAttacher(activity, new Options.Builder().headerTransformer(options).headerLayout(R.layout.dialog_header).build(), (FrameLayout) view.findViewById(R.id.ptr_container));
        pullToRefreshAttacher.setOnRefreshListener(listener);
        if (createLayout) {
            PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);
            if (pullToRefreshLayout != null) {
                pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher);
                pullToRefreshLayout.allChildrenArePullable();
            }
        }
        if (useAccentColor)
            options.setProgressBarColor(AbsMainActivity.currentColor);
        else
            options.setProgressBarColor(ResourceUtils.getColor2(R.attr.pull_to_refresh_dialog_color, activity));

        return pullToRefreshAttacher;
    }

    /**
     * Uses a fresh transformer, the host activity and layout creation. The accent choice comes
     * from the theme's pull_to_refresh_dialog_colored attribute.
     */
    protected PullToRefreshAttacher attachPullToRefresh(View view, OnRefreshListener listener) {
        return attachPullToRefresh(view, listener, new DefaultHeaderTransformer(), ResourceUtils.getBoolean2(R.attr.pull_to_refresh_dialog_colored, getActivity()), getActivity(), true);
    }

    public abstract int getLayoutId();


    @Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = null;
        // Errors from theme attributes are caught here too. When handleThemeError handles them,
        // view stays null and null is returned.
        try {
            view = inflater.inflate(getLayoutId(), container, false);
            titleColored = ResourceUtils.getBoolean2(R.attr.dialog_title_colored, getActivity());
            if (titleColored) {
                TextView titleView = (TextView) view.findViewById(R.id.textTitle);
                if (titleView != null)
                    titleView.setTextColor(AbsMainActivity.currentColor);
            }


        } catch (Throwable e) {
            final FragmentActivity activity = getActivity();
            if (!(activity instanceof ThemedActivity))
                throw new RuntimeException(e);
            ((ThemedActivity) activity).handleThemeError(e);
        }

        return view;
    }


}
