/*
 * Keeps the screen in step with the playback sliding panel. As the panel moves, it picks the
 * default or player page, hides the queue, and passes the slide offset to the activity and
 * playback fragment. updateSlidingState is the shared gate called at the end of the slide,
 * expanded and collapsed callbacks. The activity's lastSlideOffset carries the previous offset
 * between slide events so opening can be told from closing.
 */
package ru.landaria.player;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.utils.ResourceUtils;

class MainActivity$33 implements com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Last flag applied by updateSlidingState; it is null until the first call, so that call
     * always applies its value.
     */
    private Boolean lastExpanded;

    MainActivity$33(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Acts only on a change of flag. True enables queue sliding; false disables it and collapses
     * the queue panel if it is expanded or hidden. Example: the calls true, true, false run the
     * body on the first and third calls only.
     */
    public void updateSlidingState(boolean expanded) {
        if (lastExpanded == null || lastExpanded != expanded) {
            lastExpanded = expanded;
            activity.queuePanel.setSlidingEnabled(expanded);
            if (!expanded && (activity.queuePanel.isExpanded() || activity.queuePanel.isHidden())) {
                activity.queuePanel.collapse();
            }
            // The status bar is touched only when the open and closed light values differ; true
            // picks the open value and false the closed one.
            if (activity.statusBarLightOpen != activity.statusBarLightClosed) {
                ResourceUtils.setLightStatusBar(expanded ? activity.statusBarLightOpen :
                        activity.statusBarLightClosed, activity);
            }
        }
    }

    final MainActivity activity;

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        // An offset larger than the previous one means the panel is moving toward open.
        // lastSlideOffset is updated right away so the next event compares against this one.
        boolean panelStartingToOpen = activity.lastSlideOffset < slideOffset;
        activity.lastSlideOffset = slideOffset;

        // Above 0.8 while opening, and with the queue not yet expanded, a page is chosen. With no
        // pending page, or a finished one, the default page is shown; otherwise the player page is
        // shown and the sliding menu is enabled again. Example: 0.5 then 0.85 triggers this, while
        // 0.9 then 0.85 does not.
        if (panelStartingToOpen && !activity.queuePanel.isExpanded() && slideOffset > 0.8f) {
            if (activity.pendingPage == null || activity.pendingPage.isDone())
                activity.showDefaultPage();
            else {
                activity.showPlayerPage();
                activity.slidingMenu.setSlidingEnabled(true);
            }
        } else if (!panelStartingToOpen && activity.queuePanel.isExpanded() && slideOffset < 0.3f) {
            // Reached when closing with the queue expanded and the offset below 0.3, for example
            // 0.4 then 0.25.
            activity.hideQueue();
        }
        // Every slide event passes the offset on, whichever branch ran above.
        activity.updateSlideOffset(slideOffset);

        if (activity.playbackFragment != null) {
            activity.playbackFragment.onSlideOffset(slideOffset);
        }
        // Only an offset of exactly 0 passes true; any nonzero offset passes false.
        updateSlidingState(slideOffset == 0);
    }

    @Override
    public void onPanelExpanded(View view) {
        // Same page choice as the slide branch above 0.8, but unconditional once the panel reports
        // expanded.
        if (activity.pendingPage == null || activity.pendingPage.isDone()) {
            activity.showDefaultPage();
        } else {
            activity.showPlayerPage();
            activity.slidingMenu.setSlidingEnabled(true);
        }
        updateSlidingState(false);
    }

    @Override
    public void onPanelCollapsed(View view) {
        // The queue is hidden before the action bar is refreshed; sliding state is then set as it
        // is for offset 0.
        activity.hideQueue();
        activity.updateActionBar();
        updateSlidingState(true);
    }

    @Override
    public void onPanelAnchored(View view) {
    }

    @Override
    public void onPanelMeasured() {
        // Does nothing until the playback fragment exists. It then pushes offset 0 when the
        // playback panel is expanded, with the queue hidden, and offset 1 otherwise.
        if (activity.playbackFragment != null) {
            AppLog.logInfo("panel PLAYBACK onPaneMeasured! playbackExpanded = " + activity.playBackPanel.isExpanded() + " queueExpanded = " + activity.queuePanel.isExpanded());
            if (activity.playBackPanel.isExpanded()) {
                activity.hideQueue();
                activity.playbackFragment.onSlideOffset(0);
                activity.updateSlideOffset(0);
            }
            else {
                // On tablets the sliding menu is also closed if open, and both its touch mode and
                // sliding are disabled before offset 1 is pushed.
                if (ResourceUtils.isTablet()) {
                    if (activity.slidingMenu.isOpen())
                        activity.slidingMenu.setOpen(false);
                    activity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    activity.slidingMenu.setSlidingEnabled(false);
                    activity.playbackFragment.onSlideOffset(1);
                    activity.updateSlideOffset(1);
                }
                else {
                    activity.playbackFragment.onSlideOffset(1);
                    activity.updateSlideOffset(1);
                }
            }
            updateSlidingState(activity.playBackPanel.isExpanded());
        }
    }
}
