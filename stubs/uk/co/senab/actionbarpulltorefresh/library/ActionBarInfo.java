// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// what AbcDefaultHeaderTransformer needs of the action bar it draws over. Every method has a
// default, so an implementation overrides only what it has.
package uk.co.senab.actionbarpulltorefresh.library;

public interface ActionBarInfo {
    default float getActionBarHeight() {
        return 0;
    }

    default void setActionBarAlpha(float alpha) {
    }

    default Object getActionBarContainer() {
        return null;
    }

    default void setActionBarContainerTranslationY(int translationY, Object container) {
    }

    /** The header has gone: the action bar's own content shows again. */
    default void showActionBarContent() {
    }

    /** The header covers the action bar: its own content hides. */
    default void hideActionBarContent() {
    }
}
