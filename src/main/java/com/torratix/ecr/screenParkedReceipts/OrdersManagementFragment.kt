/*
 * Shows one tab per table location plus a final tab of all parked orders, held in a ViewPager2
 * whose tab strip is kept in step by TabLayoutMediator. onViewCreated reads the navigation
 * argument, builds the tabs, locks the main drawer and wires the edit button to a popup with two
 * actions. Editing tables sends a local broadcast carrying the id of the location on the current
 * tab, while managing locations opens a dialog whose dismissal with changes rebuilds every tab.
 * navigateTo selects a tab by its identifier and passes the rest of the path on to that tab's
 * fragment when it is Navigable.
 */
package com.torratix.ecr.screenParkedReceipts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.ViewPager2

import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.TabScreen
import com.torratix.ecr.views.tabScreen.TabScreenAdapter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.TableLocation
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.ArrayList

class OrdersManagementFragment : BaseFragment(),
    Navigable, TableLocationsManagementDialogFragmentDelegate {

    companion object {
        const val TAG = "OrdersManagementFragment"
        val NAVIGATE_ROUTES_TABLES = R.array.route_tables
        val NAVIGATE_ROUTES_ORDERS = R.array.route_standalone
        const val KEY_IDENTIFIER_TABLE = "table_location"
        const val KEY_IDENTIFIER_STANDALONE = "standalone"
        /**
         * Menu ids matched in setOnItemClickListener; they are independent of list positions.
         */
        const val MENU_ITEM_EDIT_TABLES = 0
        const val MENU_ITEM_EDIT_LOCATIONS = 1
    }

    val args: OrdersManagementFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orders_management, container, false)
    }

    /**
     * Null when the navigation argument carries no order id, otherwise that id wrapped in an
     * EntityId.
     */
    var orderIdFromCashRegister: EntityId? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The edit button is hidden here without the receipt permission and again below when table
        // management is off, so either condition alone hides it.
        if (!ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_RECEIPT))
            view.findViewById<MaterialButton>(R.id.editButton).visibility = View.GONE

        orderIdFromCashRegister = args.orderId?.let { EntityId(it) }
        // Runs before the base class setup and reads the view through view!!, so it depends on
        // onCreateView having returned the inflated layout.
        setupVisibleTabs()
        super.onViewCreated(view, savedInstanceState)

        hostActivity(this).mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        view.findViewById<MaterialButton>(R.id.mainMenuButton)?.isVisible = Device.isPhone()

        if (!(context?.applicationContext as Application).tableManagementEnabled) {
            view.findViewById<MaterialButton>(R.id.editButton)?.visibility = View.GONE
        }

        // The listener is attached even when the button was hidden; it then simply cannot be
        // tapped.
        view.findViewById<MaterialButton>(R.id.editButton)?.setOnClickListener {
            context?.let { ctx ->
                showEditSpinner(ctx, it)
            }
        }

        // Titles resolve to null if no context is attached, and MenuItem then prints "?".
        addMenuItems()
    }

    var menuItems = ArrayList<MenuItem>()

    /**
     * toString returns the title, or "?" when the title string could not be resolved.
     */
    class MenuItem(val id: Int, val title: String?) {
        override fun toString(): String {
            return title ?: "?"
        }
    }

    fun addMenuItems() {
        // Clearing first keeps repeated calls from adding the two entries twice.
        menuItems.clear()
        menuItems.add(MenuItem(MENU_ITEM_EDIT_TABLES, context?.resources?.getString(R.string.parked_orders_edit_tables)))
        menuItems.add(MenuItem(MENU_ITEM_EDIT_LOCATIONS, context?.resources?.getString(R.string.parked_orders_edit_locations)))
    }

    private fun showEditSpinner(context: Context, originView: View) {
        val adapter = Spinner.SpinnerAdapter(context, R.layout.holder_spinner_item, menuItems)

        // Show the menu as a non-modal popup anchored to the button.
        val popup = ListPopupWindow(context)
        popup.anchorView = originView
        popup.isModal = false
        popup.setContentWidth(context.resources.getDimensionPixelSize(R.dimen.table_management_menu_width))
        popup.setAdapter(adapter)

        // The adapter was built from menuItems, so the clicked position indexes that list
        // directly.
        popup.setOnItemClickListener { _, _, position, _ ->
            setOnItemClickListener(position)
            popup.dismiss()
        }
        popup.show()
    }

    /**
     * Positions are translated to menu ids; an id matching neither constant does nothing.
     */
    fun setOnItemClickListener(index: Int) {
        when (menuItems[index].id) {
            MENU_ITEM_EDIT_TABLES -> {
                editLocation()
            }
            MENU_ITEM_EDIT_LOCATIONS -> {
                manageLocations()
            }
        }
    }

    fun manageLocations() {
        val tableLocationDialog = TableLocationsManagementDialogFragment()
        // Registers this fragment as the delegate, so the dialog reports back through
        // dialogDidDismiss.
        tableLocationDialog.configure(this)
        // Back presses and outside taps cannot close the dialog, so it ends only through its own
        // controls.
        tableLocationDialog.isCancelable = false
        tableLocationDialog.show(parentFragmentManager, "locationsManager")
    }

    /**
     * Tabs are built in tableLocations order with the orders tab appended last, so a pager index
     * inside the list's range names a location. With three locations, tabs 0 to 2 are locations;
     * tab 3 gives 3 > lastIndex 2, which shows the "choose location" snack. With no locations,
     * lastIndex is -1, so even index 0 falls through to the "no location" snack.
     */
    fun editLocation() {

        context?.let { ctx ->
            val tablePosition = view!!.findViewById<ViewPager2>(R.id.pager).currentItem

            val list = tableLocations

            val tableLocation = if (tablePosition >= 0 && tablePosition <= list.lastIndex){
                list[tablePosition]
            } else {
                if (tableLocations.isNullOrEmpty()){
                    context?.let { ctx ->
                        Snack.build(ctx)
                            .setText(getString(R.string.table_locations_no_location))
                            .setBackgroundColor(Snack.COLOR_INFO)
                            .show()
                    }
                } else {
                    context?.let { ctx ->
                        Snack.build(ctx)
                            .setText(getString(R.string.table_locations_choose_location))
                            .setBackgroundColor(Snack.COLOR_INFO)
                            .show()
                    }
                }
                null
            }

            tableLocation?.let {
                // Only receivers registered in this process with LocalBroadcastManager for this
                // action and category receive the location id.
                val intent = Intent("com.torratix.ecr.LOCATION_EDIT")
                intent.addCategory("com.torratix.ecr.LOCATION")
                intent.putExtra("com.torratix.ecr.EXTRA_TABLE_LOCATION_ID", it.id)
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
            }
        }
    }

    /**
     * Snapshot taken in setupVisibleTabs; editLocation resolves pager indexes against it, so it
     * must be replaced whenever the tabs are rebuilt.
     */
    private var tableLocations: List<TableLocation> = emptyList()

    private fun setupVisibleTabs() {
        val tabs = ArrayList<TabScreen>()

        //Table Locations tabs:
        tableLocations = ecrModel.configService.config.tableLocation.getAllLocations()
        // Every location gets a tab, one with a null name under the tables title, so the tab index
        // matches tableLocations.
        for (tableLocation in tableLocations) {
            // A location with a null name is titled with the generic tables string, so tab indexes
            // still line up with tableLocations.
            tabs.add(
                TabScreen(
                    fragment = TableLocationFragment.newInstance(tableLocation),
                    title = tableLocation.name ?: getString(R.string.parked_orders_tables),
                    identifier = KEY_IDENTIFIER_TABLE

                )
            )
        }

        //Orders tab:
        tabs.add(
            TabScreen(
                fragment = ParkedReceiptsFragment(),
                title = getString(R.string.parked_orders_all),
                identifier = KEY_IDENTIFIER_STANDALONE
            )
        )

        // A new adapter is created on every rebuild, replacing the previous tab fragments.
        val tabsAdapter = TabScreenAdapter(this, tabs)
        // Swiping is disabled, so pages change only through the tab strip or navigateTo.
        view!!.findViewById<ViewPager2>(R.id.pager).isUserInputEnabled = false
        view!!.findViewById<ViewPager2>(R.id.pager).adapter = tabsAdapter
        // The mediator callback runs for each tab position; it sets the tab text and registers a
        // selection listener on the tab layout.
        TabLayoutMediator(view!!.findViewById(R.id.tabLayout), view!!.findViewById(R.id.pager))
        { tab, position ->
            view!!.findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // When a tab is selected, child fragments that are not currently visible
                        // are refreshed: location fragments reload their state and the parked
                        // receipts fragment invalidates its table.
                        if (childFragmentManager.fragments.size != 0) {
                            for (fragment in childFragmentManager.fragments) {
                                if (fragment is TableLocationFragment && !fragment.isVisible) {
                                    fragment.reloadState()
                                } else if (fragment is ParkedReceiptsFragment && !fragment.isVisible) {
                                    fragment.invalidateDataTable()
                                }
                            }
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }
                }
            )
            // The tab text comes from the TabScreen built for the same position in tabs.
            tab.text = tabs[position].title
        }.attach()
    }
    /**
     * An empty path makes first() throw NoSuchElementException. For a path such as
     * [KEY_IDENTIFIER_STANDALONE], the matching tab is selected and nothing is forwarded, because
     * the remaining path is empty.
     */
    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        val identifier = path.first()
        val remainingPath = path.drop(1)
        whenVisible {
            // The method returns quietly if the pager has no TabScreenAdapter or no tab carries
            // the identifier.
            val adapter = (view!!.findViewById<ViewPager2>(R.id.pager).adapter as? TabScreenAdapter) ?: return@whenVisible
            val (index, tab) = adapter.findTab(identifier) ?: return@whenVisible
            view!!.findViewById<ViewPager2>(R.id.pager).setCurrentItem(index, animated)

            if (remainingPath.isNotEmpty() && tab.fragment is Navigable) {
                (tab.fragment as Navigable).navigateTo(path.drop(1), args, animated)
            }
        }
    }

    /**
     * Tabs and tableLocations are rebuilt only when the dialog reports changes; otherwise the
     * existing pages stay.
     */
    override fun dialogDidDismiss(hasChanges: Boolean) {
        if (hasChanges)
            setupVisibleTabs()
    }
}
