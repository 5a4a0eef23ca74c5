/*
 * Builds a tabbed statistics screen from a ViewPager2 paired with a TabLayout. When the view is
 * created, the presenter calls back into setupVisibleTabs, which fills the retained tab list
 * through the add hooks and then binds the list to the pager. In this class only the goods and
 * services hooks add tabs; the others are empty overrides that a subclass of this open class can
 * replace. navigateTo selects a tab by the first path segment and forwards the rest of the path to
 * that tab's fragment. onDestroy drops the cached fragments and the list.
 */
package com.torratix.ecr.screenStatistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenStatistics.bookOfGoods.BookOfGoodsFragment
import com.torratix.ecr.screenStatistics.bookOfGoods.BookOfServicesFragment
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsFragment
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

open class StatisticsFragment : BaseFragment(), Navigable, StatisticsFragmentView {

    /**
     * Either injected through setPresenter or created lazily in onCreateView, and must be set
     * before onViewCreated runs.
     */
    private lateinit var presenter: StatisticsFragmentPresenter

    private var closedElectronicReceiptsFragment: ClosedElectronicReceiptsFragment? = null
    private var bookOfGoodsFragment: BookOfGoodsFragment? = null
    private var bookOfServicesFragment: BookOfServicesFragment? = null
    /**
     * Outlives view recreation until onDestroy, so the same TabScreen entries are reused when the
     * view is rebuilt.
     */
    val arrayListOfScreens = ArrayList<TabScreen>()

    companion object {
        val SCREEN_CLOSED_RECEIPTS: Int = R.array.route_closed_receipts

        val SCREEN_SHIFT_SUMMARY: Int = R.array.route_shift_summary

        val SCREEN_PROFORMA_INVOICES: Int = R.array.route_proforma_invoices

        const val TAG = "StatisticsFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Keeps a presenter injected through setPresenter instead of replacing it with the default
        // one.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        return inflater.inflate(R.layout.container_tabbed_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before super.onViewCreated; the view already exists here, so setupVisibleTabs can
        // call view!! safely within this lifecycle step.
        presenter.onViewCreated()
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)
    }

    override fun setupVisibleTabs() {
        // The guard stops tabs being added twice when the view is recreated, while the adapter is
        // still rebuilt for the new pager. The call order sets the tab order, so here goods is
        // index 0 and services is index 1.
        if (arrayListOfScreens.isEmpty()) {
            addClosedReceiptsFragment(arrayListOfScreens)
            addClosedElectronicReceiptsFragment(arrayListOfScreens)
            addShiftReportFragment(arrayListOfScreens)
            addPriceChangeFragment(arrayListOfScreens)
            addBookOfGoodsFragment(arrayListOfScreens)
            addBookOfServicesFragment(arrayListOfScreens)
        }
        setTabScreenAdapter(arrayListOfScreens)
    }

    // No tab is added for this screen.
    override fun addClosedReceiptsFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    // No tab is added for this screen.
    override fun addClosedElectronicReceiptsFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    // No tab is added for this screen.
    override fun addProformaFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    // No tab is added for this screen.
    override fun addShiftReportFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    // No tab is added for this screen.
    override fun addPriceChangeFragment(arrayListOfScreens: ArrayList<TabScreen>) {
    }

    /**
     * Creates the fragment only once, so every recreated adapter gets the same instance.
     */
    override fun addBookOfGoodsFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        if (bookOfGoodsFragment == null) {
            bookOfGoodsFragment = BookOfGoodsFragment()
        }
        arrayListOfScreens.add(
            TabScreen(
                bookOfGoodsFragment!!,
                getString(R.string.lbl_book_of_goods),
                "book_of_goods",
            ),
        )
    }

    override fun addBookOfServicesFragment(arrayListOfScreens: ArrayList<TabScreen>) {
        if (bookOfServicesFragment == null) {
            bookOfServicesFragment = BookOfServicesFragment()
        }
        arrayListOfScreens.add(
            TabScreen(
                bookOfServicesFragment!!,
                getString(R.string.lbl_book_of_services),
                "book_of_services",
            ),
        )
    }

    override fun setTabScreenAdapter(arrayListOfScreens: ArrayList<TabScreen>) {
        // Keeps one page on each side of the current page alive.
        view!!.findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = 1
        view!!.findViewById<ViewPager2>(R.id.pager).adapter =
            TabScreenAdapter(this, arrayListOfScreens)
        // Each new view gets its own callback, because the callback is registered on that view's
        // pager.
        setTabChangeBehavior()
        // attach() keeps tab selection and pager position in sync, and labels tab N with the title
        // of list entry N.
        TabLayoutMediator(
            view!!.findViewById<TabLayout>(R.id.tab_layout),
            view!!.findViewById<ViewPager2>(R.id.pager),
        ) { tab, position -> tab.text = arrayListOfScreens[position].title }.attach()
    }

    private fun setTabChangeBehavior() {
        view!!.findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
            // Both start at 0, which matches the pager's initial page.
            private var currentPosition: Int = 0
            private var calculatePosition: Int = 0

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Does nothing while the user is dragging, so the finger alone controls the
                // scroll.
                if (this@StatisticsFragment.view!!.findViewById<ViewPager2>(R.id.pager).scrollState == ViewPager2.SCROLL_STATE_DRAGGING) return
                // Animate only when moving to an adjacent page; jump directly otherwise.
                if (calculatePosition == -1 || calculatePosition == 0 || calculatePosition == 1) {
                    this@StatisticsFragment.view!!.findViewById<ViewPager2>(R.id.pager)
                        .setCurrentItem(currentPosition, true)
                } else {
                    this@StatisticsFragment.view!!.findViewById<ViewPager2>(R.id.pager)
                        .setCurrentItem(currentPosition, false)
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // This is the previous page minus the new page. For example, going from 0 to 3
                // gives -3, so onPageScrolled jumps there with no animation. Going from 2 to 1
                // gives 1, so it animates.
                calculatePosition = currentPosition - position
                currentPosition = position
            }
        },
        )
    }

    override fun setPresenter(presenter: StatisticsFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): StatisticsFragmentPresenter = StatisticsFragmentPresenterImpl(this)

    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        // first() throws when the path is empty, so callers must pass at least one segment.
        val target = path.first()

        val remainingPath = path.drop(1)

        whenVisible {
            // Exits quietly if the adapter is not yet bound to the pager.
            val adapter = (view!!.findViewById<ViewPager2>(R.id.pager).adapter as? TabScreenAdapter) ?: return@whenVisible
            // Does nothing if no tab matches the target.
            val (index, screen) = adapter.findTab(target) ?: return@whenVisible
            view!!.findViewById<ViewPager2>(R.id.pager).setCurrentItem(index, animated)
            // Forwards only when segments remain and the tab's fragment is Navigable. For example,
            // a path of [a, b] selects tab a and passes [b] to its fragment.
            if (remainingPath.isNotEmpty() && screen.fragment is Navigable) {
                (screen.fragment as Navigable).navigateTo(
                    path.drop(
                        1,
                    ),
                    args,
                    animated,
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing these, together with the list, makes a later setupVisibleTabs build fresh
        // fragments and tabs.
        bookOfGoodsFragment = null
        bookOfServicesFragment = null
        arrayListOfScreens.clear()
    }
}
