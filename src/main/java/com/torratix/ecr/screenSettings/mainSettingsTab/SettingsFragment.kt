/*
 * Hosts the settings screen as a tab pager. The presenter asks this fragment to build its list of
 * TabScreen entries, which then feeds a TabScreenAdapter and a TabLayoutMediator that labels each
 * tab. Tabs can be switched by path-based navigation through navigateTo, by local broadcasts that
 * carry a position while the fragment is resumed, or by the user, and a page callback decides
 * whether a switch animates. The screen list survives view recreation and is only cleared in
 * onDestroy. Subclasses supply the settings tabs through the open add hooks.
 */
package com.torratix.ecr.screenSettings.mainSettingsTab

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.screenSettingsTest.TestTabFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.container_tabbed_screen.*

open class SettingsFragment : BaseFragment(), SettingsFragmentView, Navigable {

    // Set either from outside through setPresenter or lazily in onCreateView, and it must be
    // initialized before onViewCreated uses it.
    private lateinit var presenter: SettingsFragmentPresenter
    // Holds the tab entries the adapter shows. It outlives the view, so setupVisibleTabs fills it
    // only when it is empty and onDestroy clears it.
    val arrayListOfScreens = ArrayList<TabScreen>()


    // Active only between onResume and onPause. A missing position extra falls back to 0, the
    // first tab.
    private val itemPositionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val selectedItem = intent.getIntExtra(Broadcasts.EXTRA_POSITION, 0)
                openScreen(selectedItem)
            }
        }
    }

    override fun setPresenter(presenter: SettingsFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SettingsFragmentPresenter {
        presenter = SettingsFragmentPresenterImpl(this)
        return presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Skips creation when setPresenter already supplied one, so an injected presenter is not
        // replaced.
        if (!this::presenter.isInitialized) {
            createPresenter()
        }
        return inflater.inflate(R.layout.container_tabbed_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter calls back into setupVisibleTabs here, which needs the inflated pager and
        // tab layout.
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
    }

    // The add calls run in a fixed order that becomes the tab order. In this class only
    // addTestFragment adds anything, so a subclass must override the other hooks to show settings
    // tabs. The adapter is rebuilt on every call, even when the list was kept.
    override fun setupVisibleTabs() {
        if (arrayListOfScreens.isEmpty()) {
            addSettingsGeneralTabFragment(arrayListOfScreens)
            addSettingsCompanyTabFragment(arrayListOfScreens)
            addSettingsDeviceTabFragment(arrayListOfScreens)
            addSettingsLicenseTabFragment(arrayListOfScreens)
            addTestFragment(arrayListOfScreens)
        }
        setTabScreenAdapter(arrayListOfScreens)
    }

    override fun addSettingsGeneralTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {

    }

    override fun addSettingsCompanyTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addSettingsDeviceTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addSettingsLicenseTabFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun addTestFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // Adds the test tab only when the application object is this app's Application and its
        // useTestFragment flag is true. A fragment with no context adds nothing.
        if ((context?.applicationContext as? Application)?.useTestFragment == true) {
            arrayListOfScreens.add(TabScreen(TestTabFragment(), "Test", "test"))
        }
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {
        val fragment = this
        // -1 is ViewPager2's OFFSCREEN_PAGE_LIMIT_DEFAULT, which leaves page retention to the
        // underlying RecyclerView's caching.
        pager.offscreenPageLimit = -1
        val adapter = TabScreenAdapter(this, arrayListOfScreens)
        pager.adapter = adapter
        setTabChangeBehavior()

        TabLayoutMediator(
            tab_layout,
            pager
        ) { tab: TabLayout.Tab, position: Int ->
            val tabTitle = context?.getString(R.string.settings_tab_company)
            // The company tab gets an animated icon while the ECR cannot be used yet
            if ((context as? MainActivity)?.canUseEcr() == false && tabTitle == arrayListOfScreens[position].title) {
                tab.customView = fragment.createTabView(arrayListOfScreens[position].title)
            } else
                tab.text = arrayListOfScreens[position].title
        }.attach()
    }

    // Makes a tab change animate only when it moves by one page. onPageSelected stores the jump as
    // old minus new position, and the next onPageScrolled applies the selection again: going from
    // 0 to 1 gives -1 and a smooth scroll, while going from 0 to 3 gives -3 and a direct jump to
    // page 3.
    private fun setTabChangeBehavior() {
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            private var currentPosition = 0
            private var calculatePosition = 0

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Switches to an adjacent tab are animated, longer jumps are not
                if (calculatePosition != 0) when (calculatePosition) {
                    0, 1, -1 -> pager.setCurrentItem(currentPosition, true)
                    else -> pager.setCurrentItem(currentPosition, false)
                }
                // Acts once per selection, so later scroll frames and swipes are left alone.
                calculatePosition = 0
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // This is zero when the same page is selected again, and then onPageScrolled
                // changes nothing.
                calculatePosition= currentPosition - position
                currentPosition = position
            }
        })
    }

    // Inflated without a parent because TabLayout adopts it as the tab's custom view. If the ECR
    // can be used, the animation is stopped and no icon is set; otherwise the arrow animation
    // loops on the icon.
    private fun createTabView(title: String): View {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_tab_layout, null)
        val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = title
        titleTextView.setTextColor(resources.getColor(R.color.colorTabsText))
        val context = this.context
        context?.let {
            // A main-looper handler lets the end callback restart the animation on a later
            // main-thread message instead of from inside the callback.
            val handler = Handler(Looper.getMainLooper())
            val animatedDrawable =
                AnimatedVectorDrawableCompat.create(context, R.drawable.ic_arrow_left_anim)
            if ((this.context as? MainActivity)?.canUseEcr() == true) {
                animatedDrawable?.stop()
            } else {
                // Restart the animation each time it ends so it loops
                animatedDrawable?.registerAnimationCallback(object :
                    Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        handler.post { animatedDrawable.start() }
                    }
                })
                iconImageView.setImageDrawable(animatedDrawable)
                animatedDrawable?.start()
            }
        }
        return view
    }

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // path must be non-empty, since first() throws on an empty list. For a path ["a", "b"],
        // the tab found for "a" is selected and ["b"] is passed on to its fragment if that
        // fragment is Navigable.
        val tab = path.first()
        val remainingPath = path.drop(1)

        whenVisible {
            (pager.adapter as? TabScreenAdapter)?.also { adapter ->
                adapter.findTab(tab)?.also {
                    val (position, screen) = it
                    pager.setCurrentItem(position, animated)

                    if (remainingPath.isNotEmpty() && screen.fragment is Navigable) {
                        screen.fragment.navigateTo(path.drop(1), args, animated)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        context?.applicationContext?.let {
            // Using the application context gives the same LocalBroadcastManager instance in
            // onResume and onPause, so unregistering removes what was registered.
            LocalBroadcastManager.getInstance(it).registerReceiver(
                itemPositionReceiver,
                IntentFilter(Broadcasts.ACTION_SCREEN_POSITION).apply {
                    addCategory(Broadcasts.CATEGORY_SETTINGS)
                }
            )
        }
    }

    override fun onPause() {
        super.onPause()
        context?.applicationContext?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(itemPositionReceiver)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Emptying the list lets the next creation rebuild the tabs from scratch through
        // setupVisibleTabs.
        arrayListOfScreens.clear()
    }

    // Used by the broadcast receiver, and the position is a page index into the adapter's list.
    fun openScreen(position: Int) {
        pager.currentItem = position
    }

    // The action, category and extra key that a sender must use to switch the settings tab through
    // a local broadcast.
    object Broadcasts {
        const val CATEGORY_SETTINGS = "com.torratix.ecr.SETTINGS"
        const val ACTION_SCREEN_POSITION = "com.torratix.ecr.CHOOSE_SCREEN_POSITION"
        const val EXTRA_POSITION = "com.torratix.ecr.EXTRA_POSITION"
    }

    companion object {
        const val TAG = "SettingsFragment"
        const val COMPANY_AND_ESTABLISHMENT_POSITION = 0
    }
}
