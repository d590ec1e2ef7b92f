package ru.landaria.player.Views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs are fragments shown in a separate container. Moving to a tab further right
 * slides the pages to the left, and moving back slides them to the right.
 */
public class AnimFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private final ArrayList<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private TabInfo currentTab;
    private int enterLeft, exitLeft, enterRight, exitRight;

    public AnimFragmentTabHost(Context context) {
        super(context);
    }

    public AnimFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        setOnTabChangedListener(this);
    }

    /**
     * "Left" animations slide a page in from or out to the left, "right" ones from or to the right.
     */
    public void setAnimations(int enterLeft, int exitLeft, int enterRight, int exitRight) {
        this.enterLeft = enterLeft;
        this.exitLeft = exitLeft;
        this.enterRight = enterRight;
        this.exitRight = exitRight;
    }

    /**
     * A fragment the manager restored under the tab's tag is reused instead of a new one.
     */
    public void addTab(TabSpec spec, Class type, Bundle args) {
        spec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(context);
            }
        });
        TabInfo info = new TabInfo(spec.getTag(), type, args);
        info.fragment = fragmentManager.findFragmentByTag(info.tag);
        tabs.add(info);
        addTab(spec);
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo next = null;
        for (TabInfo info : tabs) {
            if (info.tag.equals(tabId))
                next = info;
        }
        if (next == null || next == currentTab)
            return;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentTab != null) {
            boolean forward = tabs.indexOf(next) > tabs.indexOf(currentTab);
            transaction.setCustomAnimations(forward ? enterRight : enterLeft, forward ? exitLeft : exitRight);
            if (currentTab.fragment != null)
                transaction.detach(currentTab.fragment);
        }
        if (next.fragment == null) {
            next.fragment = Fragment.instantiate(context, next.type.getName(), next.args);
            transaction.add(containerId, next.fragment, next.tag);
        } else {
            transaction.attach(next.fragment);
        }
        currentTab = next;
        transaction.commit();
    }
}
