/*
 * Builds a settings screen whose tabs depend on the current user's permissions, shown in a
 * ViewPager2 linked to a TabLayout. onCreate makes sure a presenter exists, and onViewCreated
 * calls the presenter, which calls back setupVisibleTabs. That method fills arrayListOfScreens
 * once through the add methods and passes it to setTabScreenAdapter, which wires up the adapter,
 * the tab mediator, the page-change callback and the "more tabs" button. The list, the adapter and
 * the mediator are shared fields, and onDestroy empties the list and the adapter. navigateTo
 * selects a tab by its identifier and passes the rest of the path to that tab's fragment if it is
 * Navigable.
 */
package com.torratix.ecr.screenSettings.screenSettingsCompany

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.MainActivity
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.screenSettings.fiscalization.FiscalizationFragment
import com.torratix.ecr.screenSettings.partners.PartnersFragment
import com.torratix.ecr.screenSettings.userList.UserListFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

open class SettingsCompanyTabFragment : BaseViewStubFragment(), SettingsCompanyTabView,
    Navigable {

    //region Properties
    private lateinit var presenter: SettingsCompanyTabPresenter
    /**
     * Set on every setTabScreenAdapter call; it links the innerTabLayout tabs to the innerPager
     * pages and supplies each tab's title or custom view.
     */
    var tabMediator: TabLayoutMediator? = null
    var tabScreenAdapter: TabScreenAdapter? = null
    /**
     * Shared tab list that setupVisibleTabs fills only while it is empty, so calling it again
     * reuses the same TabScreen entries instead of appending duplicates.
     */
    val arrayListOfScreens = arrayListOf<TabScreen>()
    //endregion

    //region Base Methods
    override fun setPresenter(presenter: SettingsCompanyTabPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): SettingsCompanyTabPresenter {
        this.presenter = SettingsCompanyTabPresenterImpl(this)
        return this.presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter already supplied through setPresenter is kept; only when none was set is the
        // default implementation built.
        if (!this::presenter.isInitialized) {
            createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int = R.layout.container_inner_tabbed_screen

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Through the presenter this reaches setupVisibleTabs, which calls requireView(), so it
        // must run only once the view exists.
        this.presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        // Empties the adapter's tab list and notifies it, then empties this fragment's own list.
        tabScreenAdapter?.tabScreens?.clear()
        tabScreenAdapter?.notifyDataSetChanged()
        arrayListOfScreens.clear()
        super.onDestroy()
    }
    //endregion

    //region Open Methods
    override fun setupVisibleTabs() {
        // The call order fixes the tab order: partners, establishment, users, fiscalization, then
        // the second fiscalization tab. For example, a user with only READ_FISCALIZATION gets
        // users followed by fiscalization, because the establishment and second fiscalization
        // methods add nothing here.
        if (arrayListOfScreens.isEmpty()) {
            addPartnerFragment(arrayListOfScreens)
            addCompanyEstablishmentFragment(arrayListOfScreens)
            addUserListFragment(arrayListOfScreens)
            addFiscalizationFragment(arrayListOfScreens)
            addFiscalization2Fragment(arrayListOfScreens)
        }

        setTabScreenAdapter(arrayListOfScreens)
    }

    override fun addPartnerFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // Either partner permission is enough, so a user who holds only DELETE_PARTNER still gets
        // the tab.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER) || ecrModel.userService.currentUserHasPermission(
                AppPermission.DELETE_PARTNER)
        ) {
            arrayListOfScreens.add(
                TabScreen(
                    PartnersFragment(),
                    getString(R.string.settings_partners),
                    IDENTIFIER_PARTNERS
                )
            )
        }
    }

    /**
     * The users tab; its arguments turn off the list's padding inside this tab container.
     */
    override fun addUserListFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        val userListFragment = UserListFragment()
        val args = Bundle()
        args.putBoolean(IS_PADDING_ENABLED, false)
        userListFragment.arguments = args
        arrayListOfScreens.add(
            TabScreen(
                userListFragment,
                getString(R.string.settings_tab_users),
                IDENTIFIER_USERS
            )
        )
    }

    override fun addFiscalizationFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        // This permission is checked by its string name, unlike the AppPermission values used for
        // partners.
        if (ecrModel.userService.currentUserHasPermission("READ_FISCALIZATION")) {
            arrayListOfScreens.add(
                TabScreen(
                    FiscalizationFragment(),
                    getString(R.string.fiscalization_label),
                    IDENTIFIER_FISCALIZATION
                )
            )
        }
    }

    /**
     * Adds no tab here; the method is open, so a subclass can supply one.
     */
    override fun addFiscalization2Fragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        // A child may attach before this fragment's view exists, so the view may be null here.
        val tabLayout = view?.findViewById<TabLayout>(R.id.innerTabLayout)

        // canScrollHorizontally(1) is true when the tab strip extends past its right edge, meaning
        // some tabs are off-screen; this only shows the hint and never hides it.
        if (tabLayout?.canScrollHorizontally(1) == true) {
            view?.findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.isVisible =
                true
        }
    }

    private fun createTabView(title: String): View {
        // Inflated with no parent, so the root's layout params are not applied; the view becomes a
        // tab's custom view.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.custom_tab_layout, null)

        val iconImageView: ImageView = view.findViewById(R.id.iconImageView)
        val titleTextView: TextView = view.findViewById(R.id.titleTextView)

        titleTextView.text = title

        context?.let { context ->
            val handler = Handler(Looper.getMainLooper())

            // create can return null, hence the safe calls on arrowAnimation below.
            val arrowAnimation = AnimatedVectorDrawableCompat.create(context, R.drawable.ic_arrow_left_anim)
            // When canUseEcr is true, the animation is stopped and never set on the icon, so the
            // icon keeps the layout's own drawable.
            if ((this.context as? MainActivity)?.canUseEcr() == true) {
                arrowAnimation?.stop()
            } else {
                // Restart the arrow animation whenever it ends so it keeps looping
                arrowAnimation?.registerAnimationCallback(object :
                    Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        // Posting to the main looper restarts the animation after the end callback
                        // has returned, not from inside it.
                        handler.post {
                            arrowAnimation.start()
                        }
                    }
                })

                iconImageView.setImageDrawable(arrowAnimation)
                arrowAnimation?.start()
            }
        }



        return view
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {

        // A new adapter is built over the given list every time this runs.
        tabScreenAdapter = TabScreenAdapter(this, arrayListOfScreens)

        requireView().findViewById<ViewPager2>(R.id.innerPager).apply {
            offscreenPageLimit = ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
            adapter = tabScreenAdapter
        }

        // Each call to setTabScreenAdapter registers another page-change callback and, further
        // below, another tab-selected listener.
        setTabChangeBehavior()

        val fragment = this
        tabMediator = TabLayoutMediator(
            requireView().findViewById(R.id.innerTabLayout),
            requireView().findViewById(R.id.innerPager)
        ) { tab, position ->

            val fiscalizationLabel = fragment.context?.getString(R.string.fiscalization_label)

            // Only the tab whose title equals the localized fiscalization label gets the animated
            // custom view, and only when the context is a MainActivity whose canUseEcr returns
            // false. Because matching is by title, any tab with the same title would get the view
            // too.
            if ((this.context as? MainActivity)?.canUseEcr() == false && fiscalizationLabel == arrayListOfScreens[position].title) {
                tab.customView = createTabView(arrayListOfScreens[position].title)
            } else {
                tab.text = arrayListOfScreens[position].title
            }

        }
        tabMediator?.attach()
        requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)
            ?.setOnClickListener {
                // arrayListOfScreens.size is one past the last page, and ViewPager2 clamps it, so
                // with 4 tabs this scrolls to page 3, the last tab. The button is then hidden.
                fragment.requireView()
                    .findViewById<ViewPager2>(R.id.innerPager)?.setCurrentItem(
                        arrayListOfScreens.size,
                        true
                    )
                fragment.requireView()
                    .findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.isVisible = false
            }

        requireView().findViewById<TabLayout>(R.id.innerTabLayout)
            ?.addOnTabSelectedListener(tabListener)

        // Keeps the button in step with the strip's scroll position: visible while more tabs lie
        // to the right, hidden once the strip reaches its right end.
        requireView().findViewById<TabLayout>(R.id.innerTabLayout)?.setOnScrollChangeListener(
            object : RecyclerView.OnScrollListener(), View.OnScrollChangeListener {
                override fun onScrollChange(
                    v: View?,
                    scrollX: Int,
                    scrollY: Int,
                    oldScrollX: Int,
                    oldScrollY: Int
                ) {
                    if (v?.canScrollHorizontally(1) == true) {
                        requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.isVisible = true
                    } else {
                        requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)?.isVisible = false
                    }
                }
            })
    }

    /**
     * Repeats the scroll check when a tab is selected, since selecting a tab can move the strip;
     * the button is set to GONE rather than hidden with INVISIBLE.
     */
    val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            if (tab?.parent?.canScrollHorizontally(1) == true) {
                requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)
                    ?.let { it.visibility = View.VISIBLE }
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.hasMoreTabsButton)
                    ?.let { it.visibility = View.GONE }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    private fun setTabChangeBehavior() {
        requireView().findViewById<ViewPager2>(R.id.innerPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Previous page minus the newly selected page; for example, moving from page 3 to
                // page 1 gives 2.
                private var calculatePosition = 0
                private var currentPosition = 0
                private var pendingJump = false

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                    // pendingJump limits the jump below to the first scroll frame after each
                    // onPageSelected.
                    if (!pendingJump) return
                    pendingJump = false
                    // Only animate when moving to a neighbouring page
                    if (calculatePosition == -1 || calculatePosition == 0 || calculatePosition == 1) {
                        // This runs once after each page selection, not on every scroll
                        // frame.
                        requireView().findViewById<ViewPager2>(R.id.innerPager)
                            .setCurrentItem(currentPosition, true)
                    } else {
                        // Jumps of more than one page, such as from 0 to 3 (calculatePosition -3),
                        // snap there without animation instead of scrolling through the pages in
                        // between.
                        requireView().findViewById<ViewPager2>(R.id.innerPager)
                            .setCurrentItem(currentPosition, false)
                    }
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Must be computed before currentPosition is overwritten with the new page.
                    calculatePosition = currentPosition - position
                    currentPosition = position
                    pendingJump = true
                }
            })
    }
    //endregion

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // The path must be non-empty, because first() throws NoSuchElementException on an empty
        // list.
        val (firstNode, remainingPath) = path.first() to path.drop(1)
        whenVisible {
            val adapter = requireView().findViewById<ViewPager2>(R.id.innerPager).adapter
            val stubAdapter = adapter as? TabScreenAdapter
            // If findTab returns null, for example because a permission left that tab out, nothing
            // is selected or forwarded.
            val tab = stubAdapter?.findTab(firstNode)
            tab?.let {
                val (index, tabScreen) = it
                requireView().findViewById<ViewPager2>(R.id.innerPager)
                    .setCurrentItem(index, animated)
                val fragment = tabScreen.fragment
                // Forwards only when path segments remain and the tab's fragment can handle them.
                if (remainingPath.isNotEmpty() && fragment is Navigable) {
                    fragment.navigateTo(remainingPath, args, animated)
                }
            }
        }
    }

    /**
     * Adds no tab here; the method is open, so a subclass can supply one.
     */
    override fun addCompanyEstablishmentFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    /**
     * The IDENTIFIER_ values are passed as the third TabScreen argument for each tab, and
     * IS_PADDING_ENABLED is the argument key given to UserListFragment.
     */
    companion object {
        const val IS_PADDING_ENABLED = "isPaddingEnabled"
        const val IDENTIFIER_PARTNERS = "partners"
        const val IDENTIFIER_FISCALIZATION = "fiscalization"
        const val IDENTIFIER_USERS = "users"
        const val IDENTIFIER_ESTABLISHMENT = "establishment"
        val SCREEN_PARTNERS = R.array.route_partners
        val SCREEN_USERS = R.array.route_users
        val SCREEN_FISCALIZATION = R.array.route_fiscalization
        val SCREEN_ESTABLISHMENT = R.array.route_company
    }
}
