/*
 * Drives the home screen through opening a shift and then making a cash deposit, typing the
 * amounts on the dialog's numpad. It then checks the deposit balance that the report provider
 * computes. Each dialog step waits on the main looper until the dialog's view appears and again
 * until it is gone, so the next click sees a settled screen.
 */
package com.torratix.ecr.cro

import android.view.View
import com.torratix.ecr.Navigator
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.screenHome.home.HomeFragmentCro
import com.torratix.ecr.screenHome.cashBalanceDialog.CashBalanceDialogFragment
import com.torratix.ecr.views.Numpad
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal

/** The home screen's cash balance dialog: it opens the shift with an opening deposit, then takes a deposit. */
class CashBalanceTest : ProgramTest() {
    private fun enterInDialog(home: HomeFragmentCro, keys: String, button: Int) {
        var dialog: CashBalanceDialogFragment? = null
        idleMainUntil {
            // The dialog is looked up by its fragment tag and polled, because it is shown only
            // after the click has been processed.
            dialog = home.parentFragmentManager.findFragmentByTag("HomeFragmentCashBalanceDialogFrag") as? CashBalanceDialogFragment
            dialog?.view != null
        }
        val numpad = dialog!!.requireView().findViewById<Numpad>(R.id.cashBalanceInputNumpad)
        // Each character is sent as its own key press, so "1000" is four presses.
        keys.forEach { numpad.onKeyPressed(it.toString()) }
        dialog!!.requireView().findViewById<View>(button).performClick()
        // Waiting for the view to go away lets the button's action finish before the caller goes
        // on.
        idleMainUntil { dialog!!.view == null }
    }

    private fun depositBalance(): BigDecimal {
        var balance: BigDecimal? = null
        // The balance arrives through a callback, and polling until it is set turns the read into
        // a synchronous one.
        model.reportProvider.getDepositShiftBaseCurrencyBalanceCro(true) { balance = it }
        idleMainUntil { balance != null }
        return balance!!
    }

    @Test
    fun theCashBalanceDialogOpensTheShiftAndRecordsADeposit() {
        val activity = StartTestSupport.startMain()
        val home = StartTestSupport.shownFragment(activity) as HomeFragmentCro
        home.requireView().findViewById<View>(R.id.shiftButton).performClick()
        enterInDialog(home, "1000", R.id.depositButton)
        // with the shift open the program goes on to the cash register; the deposit is made back home
        idleMainUntil { model.cashRegisterService.isCurrentShiftOpen && activity.navigator.currentSection == Navigator.Section.CASH_REGISTER }
        activity.findViewById<View>(R.id.homeMenuButton).performClick()
        idleMainUntil { (StartTestSupport.shownFragment(activity) as? HomeFragmentCro)?.view != null }
        val homeAgain = StartTestSupport.shownFragment(activity) as HomeFragmentCro
        homeAgain.requireView().findViewById<View>(R.id.cashBalanceButton).performClick()
        enterInDialog(homeAgain, "2500", R.id.depositButton)
        // The expected 35.00 is 10.00 plus 25.00, so the numpad reads the last two keys as
        // decimals. setScale(2) lets the comparison work whatever the returned scale, since
        // BigDecimal equality also compares scale.
        assertEquals(BigDecimal("35.00"), depositBalance().setScale(2))
    }
}
