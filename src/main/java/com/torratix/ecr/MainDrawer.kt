/*
 * Runs the app's side navigation drawer: it wires each menu button to a Navigator section, chooses
 * which buttons show for the login mode and the user's permissions, and keeps the selected
 * highlight in step with navigation. Clicks go through selectMenuItem or selectOptionalMenuItem.
 * Both first call prepareMenuItem, which clears the fragments of the section being left and
 * refreshes the warehouse button, and then ask the Navigator to open the target. The highlight is
 * driven by the Navigator's onSectionChangeListener, set in init, so it follows whatever section
 * actually opens. configure sets the drawer's lock and open state for the Behavior the caller
 * picks.
 */
package com.torratix.ecr

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.screenParkedReceipts.OrdersManagementFragment
import com.torratix.ecr.views.ECRDrawerLayout
import com.torratix.ecr.views.MenuButton
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.user.User

/**
 * The context must be the hosting activity: prepareMenuItem casts it to AppCompatActivity with a
 * plain cast, which throws ClassCastException for any other context.
 */
class MainDrawer(private val context: Context,
                 private val ecrModel: Model,
                 private val drawerLayout: ECRDrawerLayout,
                 private val navigator: Navigator) {
    companion object {
        const val TAG = "MainDrawer"
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
        const val CAN_USE_ECR = "CAN_USE_ECR"
    }

    /**
     * Every view is looked up once, when the drawer is constructed, so drawerLayout must already
     * hold the inflated menu.
     */
    private var menu = drawerLayout.findViewById<ConstraintLayout>(R.id.menu)
    private var homeButton = drawerLayout.findViewById<MenuButton>(R.id.homeMenuButton)
    private var menuButtonLayout = drawerLayout.findViewById<LinearLayout>(R.id.menuButtonsLayout)
    private var cashRegisterButton = drawerLayout.findViewById<MenuButton>(R.id.cashRegisterMenuButton)
    private var statisticsButton = drawerLayout.findViewById<MenuButton>(R.id.statisticsMenuButton)
    private var warehouseButton = drawerLayout.findViewById<MenuButton>(R.id.warehouseMenuButton)
    private var settingsButton = drawerLayout.findViewById<MenuButton>(R.id.settingsMenuButton)
    private var logoutButton = drawerLayout.findViewById<MenuButton>(R.id.logoutMenuButton)
    private var usersButton = drawerLayout.findViewById<MenuButton>(R.id.usersMenuButton)

    /**
     * ENABLED lets the user swipe the drawer but starts it closed, DISABLED keeps it shut, and
     * LOCKED pins it open, except on phones outside HOME.
     */
    enum class Behavior { ENABLED, DISABLED, LOCKED }

    init {
        // With multiple logins the users button replaces logout, and settings is anchored above whichever is shown
        if ((context.applicationContext as? Application)?.userMultipleLoginEnabled == true) {
            usersButton?.visibility = View.VISIBLE
            logoutButton?.visibility = View.GONE
            settingsButton?.let {
                // The params are modified and then assigned back, because assigning layoutParams
                // is what makes the view lay itself out again with the new constraint.
                val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.bottomToTop = usersButton.id
                it.layoutParams = layoutParams
            }
        } else {
            usersButton?.visibility = View.GONE
            logoutButton?.visibility = View.VISIBLE
            settingsButton?.let {
                val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.bottomToTop = logoutButton.id
                it.layoutParams = layoutParams
            }
        }

        homeButton?.setOnClickListener {
            selectMenuItem(Navigator.Section.HOME)
        }
        cashRegisterButton?.setOnClickListener {
            // Only an explicit false blocks entry; if the context is not a MainActivity, the ?.
            // chain yields null and the cash register opens.
            if ((context as? MainActivity)?.canUseEcr() == false) {
                MainThreadExecutor().execute {
                    Snack.build(context)
                            .setText(context.getString(R.string.msg_cant_use_ecr))
                            .setBackgroundColor(Snack.COLOR_WARNING)
                            .show()
                }
            } else {
                // Which cash register screen opens depends on the selection that the cash register
                // service returns at click time.
                selectOptionalMenuItem(Navigator.Section.CASH_REGISTER, ecrModel.cashRegisterService.getMainScreenSelection())
            }
        }
        statisticsButton?.setOnClickListener {
            selectMenuItem(Navigator.Section.STATISTICS)
        }
        warehouseButton?.setOnClickListener {
            selectMenuItem(Navigator.Section.WAREHOUSE)
        }
        settingsButton?.setOnClickListener {
            selectMenuItem(Navigator.Section.SETTINGS)
        }
        usersButton?.setOnClickListener {
            selectMenuItem(Navigator.Section.USERS)
        }
        logoutButton?.setOnClickListener {
            val builder = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            builder.setTitle(context.getString(R.string.auth_logout_dialog_title))
                    .setMessage(context.getString(R.string.auth_logout_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.auth_logout_dialog_positive_button)) { di, _ ->
                        ecrModel.userService.logOut { success ->
                            if (success) {
                                // The section switches to AUTH before the dialog is dismissed. On
                                // failure, only a log entry is written and the non-cancelable
                                // dialog stays up until the user retries or presses Cancel.
                                selectMenuItem(Navigator.Section.AUTH)
                                di.dismiss()
                            } else {
                                Log.e(TAG, "User log out failed.")
                            }
                        }
                    }
                    .setNeutralButton(context.getString(R.string.button_cancel)) { di, _ -> di.cancel() }
                    .setIcon(context.resources.getDrawable(R.drawable.ic_warning, null))
            val dialog = builder.create()
            dialog.showWithFlags()
        }
        // Replaces any listener previously set on this navigator, so only the most recently built
        // drawer gets highlight updates.
        navigator.onSectionChangeListener = { section ->
            highlightCurrentSection(section)
        }
    }

    private fun getCurrentUser(): User? = ecrModel.userService.currentUser

    private fun prepareMenuItem(item: Navigator.Section) {
        // Leaving a section other than the cash register drops all of its fragments
        if (navigator.currentSection != null && item != navigator.currentSection && navigator.currentSection != Navigator.Section.CASH_REGISTER) {
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            fragmentManager.fragments.forEach { fragment ->
                if (!fragmentManager.isDestroyed) {
                    // commitNow removes the fragment synchronously, so it is gone before
                    // navigator.open runs.
                    fragmentManager.beginTransaction().remove(fragment).commitNow()
                } else {
                    Log.d(TAG, "fragment manager destroyed")
                }
            }
        }
        // With no logged-in user, the warehouse button keeps whatever visibility it already had.
        getCurrentUser()?.let { currentUser ->
            if (ecrModel.userService.userHasPermission(currentUser, "VIEW_WAREHOUSE")) {
                warehouseButton.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the buttons around it do
                // not shift.
                warehouseButton.visibility = View.INVISIBLE
            }
        }
    }

    fun selectMenuItem(item: Navigator.Section) {
        prepareMenuItem(item)
        navigator.open(item)
    }

    /**
     * The item is prepared as a normal section, but the navigator call depends on screenSelection.
     * For example, ORDERS goes to the orders route inside the cash register, while CASH_REGISTER
     * opens the plain register screen.
     */
    fun selectOptionalMenuItem(item: Navigator.Section, screenSelection: CashRegisterService.ScreenSelection) {
        prepareMenuItem(item)

        when (screenSelection) {
            CashRegisterService.ScreenSelection.TABLES -> navigator.navigateToCashRegister(OrdersManagementFragment.NAVIGATE_ROUTES_TABLES)
            CashRegisterService.ScreenSelection.ORDERS -> navigator.navigateToCashRegister(OrdersManagementFragment.NAVIGATE_ROUTES_ORDERS)
            CashRegisterService.ScreenSelection.CASH_REGISTER -> navigator.openCashRegister()
        }
    }

    private fun highlightCurrentSection(section: Navigator.Section) {
        // Every button is cleared first so that at most one stays selected. A section with no
        // matching button, such as AUTH, leaves them all unselected.
        homeButton.isSelected = false
        cashRegisterButton.isSelected = false
        statisticsButton.isSelected = false
        warehouseButton.isSelected = false
        settingsButton.isSelected = false
        usersButton.isSelected = false
        when (section) {
            Navigator.Section.HOME -> homeButton.isSelected = true
            Navigator.Section.CASH_REGISTER -> cashRegisterButton.isSelected = true
            Navigator.Section.STATISTICS -> statisticsButton.isSelected = true
            Navigator.Section.WAREHOUSE -> warehouseButton.isSelected = true
            Navigator.Section.SETTINGS -> settingsButton.isSelected = true
            Navigator.Section.USERS -> usersButton.isSelected = true
            else -> {}
        }
    }

    /**
     * Drawables are fetched again from the given activity and each button redraws itself, so the
     * menu reflects that activity's current resources.
     */
    fun redrawBackground(activity: MainActivity) {
        menuButtonLayout.background = activity.getDrawable(R.drawable.main_menu_item_background)
        menu.background = activity.getDrawable(R.drawable.main_menu_item_background)
        homeButton?.redraw(activity)
        cashRegisterButton?.redraw(activity)
        statisticsButton?.redraw(activity)
        warehouseButton?.redraw(activity)
        settingsButton?.redraw(activity)
        usersButton?.redraw(activity)
    }

    fun configure(behavior: Behavior) {
        when (behavior) {
            Behavior.ENABLED -> {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                // Closing with animation after unlocking gives a visible slide-away when the
                // drawer becomes swipeable.
                drawerLayout.closeDrawer(Gravity.START, true)
            }
            Behavior.DISABLED -> {
                // The drawer is closed instantly before it is locked closed; locking first could
                // leave it showing in the open state.
                drawerLayout.closeDrawer(Gravity.START, false)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            Behavior.LOCKED -> {
                // Example: on a phone in STATISTICS, LOCKED acts like ENABLED (unlocked and
                // closed); on a phone in HOME, or on any non-phone device, the drawer is opened
                // without animation and then held open.
                if (Device.isPhone() && navigator.currentSection != Navigator.Section.HOME) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                    drawerLayout.closeDrawer(Gravity.START, true)
                } else {
                    drawerLayout.openDrawer(Gravity.START, false)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
                }
            }
        }
    }
}
