// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// the header drawn over the action bar, whose own content hides while the header shows. The
// progress bar takes the colour given to setColor while colouring is on.
package uk.co.senab.actionbarpulltorefresh.library;

public class AbcDefaultHeaderTransformer extends DefaultHeaderTransformer {
    private ActionBarInfo actionBarInfo;
    private boolean progressBarColored;
    private boolean actionBarColored;

    public void setActionBarInfo(ActionBarInfo actionBarInfo) {
        this.actionBarInfo = actionBarInfo;
    }

    public void setProgressBarColored(boolean colored) {
        progressBarColored = colored;
    }

    public void setActionBarColored(boolean colored) {
        actionBarColored = colored;
    }

    public void setColor(int color) {
        if (progressBarColored) {
            setProgressBarColor(color);
        }
    }

    @Override
    public boolean showHeaderView() {
        boolean changed = super.showHeaderView();
        if (changed && actionBarInfo != null) {
            actionBarInfo.hideActionBarContent();
        }
        return changed;
    }

    @Override
    public boolean hideHeaderView() {
        boolean changed = super.hideHeaderView();
        if (changed && actionBarInfo != null) {
            actionBarInfo.showActionBarContent();
        }
        return changed;
    }
}
