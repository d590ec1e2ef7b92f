/*
 * Adds an action-bar search field to a list screen and keeps the search state in step with the
 * host activity. onViewCreated calls initSearchBar, which inflates the bar and wires text,
 * editor-action and drawable-click events. onActivityCreated registers the fragment with
 * MainActivity as page and search listener (and as back-press listener when it is not nested) and
 * restores an earlier query. searchActive governs the rest: getSearchQuery returns "" while it is
 * false, the options menu switches on it, and openSearch, restoreSearch and dismissSearch set it.
 * The query survives recreation through the "bundle" saved-state entry or the savedSearchState
 * field filled in onDestroyView.
 */
package ru.landaria.player.Fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.landaria.player.ActivityPageListener;
import ru.landaria.player.App;
import ru.landaria.player.AppConstants;
import ru.landaria.player.BackPressListener;
import ru.landaria.player.Datas.Audio;
import ru.landaria.player.Dialogs.ShareDialog;
import ru.landaria.player.Fragments.Vk.MyMusicHostFragment;
import ru.landaria.player.Helpers.AppLog;
import ru.landaria.player.Helpers.ResolvedLicense;
import ru.landaria.player.MainActivity;
import ru.landaria.player.R;
import ru.landaria.player.SearchListener;
import ru.landaria.player.utils.ResourceUtils;
import ru.landaria.player.Utils.DownloadPathUtils;
import ru.landaria.player.utils.IntentUtils;
import ru.landaria.player.utils.ToastUtils;
import ru.landaria.player.Views.ClickDrawEditText;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractSearchFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener,
        ClickDrawEditText.DrawableClickListener, BackPressListener, SearchListener, ActivityPageListener,
        uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    /**
     * Thumb of the list's fast scroller, cached by applyScrollbarColor so that a later tint change
     * skips the reflective lookup.
     */
    private Drawable thumbDrawable;
    /**
     * Search arguments held across view destruction. onDestroyView fills it, or saved state does
     * on recreation, and onActivityCreated uses it and then clears it.
     */
    private Bundle savedSearchState;
    protected boolean searchActive;
    protected ClickDrawEditText searchEditText;
    protected PullToRefreshLayout pullToRefreshLayout;
    protected ListView listView;
    /**
     * True while the search text is empty. The right drawable then shows the voice icon and starts
     * speech input; otherwise it shows a close icon that dismisses search.
     */
    private boolean voiceMode = true;
    private ViewGroup searchBarView;
    /**
     * Records that the listeners were registered while nested inside MyMusicHostFragment, so
     * onDestroyView knows to clear them.
     */
    private boolean nestedListenersSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void shareAudio(Audio audio, boolean isForeign) {
        ShareDialog dialog = ShareDialog.newInstance(audio, isForeign);
        dialog.show(getFragmentManager(), "ShareDialog");
    }

    /**
     * Maps a stored type from 1 to 5 to a layout animation resource. Any other value, 0 included,
     * throws, so callers must exclude 0 first, as applyListAnimation does.
     */
    protected LayoutAnimationController createLayoutAnimation(int type) {
        int layoutAnimationResId;
        switch (type) {
            case 1:
                layoutAnimationResId = R.anim.list_scale_in;
                break;
            case 2:
                layoutAnimationResId = R.anim.list_fade_in;
                break;
            case 3:
                layoutAnimationResId = R.anim.list_translate_from_bottom;
                break;
            case 4:
                layoutAnimationResId = R.anim.list_translate_from_left;
                break;
            case 5:
                layoutAnimationResId = R.anim.list_translate_from_right;
                break;
            default:
                throw new IllegalArgumentException ("Unknown type of adapter");
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), layoutAnimationResId);
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        return controller;
    }

    protected void startListAnimation() {
        listView.startLayoutAnimation();
    }

    protected void applyListAnimation() {
        MainActivity mainActivity = getMainActivity();
        int animationMode = SettingsFragment.
                getPreferences(mainActivity).getInt("animatelist_pos", 0);

        // Mode 0 means no animation. The animation is also skipped when the activity has both a
        // left and a right panel.
        if (animationMode != 0 && (!mainActivity.hasLeftPanel || !mainActivity.hasRightPanel))
            listView.setLayoutAnimation(createLayoutAnimation(animationMode));
    }

    private Bundle buildSearchArguments() {
        Bundle bundle = new Bundle();
        bundle.putString("search", getSearchQuery());
        return bundle;
    }

    /**
     * Returns the elements of collection whose index is true in checkStatus: {true, false, true}
     * over [a, b, c] gives [a, c]. collection needs at least checkStatus.length items, or get
     * throws.
     */
    public ArrayList getCheckedItems(boolean[] checkStatus, ArrayList collection) {
        ArrayList finalList = new ArrayList();
        for (int i = 0; i < checkStatus.length; i++) {
            if (checkStatus[i])
                finalList.add(collection.get(i));
        }
        return finalList;
    }

    @Override
    public void onPageSelected(int position) {

    }

    private void setupSearchActionBar() {
        if (searchBarView != null) {
            // Tablets get a fixed width from resources and other devices fill the bar. The view is
            // right-aligned with a 10 dp margin.
            int width = isTablet(getResources()) ? getResources().getDimensionPixelSize(R.dimen.action_bar_view_tablet_width) : ActionBar.LayoutParams.MATCH_PARENT;
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(width, ActionBar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            layoutParams.rightMargin = ResourceUtils.dpToPx(10);
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setCustomView(searchBarView, layoutParams);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity mainActivity = getMainActivity();
        // Only a fresh creation resets the activity's pages; a recreated fragment leaves them as
        // they are.
        if (savedInstanceState == null)
            mainActivity.resetPages();

        Fragment parent = getParentFragment();
        boolean searchIsOpen = true;
        // When nested in MyMusicHostFragment, the fragment takes the activity listeners only if
        // the host reports it as the fragment with search attached; otherwise search is treated as
        // closed. A fragment that is not nested also becomes the back-press listener.
        if (parent != null && parent instanceof MyMusicHostFragment) {
            if (((MyMusicHostFragment) parent).isSearchAttached(this)) {
                mainActivity.setPageListener(this);
                mainActivity.setSearchListener(this);
                nestedListenersSet = true;
                setupSearchActionBar();
            } else
                searchIsOpen = false;
        } else {
            mainActivity.setBackPressListener(this);
            mainActivity.setPageListener(this);
            mainActivity.setSearchListener(this);
            setupSearchActionBar();
        }

        // The field takes precedence over the bundle, so a view rebuilt without the fragment being
        // recreated uses the query captured in onDestroyView.
        if (savedInstanceState != null && savedSearchState == null)
            savedSearchState = savedInstanceState.getBundle("bundle");

        if (savedSearchState != null && !DownloadPathUtils.isEmpty(savedSearchState.getString("search"))) {
            String searchQuery = savedSearchState.getString("search");
            // With search open, the search action bar is shown as well. Otherwise only the text is
            // set and searchActive is marked, so that getSearchQuery returns it. Either way the
            // results are refreshed for the query.
            if (searchIsOpen) {
                restoreSearch(searchQuery);
            } else {
                setSearchText(searchQuery);
                searchActive = true;
            }
            onSearchQuery(searchQuery);
        } else
            searchActive =  false;

        // Cleared so that a later onSaveInstanceState builds fresh arguments from the current
        // query.
        savedSearchState = null;
        applyScrollbarColor(AppConstants.SEARCH_THEME, true);

        checkAdVisibility();

    }

    /**
     * Reaches into AbsListView's fast scroller through reflection. Each lookup tries one field
     * name and falls back to another: the thumb is either a Drawable field or an ImageView whose
     * drawable is tinted. Any failure is printed and ignored, and thumbDrawable keeps its old
     * value. With rebuild false and a cached drawable, only the tint changes.
     */
    protected void applyScrollbarColor(ColorFilter colorFilter, boolean rebuild) {
        if (rebuild || thumbDrawable == null) {
            try {
                Field f;
                Object o;
                try {
                    f = AbsListView.class.getDeclaredField("mFastScroller");
                    f.setAccessible(true);
                    o = f.get(listView);
                } catch (NoSuchFieldException e) {
                    f = AbsListView.class.getDeclaredField("mFastScroll");
                    f.setAccessible(true);
                    o = f.get(listView);
                }

                try {
                    f = o.getClass().getDeclaredField("mThumbDrawable");
                    f.setAccessible(true);
                    thumbDrawable = (Drawable) f.get(o);
                    thumbDrawable.setColorFilter(colorFilter);
                } catch (Exception e) {
                    f = o.getClass().getDeclaredField("mThumbImage");
                    f.setAccessible(true);
                    thumbDrawable = ((ImageView) f.get(o)).getDrawable();
                    thumbDrawable.setColorFilter(colorFilter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            thumbDrawable.setColorFilter(colorFilter);
    }

    protected void applyColorFilter(ColorFilter colorFilter) {
        applyScrollbarColor(colorFilter, false);
    }

    @Override
    protected void onFragmentVisibilityChanged(Fragment fragment, boolean visible) {
        super.onFragmentVisibilityChanged(fragment, visible);
        hideSearchKeyboard();
    }

    protected void hideSearchKeyboard () {
        if (searchEditText != null)
            hideKeyboard(searchEditText);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager systemService = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        systemService.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(final View view) {
        // Posted, so focus is requested and the keyboard toggled after the current message, once
        // the view can take focus.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager systemService = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                systemService.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    protected void showSearchKeyboard() {
        if (searchEditText != null)
            showKeyboard(searchEditText);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search", getSearchQuery());
        // Once the view has been destroyed, savedSearchState holds the query captured then, so a
        // fragment saved without a view still stores it.
        Bundle bundle = savedSearchState != null ? savedSearchState : buildSearchArguments();
        outState.putBundle("bundle", bundle);
    }

    @Override
    public boolean closeSearchIfOpen() {
        // Returns true only when it actually closed search, which lets the caller treat the back
        // press as consumed.
        if (!isDetachedFromActivity() && searchActive) {
            dismissSearch();
            return true;
        }
        return false;
    }

    public void setupSearchListeners() {
        if (listView != null) {
            applyColorFilter2(AppConstants.SEARCH_THEME);
            searchEditText.addTextChangedListener(this);
            searchEditText.setOnEditorActionListener(this);
            searchEditText.setDrawableClickListener(this);
            setupSearchActionBar();
        }
    }

    @Override
    public void onDestroyView() {
        // The query is captured before super.h() runs. Listeners are removed for a fragment that
        // is not nested, and for a nested fragment that registered them in d().
        savedSearchState = buildSearchArguments();
        super.onDestroyView();
        boolean clearNested = nestedListenersSet;
        nestedListenersSet = false;
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            if (getParentFragment() == null) {
                mainActivity.removeBackPressListener(this);
                mainActivity.setPageListener(null);
                mainActivity.setSearchListener(null);
            } else if (clearNested) {
                mainActivity.setPageListener(null);
                mainActivity.setSearchListener(null);
            }
            // Whatever the nesting, the custom search view is hidden and the title shown again.
            ActionBar actionBar = mainActivity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // A nested fragment whose menu is torn down while searching hands the action bar back to
        // the title.
        if (searchActive && getParentFragment() != null) {
            Activity activity = getActivity();
            if (activity != null) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowCustomEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                }
            }
        }
    }

    public String getSearchQuery() {
        // Returns "" while search is inactive, even if text is left in the field, so filtering
        // applies only with search open.
        if (!searchActive)
            return "";

        if (searchEditText == null || searchEditText.getText() == null) {
            return "";
        }
        return searchEditText.getText().toString();
    }

    protected abstract void onSearchQuery(String query);

    @Override
    public void onSearchCleared() {

    }

    protected void dismissSearch() {
        AppLog.logDebug("dismissSearchCalled query = " + getSearchQuery());
        if (searchEditText != null) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            getActivity().invalidateOptionsMenu();
            if (!TextUtils.isEmpty(getSearchQuery())) {
                // setSearchText("") also reaches onSearchQuery through afterTextChanged while
                // searchActive is still true. This only happens when there was text.
                setSearchText("");
                onSearchQuery("");
            }
            // Set last, so getSearchQuery above still returns the old text.
            searchActive = false;
        }
    }

    protected void showSearchActionBar() {
        boolean tablet = isTablet(getResources());
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // On tablets the title stays visible next to the search field; on phones the field
        // replaces it.
        actionBar.setDisplayShowTitleEnabled(tablet);
    }

    protected void openSearch() {
        // searchActive is set before the menu is invalidated, so onCreateOptionsMenu inflates the
        // menu for the search state.
        searchActive = true;
        showSearchActionBar();
        getActivity().invalidateOptionsMenu();
    }

    protected void restoreSearch(String query) {
        if (query == null)
            query = "";
        searchActive = true;
        showSearchActionBar();
        setSearchText(query);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onDisplayModeChanged(int adRowVisibility, int adBarHeight, boolean animated) {
        return false;
    }

    private void updateSearchIcons(boolean tabletMode) {
        AppConstants appConstants = getAppConstants();
        int rightDrawable;
        // The left search icon is hidden only on a phone with compactSearch set. The right icon is
        // voice or close, depending on voiceMode.
        int leftDrawable = (tabletMode || !appConstants.compactSearch) ? ResourceUtils.resolveAttrResId(R.attr.action_bar_inner_icon_search, appConstants) : 0;
        if (voiceMode)
            rightDrawable =  ResourceUtils.resolveAttrResId(R.attr.action_bar_inner_icon_voice, appConstants);
        else
            rightDrawable = ResourceUtils.resolveAttrResId(R.attr.action_bar_inner_icon_close, appConstants);

        searchEditText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, rightDrawable, 0);
    }

    private void refreshSearchIcons() {
        updateSearchIcons(ResourceUtils.isTablet());
    }

    protected void onEditorDone() {
        hideSearchKeyboard();
    }

    public static boolean isTablet(Resources resources) {
        return ResourceUtils.isLarge() || ResourceUtils.isTablet();
    }

    protected void initSearchBar() {
        AppConstants appConstants = getAppConstants();
        searchBarView = (ViewGroup) appConstants.inflate(R.layout.search_bar);
        searchEditText = (ClickDrawEditText) searchBarView.findViewById(R.id.editSearch);

        boolean wideScreen = ResourceUtils.isTablet();
        updateSearchIcons(wideScreen);

        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.setDrawableClickListener(this);
    }

    @Override
    public void onDrawableClick(ClickDrawEditText.DrawableClickListener.DrawablePosition target) {
        // Only clicks on the right drawable are handled. In voice mode a speech intent goes out
        // with request code 174, which onActivityResult checks; a nested fragment launches it
        // through its parent. Any exception, such as no activity to handle the intent, shows a
        // not-available toast.
        if (target.equals(ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT)) {
            if (voiceMode) {
                try {
                    if (getParentFragment() != null)
                        getParentFragment().startActivityForResult(IntentUtils.buildSpeechIntent("Say something"), 174);
                    else
                        a(IntentUtils.buildSpeechIntent("Say something"), 174);
                } catch (Exception e) {
                    ToastUtils.showShortRes(R.string.fnct_not_available);
                }
            } else {
                hideSearchKeyboard();
                dismissSearch();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text switches to voice mode, and the icons refresh only when the mode flips. Every
        // change, including setSearchText, runs onSearchQuery.
        boolean voiceput = TextUtils.isEmpty(s);
        if (voiceput != voiceMode) {
            voiceMode = voiceput;
            refreshSearchIcons();
        }
        onSearchQuery(s.toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search, Done, Go and Next all hide the keyboard and consume the event; other actions
        // pass through.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_NEXT) {
            onEditorDone();
            return true;
        }
        return false;
    }

    protected void setSearchText(String text) {
        searchEditText.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first recognition result becomes the search text, and afterTextChanged then runs the
        // search; an empty result list sets empty text. Other results go to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 174) {
            List<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0)
                setSearchText(thingsYouSaid.get(0));
            else
                setSearchText("");
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSearchBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Picks the menu by searchActive. A nested fragment also shows the search action bar again
        // each time the menu is built while searching.
        if (!searchActive) {
            inflater.inflate(R.menu.bar_search, menu);
        } else {
            inflater.inflate(R.menu.bar_ordinal, menu);
            if (getParentFragment() != null)
                showSearchActionBar();
        }
    }

    @Override
    public void onSearchStateChanged(Boolean newState, Boolean oldState) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.itemSearch) {
            // Opening search shows the keyboard, and the item is still passed on to the
            // superclass.
            openSearch();
            showSearchKeyboard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLicenseChanged(ResolvedLicense licenseState) {
        checkAdVisibility();
    }

    public void showAdBanner() {
        int bannerHeight = getResources().getDimensionPixelOffset(R.dimen.admob_banner_height);
        // The banner height is passed as a negative offset.
        MainActivity.setBannerOffset(pullToRefreshLayout, -bannerHeight);
    }

    protected void checkAdVisibility() {
        if (!isDetachedFromActivity()) {
            ResolvedLicense licenseState = App.getInstance().license;
            AppLog.logDebug("checkShowAdView licenseState = " + licenseState + " this = " + this);
            // A nested fragment with ads enabled gets a positive banner-height offset when the
            // license is Locked, or a negative one through showAdBanner for Unlocked or Trial. A
            // fragment that is not nested never changes the offset.
            if (licenseState == ResolvedLicense.Locked) {
                if (getMainActivity().adEnabled && getParentFragment() != null) {
                    int offsetY = getResources().getDimensionPixelOffset(R.dimen.admob_banner_height);
                    MainActivity.setBannerOffset(pullToRefreshLayout, offsetY);
                }

            } else if (licenseState == ResolvedLicense.Unlocked || licenseState == ResolvedLicense.Trial) {
                if (getMainActivity().adEnabled && getParentFragment() != null)
                    showAdBanner();
            }
        }
    }
}
