/*
 * Hosts a four-tab pager (audio, wall, playlists, saved) whose starting tab is chosen from the
 * VkState in the fragment arguments. initView builds the tab views and their gradient overlays,
 * picks the first page, and wires the adapter and tab strip. onActivityCreated registers with the
 * main activity, hides its action bar shadow and applies theme colours, and onDestroyView undoes
 * these steps. Page changes and scrolling set the sliding menu touch mode, register the selected
 * child page as a listener, and grow or shrink each tab's gradient. Child pages are looked up by
 * their pager tag rather than through the adapter.
 */
package ru.landaria.player.vk.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.astuetz.PagerSlidingTabStrip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import ru.landaria.player.AppConfig
import ru.landaria.player.Fragments.AbsListFragment
import ru.landaria.player.Fragments.BaseFragment
import ru.landaria.player.Helpers.BundleKeys
import ru.landaria.player.Helpers.AppLog
import ru.landaria.player.MainPageListener
import ru.landaria.player.R
import ru.landaria.player.utils.ResourceUtils
import ru.landaria.player.vk.plugin.VkPluginConstants
import ru.landaria.player.vk.plugin.VkState

class MyMusicHostFragment : BaseFragment(), ViewPager.OnPageChangeListener, MainPageListener {
    /**
     * Index of the last selected page. onPageSelected uses it to build a saved-state key pairing
     * the previous page with the new one, and skips that step when it is -1.
     */
    private var currentPage: Int = 0
    /**
     * Layout resource resolved from a theme attribute and inflated once per tab in addTab.
     */
    private var tabItemLayout: Int = 0
    /**
     * Pixel height from the theme's tab host style, read in onAttach. It stays 0 when the style
     * gives no layout_height.
     */
    private var tabHostHeight: Int = 0
    private lateinit var viewPager: ViewPager
    private lateinit var tabs: PagerSlidingTabStrip
    /**
     * Both arrays are indexed by tab position and sized to tabCount in initView. A gradient entry
     * stays null when the tab layout has no viewGradient, so every use checks for null.
     */
    private lateinit var tabViews: Array<View?>
    private lateinit var viewGradients: Array<View?>
    /**
     * The activity's shadow view, held while this fragment is shown so onDestroyView can hand it
     * back.
     */
    private var actionBarShadow: View? = null
    /**
     * Theme booleans that decide whether the indicator or the tab background is tinted with
     * AppConfig colours.
     */
    private var tabIndicatorColored: Boolean = false
    private var tabBackgroundColored: Boolean = false
    private var vkState: VkState? = null

    override val layoutResId: Int
        get() = R.layout.vk_host

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the visible page receives the result; the other pages do not.
        val fragment = getFragmentAt(viewPager.currentItem)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This reads the lateinit viewPager, so initView must already have assigned it.
        currentPage = viewPager.currentItem
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        readTabHeight(activity!!)
    }

    private fun readTabHeight(activity: Activity) {
        // The typed array holds one attribute, at index 0. It is recycled in finally, so it is
        // returned even if reading the dimension throws.
        val a = ResourceUtils.obtainStyledAttrs(activity, R.attr.tab_host_style,
                intArrayOf(android.R.attr.layout_height))
        try {
            tabHostHeight = a.getDimensionPixelSize(0, 0)
        } finally {
            a.recycle()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = mainActivity!!

        activity.addMainPageListener(this)
        // The callback answers true only while the first (audio) tab is showing.
        activity.setPageCallback {
            viewPager.currentItem == 0
        }
        tabIndicatorColored = ResourceUtils.getBoolean2(R.attr.tab_indicator_colored, activity)
        tabBackgroundColored = ResourceUtils.getBoolean2(R.attr.tab_background_colored, activity)
        if (tabIndicatorColored) {
            tabs.indicatorColor = AppConfig.indicatorColor
        }
        applyTabBackground()


        // Marks only the starting tab as activated; onPageSelected handles later changes.
        val view = tabViews[viewPager.currentItem]
        view?.isActivated = true

        actionBarShadow = activity.actionBarShadow
        // Detaches the shadow from the activity and hides it; onDestroyView restores both.
        activity.setActionBarShadow(null)

        actionBarShadow?.visibility = View.INVISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity = mainActivity
        // The listener, page callback and shadow are always restored. Touch mode is reset only
        // when the panel is not expanded.
        if (activity != null) {
            activity.removeMainPageListener(this)
            activity.setPageCallback(null)
            actionBarShadow?.visibility = View.VISIBLE
            activity.setActionBarShadow(actionBarShadow)
            if (!activity.isPanelExpanded()) {
                activity.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
            }
            activity.setTabHostHeight(0)
            activity.setOnPanelCallback(null)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // When position equals the current item, the drag goes toward the next page. For example,
        // with current 1 and offset 0.3, tab 2 gets 0.3 and tab 1 gets 0.7. On the last tab,
        // nextIndex equals tabCount and nothing changes. Otherwise the drag goes back. For
        // example, with current 2 and offset 0.8, tab 2 gets 0.8 and tab 1 gets 0.2.
        val lastIndex = viewPager.currentItem
        if (lastIndex == position) {
            val nextIndex = lastIndex + 1
            if (nextIndex == tabCount) return
            setGradientAlpha(nextIndex, positionOffset)
            setGradientAlpha(lastIndex, 1f - positionOffset)
        } else {
            val nextIndex = if (lastIndex == 0) 1 else lastIndex - 1
            setGradientAlpha(lastIndex, positionOffset)
            setGradientAlpha(nextIndex, 1f - positionOffset)
        }
    }

    /**
     * Returns null when no fragment has that tag or the lookup or cast throws. Errors are logged,
     * not rethrown.
     */
    private fun getFragmentAt(index: Int): AbsListFragment<*, *, *>? {
        var fragment: AbsListFragment<*, *, *>? = null
        try {
            // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
            fragment = childFragmentManager.findFragmentByTag("android:switcher:" + R.id.pagerTabs + ":" + index) as AbsListFragment<*, *, *>?
        } catch (e: Exception) {
            AppLog.logError(e)
        }

        return fragment
    }

    override fun onPageSelected(position: Int) {
        val activity = mainActivity!!
        val menu = activity.slidingMenu
        // Only the first tab lets the sliding menu open by swiping anywhere; on the other tabs,
        // swiping it open is disabled.
        if (position == 0)
            menu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
        else
            menu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE

        val page = getFragmentAt(position)

        // The newly selected page is registered as a track and state listener. Saving state uses
        // class name plus index as keys, so page 0 of class X gives "X0".
        if (page != null && !page.isFragmentDetached) {
            page.onSelected()
            activity.addTrackListener(page)
            activity.addStateListener(page)
            if (currentPage != -1) {
                val fragment = getFragmentAt(currentPage)!!
                activity.saveFragmentState(fragment.javaClass.name + currentPage, page.javaClass.name + position)
            }
        }
        currentPage = position
        // After 100 ms, the activated flags and gradients are set to their final values: 1 for the
        // selected tab and 0 for the rest. This clears partial values left by onPageScrolled.
        viewPager.postDelayed({
            for (i in 0 until tabCount) {
                val tab = tabViews[i]
                tab?.isActivated = i == position
                setGradientAlpha(i, if (i == position) 1f else 0f)
            }
        }, 100)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    fun isCurrentFragment(fragment: Fragment): Boolean {
        // Compares with equals against the visible page, which may be null.
        return fragment == getFragmentAt(viewPager.currentItem)
    }

    fun indexOfFragment(fragment: Fragment): Int {
        // Uses identity comparison. It returns 0 when nothing matches, the same as the audio tab's
        // index.
        for (i in 0 until tabCount) {
            if (fragment === getFragmentAt(i)) {
                return i
            }
        }
        return 0
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        // Re-tints after a colour change. Only the visible child page receives the filter.
        if (!isFragmentDetached) {
            val fragment = getFragmentAt(viewPager.currentItem)
            fragment?.applyColorFilter(filter)
            if (tabIndicatorColored) {
                tabs.indicatorColor = AppConfig.indicatorColor
            }
            applyTabBackground()
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        viewPager = view.findViewById<View>(R.id.pagerTabs) as ViewPager
        // A limit of 4 with four tabs keeps every page alive, so getFragmentAt can find any of
        // them, as the panel callback below needs.
        viewPager.offscreenPageLimit = 4
        tabs = view.findViewById<View>(R.id.tabs) as PagerSlidingTabStrip

        vkState = arguments!!.getParcelable(BundleKeys.vkState)
        AppLog.logDebug("myMusicHostFragment state = " + vkState)
        val type = vkState!!.type
        val scroll: Int
        // Maps the state type to a starting tab: wall states give 1, playlists 2, saved 3, and
        // anything else 0. For example, friendPlaylistsState opens on tab 2.
        if (type == VkPluginConstants.myWallState || type == VkPluginConstants.friendWallState || type == VkPluginConstants.groupWallState) {
            scroll = 1
        } else if (type == VkPluginConstants.myPlaylistsState || type == VkPluginConstants.friendPlaylistsState || type == VkPluginConstants.groupPlaylistsState) {
            scroll = 2
        } else if (type == VkPluginConstants.mySavedState || type == VkPluginConstants.friendSavedState || type == VkPluginConstants.groupSavedState) {
            scroll = 3
        } else {
            scroll = 0
        }
        tabViews = arrayOfNulls(tabCount)
        viewGradients = arrayOfNulls(tabCount)
        tabItemLayout = ResourceUtils.resolveAttrResId(R.attr.tab_item_layout, activity!!)
        var tabName = getString(R.string.audio)
        // Indices 0 to 3 fill tabViews and viewGradients. The outer tabs take the left and right
        // backgrounds, and the inner two take the middle one.
        addTab(R.attr.tab_icon_audio, tabName, 0, scroll, R.attr.tab_constant_bg_left)
        tabName = getString(R.string.wall)
        addTab(R.attr.tab_icon_wall, tabName, 1, scroll, R.attr.tab_constant_bg_middle)
        tabName = getString(R.string.Playlists)
        addTab(R.attr.tab_icon_playlist, tabName, 2, scroll, R.attr.tab_constant_bg_middle)
        tabName = getString(R.string.saved)
        addTab(R.attr.tab_icon_saved, tabName, 3, scroll, R.attr.tab_constant_bg_right)
        val mainActivity = mainActivity
        val panel = if (mainActivity == null) null else mainActivity.slidingPanel
        // The touch mode follows the starting tab, as in onPageSelected, unless the panel's f()
        // returns true.
        if (mainActivity == null || panel == null || !panel.f()) {
            if (scroll == 0)
                mainActivity!!.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
            else
                mainActivity!!.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
        }
        val adapter = MyMusicPagerAdapter(this, childFragmentManager)

        viewPager.adapter = adapter
        // Selects the starting page without animation before the strip is attached. The strip then
        // forwards pager events to this fragment.
        viewPager.setCurrentItem(scroll, false)

        tabs.setViewPager(viewPager)
        tabs.setOnPageChangeListener(this)

        mainActivity!!.setTabHostHeight(tabHostHeight)

        // On each panel callback, the tab height is re-sent and every page that can be found is
        // asked to refreshData. The callback returns true.
        mainActivity.setOnPanelCallback {
            val activity = this@MyMusicHostFragment.mainActivity
            activity?.setTabHostHeight(tabHostHeight)
            val fragments = (0 until tabCount).map { getFragmentAt(it) }
            for (fragment in fragments) {
                fragment?.refreshData()
            }
            true
        }
    }


    /**
     * When the background is coloured, the strip's background is replaced by a gradient if
     * colorToGradient returns one, and the AppConfig filter is then applied. Otherwise, each tab's
     * gradient overlay is filtered and invalidated so it redraws.
     */
    private fun applyTabBackground() {
        if (tabBackgroundColored) {
            val tabBg = tabs.background
            val tinted = ResourceUtils.colorToGradient(tabBg)
            if (tinted != null) {
                tabs.setBackgroundDrawable(tinted)
            }
            tabs.background.colorFilter = AppConfig.colorFilter
        } else {
            val colorFilter = AppConfig.colorFilter
            for (gr in viewGradients) {
                if (gr != null) {
                    val dr = gr.background
                    if (dr != null) {
                        dr.colorFilter = colorFilter
                        gr.invalidate()
                    }
                }
            }
        }
    }

    private fun setGradientAlpha(index: Int, alpha: Float) {
        // One value drives alpha and both scales, so the gradient fades and shrinks together; 0
        // hides it fully.
        val gradient = viewGradients[index]
        if (gradient != null) {
            gradient.scaleY = alpha
            gradient.alpha = alpha
            gradient.scaleX = alpha
        }
    }

    private fun addTab(iconAttr: Int, title: String, index: Int, selectedIndex: Int, background: Int) {
        val tabView = LayoutInflater.from(activity).inflate(tabItemLayout, null)
        val image = tabView.findViewById<View>(R.id.imageIcon) as ImageView
        image.setImageResource(ResourceUtils.resolveAttrResId(iconAttr, activity!!))
        val textView = tabView.findViewById<View>(R.id.textTab) as TextView
        textView.text = title
        // Width 0 with weight 1 gives each tab an equal share of the strip.
        tabView.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)

        val viewGradient = tabView.findViewById<View>(R.id.viewGradient)

        tabViews[index] = tabView
        if (viewGradient != null) {
            viewGradients[index] = viewGradient
            // Only the selected tab starts visible. Here only scaleY is set, and scaleX keeps its
            // default until setGradientAlpha runs.
            if (selectedIndex == index) {
                viewGradient.alpha = 1f
                viewGradient.scaleY = 1f
            } else {
                viewGradient.alpha = 0f
                viewGradient.scaleY = 0f
            }
        }
        tabView.setBackgroundDrawable(ResourceUtils.getDrawableOrNull(background, activity!!))
    }

    companion object {
        /**
         * A shared companion value that sizes the tab arrays and bounds every loop over pages.
         */
        private var tabCount = 4
    }
}
