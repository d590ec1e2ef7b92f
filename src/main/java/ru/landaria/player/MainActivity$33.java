package ru.landaria.player;

import android.view.View;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ResourceUtils;

class MainActivity$33 implements com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener {

    private Boolean lastExpanded;

    MainActivity$33(MainActivity activity) {
        this.activity = activity;
    }

    public void updateSlidingState(boolean expanded) {
        if (lastExpanded == null || lastExpanded != expanded) {
            lastExpanded = expanded;
            activity.queuePanel.setSlidingEnabled(expanded);
            if (!expanded && (activity.queuePanel.isExpanded() || activity.queuePanel.isHidden())) {
                activity.queuePanel.collapse();
            }
            if (activity.statusBarLightOpen != activity.statusBarLightClosed) {
                ResourceUtils.setLightStatusBar(expanded ? activity.statusBarLightOpen :
                        activity.statusBarLightClosed, activity);
            }
        }
    }

    final MainActivity activity;

    @Override
    public void onPanelSlide(View view, float f) {
        boolean panelStartingToOpen = activity.lastSlideOffset < f;
        activity.lastSlideOffset = f;

        if (panelStartingToOpen && !activity.getPanel().isOpen() && f > 0.8f) {
            if (activity.pendingPage == null || activity.pendingPage.isDone())
                activity.showDefaultPage();
            else {
                activity.showPlayerPage();
                activity.mSlidingMenu.setSlidingEnabled(true);
            }
        } else if (!panelStartingToOpen && activity.getPanel().isOpen() && f < 0.3f) {
            activity.hideQueue();
        }
        activity.updateSlideOffset(f);

        if (activity.playerFragment != null) {
            activity.playerFragment.setSlideOffset(f);
        }
        updateSlidingState(f == 0);
    }

    @Override
    public void onPanelExpanded(View view) {
        if (activity.pendingPage == null || activity.pendingPage.isDone()) {
            activity.showDefaultPage();
        } else {
            activity.showPlayerPage();
            activity.mSlidingMenu.setSlidingEnabled(true);
        }
        updateSlidingState(false);
    }

    @Override
    public void onPanelCollapsed(View view) {
        activity.hideQueue();
        activity.updateActionBar();
        updateSlidingState(true);
    }

    @Override
    public void onPanelAnchored(View view) {
    }

    @Override
    public void onPanelMeasured() {
        if (activity.playerFragment != null) {
            AppLog.logInfo("panel PLAYBACK onPaneMeasured! playbackExpanded = " + activity.playBackPanel.isExpanded() + " queueExpanded = " + activity.queuePanel.isExpanded());
            if (activity.playBackPanel.isExpanded()) {
                activity.hideQueue();
                activity.playerFragment.setSlideOffset(0);
                activity.updateSlideOffset(0);
            }
            else {
                if (ResourceUtils.isTablet()) {
                    if (activity.mSlidingMenu.isOpen())
                        activity.mSlidingMenu.setOpen(false);
                    activity.mSlidingMenu.setTouchModeAbove(2);
                    activity.mSlidingMenu.setSlidingEnabled(false);
                    activity.playerFragment.setSlideOffset(1);
                    activity.updateSlideOffset(1);
                }
                else {
                    activity.playerFragment.setSlideOffset(1);
                    activity.updateSlideOffset(1);
                }
            }
            updateSlidingState(activity.playBackPanel.isExpanded());
        }
    }
}
