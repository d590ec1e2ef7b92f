/*
 * Base for list screens that put a search field in the support action bar and register themselves
 * with the main activity. onViewCreated inflates the search bar and wires its text, editor and
 * drawable listeners. onActivityCreated registers this fragment as the activity's list callback
 * and readiness source, and as its color listener when there is no parent fragment; it also
 * restores a saved query and tints the fast-scroll thumb. The searchActive flag drives search
 * mode: the search menu item turns it on, typed text flows through afterTextChanged to the
 * abstract onSearchQuery, and closeSearchIfActive or the close icon turn it off. Speech results
 * come back through onActivityResult and are written into the search field.
 */
package ru.landaria.player.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.AbsMainActivity;
import ru.landaria.player.ColorFilterListener;
import ru.landaria.player.Datas.enums.ListSection;
import ru.landaria.player.Datas.enums.ResolvedLicense;
import ru.landaria.player.Datas.lists.ListCallback;
import ru.landaria.player.Datas.lists.Readiness;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.popup.ActivityResultListener;
import ru.landaria.player.Helpers.popup.BundleStateSaver;
import ru.landaria.player.Helpers.popup.ContextMenuHelper;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.Views.ClickDrawEditText;
import ru.landaria.player.Views.ErrorView;
import ru.landaria.player.adapters.AnimatedListAdapter;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.utils.ViewUtils;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbsListFragment extends BaseFragment implements TextWatcher,
        TextView.OnEditorActionListener, Readiness, ListCallback, ClickDrawEditText.DrawableClickListener,
        ColorFilterListener,
        uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {
    public rx.Subscription subscription;
    public AnimatedListAdapter listSource;
    protected ClickDrawEditText searchEdit;
    /**
     * True while the action bar shows the search field; it chooses which menu onCreateOptionsMenu
     * inflates and whether getSearchText returns the field's text.
     */
    protected boolean searchActive;
    protected ListView listView;
    protected ErrorView emptyLayout;
    /**
     * Read from the theme in onActivityCreated; while it is false, applyFastScrollColor does
     * nothing.
     */
    protected boolean fastScrollColored;

    /**
     * Thumb drawable found by reflection and cached, so later color changes skip the lookup; it
     * stays null when the lookup fails, so the next call tries again.
     */
    private Drawable fastScrollThumb;
    /**
     * Custom action-bar view that holds searchEdit; it is null until inflateSearchBar runs, which
     * updateSearchBarLayout checks for.
     */
    private ViewGroup searchBar;
    // flag to show voiceMode icon or clear text icon
    private boolean voiceMode = true;
    protected PullToRefreshLayout pullToRefresh;

    @Override
    public void onItemChanged(int position) {

    }

    /**
     * Asks the activity to refresh for this fragment, passing whether it is the current page of a
     * MyMusicHostFragment parent; does nothing when getMainActivity() returns null.
     */
    public void refreshActivity(boolean menuChanged) {
        MainActivity activity = getMainActivity();
        if (activity != null)
            activity.updateListFragment(this, menuChanged, isFragmentVisibleInHost());
    }

    @Override
    public void setFlags(Boolean scroll, Boolean swipe) {
    }

    /**
     * Called by the activity when the app tint changes; it tints the error view background, then
     * the fast-scroll thumb through the cached lookup in applyFastScrollColor.
     */
    @Override
    public void onColorFilterChanged(ColorFilter filter) {
        AppLog.logInfo("pull: onChangeColor call! emptyLayout = " + emptyLayout);
        if (emptyLayout != null)
            emptyLayout.setBackgroundFilter(filter);

        this.applyColorFilter(filter);
    }

    /**
     * With the default getHostFragment() returning null, this reports not busy. A subclass that
     * returns a host fragment makes this switch to it and return true, so isReady counts the
     * request as handled.
     */
    @Override
    public boolean isBusy() {
        Fragment fragment = getHostFragment();
        if (fragment != null) {
            replaceFragment(fragment, false);
            return true;
        }
        return false;
    }

    // keeps the shown error texts, or drops stale ones
    protected void saveErrorState(Bundle outState) {
        if (emptyLayout != null && emptyLayout.isShown()) {
            outState.putString("error_title", emptyLayout.getTitle());
            outState.putString("error_subtitle", emptyLayout.getSubtitle());
        } else {
            outState.remove("error_title");
            outState.remove("error_subtitle");
        }
    }

    public void showError(int titleRes, String subtitle) {
        showError(getString(titleRes), subtitle);
    }

    /**
     * Hides the adapter's rows rather than removing them, then fills the error view; emptyLayout
     * must already exist, since it is used without a null check. Pull-to-refresh is attached only
     * when this is the page shown in its host.
     */
    protected void showError(String title, String subtitle) {
        if (listSource != null)
            listSource.setHideItems(true);
        emptyLayout.showGenericError();
        emptyLayout.setTitle(title);
        emptyLayout.setSubtitle(subtitle);
        if (pullToRefresh != null && isFragmentVisibleInHost())
            getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    /**
     * Returns true unless the parent is a MyMusicHostFragment whose current page is another
     * fragment; a fragment with no parent, or with a different parent, counts as visible.
     */
    public boolean isFragmentVisibleInHost() {
        Fragment fragment = getParentFragment();
        return fragment != null && fragment instanceof MyMusicHostFragment
                ? ((MyMusicHostFragment) fragment).isCurrentFragment(this) : true;
    }

    @Override
    public void onReset() {

    }

    /**
     * Animation kinds accepted by loadAnimation; any other value makes it throw.
     */
    protected static final int ANIMATION_SCALE_IN = 1;
    protected static final int ANIMATION_FADE_IN = 2;
    protected static final int ANIMATION_TRANSLATE_FROM_BOTTOM = 3;
    protected static final int ANIMATION_TRANSLATE_FROM_LEFT = 4;
    protected static final int ANIMATION_TRANSLATE_FROM_RIGHT = 5;
    protected static final int ANIMATION_HARD_SCALE_IN = 6;

    @Override
    public boolean isSectionVisible(int type, ListSection listSection, boolean isVisible) {
        return false;
    }

    /**
     * A license change only re-applies the list's top margin below the header.
     */
    @Override
    public void setLicense(ResolvedLicense result) {
        updateHeaderOffset();
    }

    /**
     * Resets the adapter's animation state; a null adapter is ignored.
     */
    protected void releaseSource(AnimatedListAdapter adapter) {
        if (adapter != null)
            adapter.resetAnimation();
    }

    /**
     * Tints the list's fast-scroll thumb through private AbsListView fields. The scroller field is
     * tried as mFastScroller, then mFastScroll. The thumb is tried as a Drawable field
     * mThumbDrawable, then as an ImageView field mThumbImage. onActivityCreated passes forceLookup
     * true so that a thumb cached from an earlier list view is not reused.
     */
    protected void applyFastScrollColor(ColorFilter colorFilter, boolean forceLookup) {
        if (fastScrollColored) {
            if (forceLookup || fastScrollThumb == null) {

                Field f_fastScroll;
                Field f_thumb;
                Object fastScrollObj;

                try {
                    try {
                        f_fastScroll = AbsListView.class.getDeclaredField("mFastScroller");
                    } catch (NoSuchFieldException e) {
                        f_fastScroll = AbsListView.class.getDeclaredField("mFastScroll");
                    }
                    f_fastScroll.setAccessible(true);
                    // When the list has no fast scroller this is null; the next block then fails
                    // on getClass, falls into the fallback, and ends in the logged exception.
                    fastScrollObj = f_fastScroll.get(listView);
                } catch (Exception e) {
                    AppLog.logError(e);
                    return;
                }
                try {
                    f_thumb = fastScrollObj.getClass().getDeclaredField("mThumbDrawable");
                    f_thumb.setAccessible(true);
                    fastScrollThumb = (Drawable) f_thumb.get(fastScrollObj);
                    fastScrollThumb.setColorFilter(colorFilter);
                } catch (Exception e) {
                    // Fallback for a scroller that keeps its thumb in an ImageView named
                    // mThumbImage rather than in a Drawable field.
                    try {
                        f_thumb = fastScrollObj.getClass().getDeclaredField("mThumbImage");
                        f_thumb.setAccessible(true);
                        fastScrollThumb = ((ImageView) f_thumb.get(fastScrollObj)).getDrawable();
                        fastScrollThumb.setColorFilter(colorFilter);
                    } catch (Exception ex) {
                        AppLog.logError(ex);
                    }
                }
            } else
                fastScrollThumb.setColorFilter(colorFilter);
        }
    }

    /**
     * Subclasses override this to tint more views; here only the fast-scroll thumb is tinted,
     * using the cached drawable.
     */
    protected void applyColorFilter(ColorFilter colorFilter) {

        applyFastScrollColor(colorFilter, false);
    }

    protected void switchFragment(Fragment fragment) {
        replaceFragment(fragment, false);
    }

    /**
     * Hides the soft keyboard after every replacement, including those made from isBusy and
     * switchFragment.
     */
    @Override
    protected void replaceFragment(Fragment fragment, boolean openDefault) {
        super.replaceFragment(fragment, openDefault);
        reloadSearch();
    }

    /**
     * Only hides the keyboard for the search field; the query and search mode stay as they are.
     * Does nothing before inflateSearchBar has set searchEdit.
     */
    public void reloadSearch() {

        if (searchEdit == null)
            return;

        hideKeyboard(searchEdit);
    }

    /**
     * Only shows the keyboard for the search field; showKeyboard posts its work, so it runs after
     * the action-bar changes made by enterSearchMode in the same call chain.
     */
    protected void closeSearchIfActiveAndShow() {

        if (searchEdit == null)
            return;

        showKeyboard(searchEdit);
    }

    /**
     * Maps an animation kind to its anim resource and loads it, e.g. ANIMATION_FADE_IN (2) gives
     * R.anim.list_fade_in; an unlisted value throws IllegalArgumentException.
     */
    public static Animation loadAnimation(int type, Context context) {
        int id;
        switch (type) {
            case ANIMATION_FADE_IN:
                id = R.anim.list_fade_in;
                break;
            case ANIMATION_SCALE_IN:
                id = R.anim.list_scale_in;
                break;
            case ANIMATION_TRANSLATE_FROM_BOTTOM:
                id = R.anim.list_translate_from_bottom;
                break;
            case ANIMATION_TRANSLATE_FROM_LEFT:
                id = R.anim.list_translate_from_left;
                break;
            case ANIMATION_TRANSLATE_FROM_RIGHT:
                id = R.anim.list_translate_from_right;
                break;
            case ANIMATION_HARD_SCALE_IN:
                id = R.anim.list_hard_scale;
                break;
            default:
                throw new IllegalArgumentException("Unknown type of adapter");
        }
        return AnimationUtils.loadAnimation(context, id);
    }

    /**
     * Keeps list.get(i) for each i where mask[i] is true, in order; mask {true,false,true} with
     * list [a,b,c] gives [a,c]. The loop follows the mask's length, so the list needs at least
     * that many elements or get throws; any extra list elements are dropped.
     */
    public ArrayList filterByMask(boolean mask[], ArrayList list) {
        ArrayList newList = new ArrayList();
        for (int i = 0; i < mask.length; i++)
            if (mask[i])
                newList.add(list.get(i));

        return newList;
    }

    /**
     * Stores an empty string when search is inactive, which the restore path treats as no search.
     */
    protected void saveSearchText(Bundle outState) {
        outState.putString("search", getSearchText());
    }

    /**
     * Returns null when the key is absent; the caller tests the result with TextUtils.isEmpty, so
     * null and empty mean the same.
     */
    protected String restoreSearchText(Bundle savedInstanceState) {
        return savedInstanceState.getString("search", null);
    }

    /**
     * The default of no host fragment keeps isBusy false.
     */
    protected Fragment getHostFragment() {
        return null;
    }

    protected boolean isSearchDisabled() {
        return false;
    }

    protected boolean hideTitleIcon() {
        return false;
    }

    protected void setTitle(String title, int iconAttr) {
        super.openPlayer(title, iconAttr, !hideTitleIcon());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        final boolean shouldAttachListeners;

        MainActivity activity = getMainActivity();

        // Only a first creation calls prepareNewListFragment; a recreated fragment skips it.
        if (savedInstanceState == null) {
            activity.prepareNewListFragment();
        }

        Fragment hostFragment = getParentFragment();
        // Inside a MyMusicHostFragment, only the current page takes the activity callbacks and the
        // search-bar layout, and no page registers as a color listener here. Other pages restore
        // their query without entering search mode.
        if (hostFragment != null && hostFragment instanceof MyMusicHostFragment) {
            MyMusicHostFragment myMusicHostFragment = (MyMusicHostFragment) hostFragment;

            if (myMusicHostFragment.isCurrentFragment(this)) {
                activity.setListCallback((ListCallback) this);
                activity.setReadiness((Readiness) this);

                updateSearchBarLayout();

                shouldAttachListeners = true;
            } else {
                shouldAttachListeners = false;
            }
        } else {
            activity.attachListener((ColorFilterListener) this);
            activity.setListCallback((ListCallback) this);
            activity.setReadiness((Readiness) this);

            updateSearchBarLayout();
            shouldAttachListeners = true;
        }

        if (savedInstanceState != null) {

            // restore previous search if exist
            String prevSearch = restoreSearchText(savedInstanceState);

            // A visible page enters search mode in the action bar again; a hidden page only sets
            // the text and the flag, leaving the bar to the current page. onSearchQuery then
            // applies the restored filter in both cases.
            if (!TextUtils.isEmpty(prevSearch)) {
                if (shouldAttachListeners) {
                    startSearchWithText(prevSearch);
                } else {
                    setSearchText(prevSearch);
                    searchActive = true;
                }

                onSearchQuery(prevSearch);
            }

            // The adapter's item listener may hold its own state, written in onSaveInstanceState.
            ContextMenuHelper helper = getSearchHelper();
            if (helper != null && helper instanceof BundleStateSaver) {
                ((BundleStateSaver) helper).restoreState(savedInstanceState);
            }
        } else {
            searchActive = false;
        }

        // Must be read before applyFastScrollColor, which does nothing while fastScrollColored is
        // false.
        fastScrollColored = ResourceUtils.getBoolean2(R.attr.list_fastscroll_colored, getActivity());
        if (emptyLayout != null)
            emptyLayout.setBackgroundFilter(AbsMainActivity.currentColorFilter);

        // forceLookup is true because this list view is new, and any cached thumb came from an
        // earlier one.
        applyFastScrollColor(AbsMainActivity.currentColorFilter, true);

        updateHeaderOffset();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public static void hideKeyboard(final View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(final View view) {
        // Posted to the view's message queue, so focus and the keyboard request run after the
        // current event has finished.
        view.post(new Runnable() {
            public void run() {
                view.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, so a call made while the keyboard is
                // already shown hides it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    /**
     * Saves the query, then the state of the adapter's item listener when it is a
     * BundleStateSaver; onActivityCreated reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current search query
        saveSearchText(outState);

        ContextMenuHelper helper = getSearchHelper();
        if (helper != null && helper instanceof BundleStateSaver) {
            ((BundleStateSaver) helper).saveState(outState);
        }

    }

    /**
     * The adapter's item listener serves as the helper for saved state and activity results; this
     * is null before an adapter is set.
     */
    protected ContextMenuHelper getSearchHelper() {
        if (listSource == null)
            return null;
        return listSource.getItemListener();

    }

    /**
     * Both calls have side effects: an active search is closed, and otherwise the host fragment,
     * if any, is shown. Returns true when one of them handled the request; when shouldReload() is
     * true it returns false and neither call runs.
     */
    @Override
    public boolean isReady() {
        return !shouldReload() && (closeSearchIfActive() || isBusy());
    }

    /**
     * Reapplies the current tint, registers the search-field listeners and bar layout, and gives
     * the activity this fragment's pull-to-refresh; searchEdit and getMainActivity() must be
     * non-null.
     */
    public void attachSearchListeners() {
        onColorFilterChanged(AbsMainActivity.currentColorFilter);
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setDrawableClickListener(this);
        updateSearchBarLayout();

        getMainActivity().attachPullToRefresh(this, pullToRefresh);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity activity = getMainActivity();
        if (activity != null) {
            // Only the visible page removes itself from refreshing, matching showError, which
            // attaches pull-to-refresh only for that page.
            if (isFragmentVisibleInHost())
                activity.removeFragmentRefreshing((Fragment) this);

            // Activity callbacks are cleared only when getParentFragment() is null.
            if (getParentFragment() == null) {
                activity.detachListener((ColorFilterListener) this);
                activity.setListCallback((ListCallback) null);
                activity.setReadiness((Readiness) null);
            }

            // Puts back the plain title bar, so the search field does not stay in the action bar
            // after this view is gone.
            final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();

        // A hosted page in search mode puts the title back when its menu is torn down.
        if (searchActive && getParentFragment() != null) {
            AbsMainActivity mainActivity = getPlayerActivity();
            if (mainActivity != null) {
                android.support.v7.app.ActionBar actionBar = mainActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                }
            }
        }


    }

    @Override
    public void onDrawableClick(ClickDrawEditText.DrawableClickListener.DrawablePosition target) {
        // Only the right-hand icon reacts; it is the voice or close icon chosen by voiceMode, and
        // startVoiceSearch acts on the same flag.
        if (target.equals(ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT)) {
            startVoiceSearch();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * voiceMode becomes true exactly when the field is empty, and the icons are rebuilt only when
     * it changes: typing the first letter switches voice to close, and deleting the last one
     * switches back. Every edit, including setText from code, is passed on to onSearchQuery.
     */
    @Override
    public void afterTextChanged(Editable s) {
        final boolean tempVoiceMode = TextUtils.isEmpty(s);
        if (tempVoiceMode != voiceMode) {
            voiceMode = tempVoiceMode;
            refreshSearchIcons();
        }

        onSearchQuery(s.toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // SEARCH, DONE, GO and NEXT all count as a submit and are consumed; any other action falls
        // through to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            onSearchSubmitted();
            return true;
        }
        return false;
    }

    /**
     * The item-listener helper gets the result first; only if it declines is the result checked as
     * speech. A successful speech result writes the first recognized phrase into the field, which
     * runs onSearchQuery through afterTextChanged, and an empty result list clears the field.
     * Anything else goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ContextMenuHelper helper = getSearchHelper();

        if (helper != null && helper instanceof ActivityResultListener &&
                ((ActivityResultListener) helper).onActivityResult(requestCode, resultCode, data)) {
            // already processed

        } else {
            if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_REQUEST_CODE) {
                List<String> results =
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && results.size() > 0)
                    setSearchText(results.get(0));
                else
                    setSearchText(null);

            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public String getSearchText() {
        // Returns the field's text only while search is active and the field exists; otherwise an
        // empty string, never null.
        return searchActive && searchEdit != null && searchEdit.getText() != null
                ? searchEdit.getText().toString() : "";
    }

    /**
     * searchEdit must already be set; passing null clears the field.
     */
    protected void setSearchText(String searchText){
        searchEdit.setText(searchText);
    }

    /**
     * Reports whether there was a search to close, so isReady can count closing it as handling the
     * request.
     */
    protected boolean closeSearchIfActive() {
        if (searchActive) {
            exitSearchMode();
            return true;
        }
        return false;
    }

    /**
     * Returns early, leaving searchActive unchanged, before the bar is inflated. The query is
     * cleared and a null query sent only when text was present, so an already empty search is not
     * filtered again.
     */
    protected void exitSearchMode() {
        if (searchEdit == null)
            return;

        android.support.v7.app.ActionBar actionActionBar = getPlayerActivity().getSupportActionBar();
        if (actionActionBar != null) {
            actionActionBar.setDisplayShowCustomEnabled(false);
            actionActionBar.setDisplayShowTitleEnabled(true);
        }

        getActivity().invalidateOptionsMenu();

        if (!TextUtils.isEmpty(getSearchText())) {
            setSearchText(null);

            onSearchQuery(null);
        }

        searchActive = false;
    }

    /**
     * Shows the custom search view; the title stays beside it only on landscape or large screens.
     * The bar is used without a null check.
     */
    protected void updateActionBarForSearch() {

        boolean expandedSearchTablet = isTablet();
        android.support.v7.app.ActionBar bar = getPlayerActivity().getSupportActionBar();
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(expandedSearchTablet);

    }

    protected void enterSearchMode() {

        // The flag is set before the menu is invalidated, so the rebuilt menu is the search-mode
        // one.
        searchActive = true;

        updateActionBarForSearch();

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Like enterSearchMode, but also fills the field; setting the text runs onSearchQuery through
     * afterTextChanged.
     */
    protected void startSearchWithText(String searchText) {
        searchActive = true;

        updateActionBarForSearch();

        setSearchText(searchText);

        getActivity().invalidateOptionsMenu();
    }


    /**
     * Landscape counts as tablet here, so a phone in landscape also gets the fixed-width bar and
     * the visible title.
     */
    public static boolean isTablet() {
        return ResourceUtils.isLandscape() || ResourceUtils.isLarge();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        inflateSearchBar();
    }

    /**
     * The default submit only hides the keyboard, since the filter is already applied while
     * typing.
     */
    protected void onSearchSubmitted() {
        reloadSearch();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Outside search, the search item is offered unless isSearchDisabled(); in search mode
        // bar_ordinal takes its place, and a hosted page reapplies the search action bar.
        if (!searchActive) {
            if (!isSearchDisabled())
                inflater.inflate(R.menu.bar_search, menu);

        } else {
            inflater.inflate(R.menu.bar_ordinal, menu);

            if (getParentFragment() != null)
                updateActionBarForSearch();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itemSearch) {
            enterSearchMode();
            closeSearchIfActiveAndShow();
        }

        // The search item also goes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    protected void inflateSearchBar() {

        // Inflated through the activity, not into this fragment's view; updateSearchBarLayout
        // later places it in the action bar. The icons use ResourceUtils.isLarge() rather than
        // isTablet().
        searchBar = (ViewGroup) getPlayerActivity().inflateSafely(R.layout.search_bar);
        searchEdit = (ClickDrawEditText) searchBar.findViewById(R.id.editSearch);

        updateSearchIcons(ResourceUtils.isLarge());

        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setDrawableClickListener(this);
    }


    /**
     * Request code that onActivityResult matches to recognize speech results.
     */
    protected static final int SPEECH_REQUEST_CODE = 174;

    protected void startVoiceSearch() {
        // While the field is empty the right icon means voice input; otherwise it means close,
        // which hides the keyboard and leaves search mode.
        if (voiceMode) {
            // Create an intent that can start the Speech Recognizer activity
            try {
                // The request is started from getParentFragment() when it is non-null, otherwise
                // from this fragment.
                if (getParentFragment() != null) {
                    getParentFragment().startActivityForResult(IntentUtils.buildSpeechIntent("Say something"),
                        SPEECH_REQUEST_CODE);
                } else {
                    startActivityForResult(IntentUtils.buildSpeechIntent("Say something"),
                            SPEECH_REQUEST_CODE);
                }
            } catch (Exception e) {
                // Any failure to start, such as no activity handling the intent, shows a
                // not-available toast.
                ToastUtils.showShortRes(R.string.fnct_not_available);
            }
        } else {
            reloadSearch();
            closeSearchIfActive();
        }
    }

    private void updateSearchIcons(boolean inTablet) {
        AbsMainActivity activity = getPlayerActivity();

        // The left icon is dropped (0) only when inTablet is false and the activity sets
        // hideSearchIcon.
        int leftIcon = !inTablet && activity.hideSearchIcon ? 0 :
            ResourceUtils.resolveAttrResId(R.attr.action_bar_inner_icon_search, activity);

        int rightIcon = voiceMode ? ResourceUtils.resolveAttrResId(R.attr.action_bar_inner_icon_voice, activity)
                : ResourceUtils.resolveAttrResId(R.attr.action_bar_inner_icon_close, activity);

        searchEdit.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, rightIcon, 0);
    }

    private void updateSearchBarLayout() {

        if (searchBar == null)
            return;

        // Full width on phones and a fixed dimension on tablets, aligned right and centered
        // vertically, with a 10dp right margin and a 4dp left margin.
        int width = isTablet() ?
                getResources().getDimensionPixelSize(R.dimen.action_bar_view_tablet_width)
                : ViewGroup.LayoutParams.MATCH_PARENT;

        android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.rightMargin = ResourceUtils.dpToPx(10);
        lp.leftMargin = ResourceUtils.dpToPx(4);

        getPlayerActivity().getSupportActionBar().setCustomView(searchBar, lp);
    }

    private void refreshSearchIcons() {
        updateSearchIcons(ResourceUtils.isLarge());
    }

    protected void addPlaylistMenuItem(Menu menu) {
        MenuItem item = menu.add(0, R.id.itemNewPlaylist, 0, getString(R.string.new_playlist));
        // In search mode the item goes to the overflow without an icon, leaving the bar to the
        // search field; otherwise it shows its icon when there is room.
        if (searchActive) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            item
                .setIcon(ResourceUtils.resolveAttrResId(R.attr.action_bar_icon_to_playlist, getActivity()))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Called with the current text on every edit, with a restored query, and with null when search
     * is cleared.
     */
    protected abstract void onSearchQuery(String query);

    public void updateHeaderOffset() {
        // The top margin is the activity's header offset, or 0 when it has none. It is skipped
        // while detached or when getParentFragment() is null.
        if (!shouldReload() && getParentFragment() != null)
            ViewUtils.setTopMargin(pullToRefresh,
                    Integer.valueOf(getMainActivity().hasHeaderOffset() ? getMainActivity().getHeaderOffset() : 0));
    }
}
