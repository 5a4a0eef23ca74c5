/*
 * Drives the charge dialog of a cash register run under Robolectric through a split payment. A
 * receipt of two products totalling 3.80 is split between the default cash method and the synced
 * Kartica method. A 1.00 + 2.00 split must be refused with nothing paid. A 1.00 + 2.80 split must
 * close the receipt, fiscalize it and appear per method in the open shift's report. split finds a
 * method's amount field by its hint, focuses it and feeds keys to the dialog's numpad, so what the
 * keys change depends on the field focused just before.
 */
package com.torratix.ecr.cro.cash

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.cash.CashRegisterRunTest.Companion.shown
import com.torratix.ecr.cro.fisc.FiscalizationTest
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.PaymentMethodsReportDataTableCRO
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.snacks.SnackManager
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.math.BigDecimal

/** A receipt paid part in cash, part by card from the charge dialog's split, fiscalized and in the shift report. */
@Config(qualifiers = "w411dp-h891dp-normal")
@ConscryptMode(ConscryptMode.Mode.OFF)
class SplitPaymentTest : ProgramTest() {
    companion object {
        @BeforeClass @JvmStatic fun startFiscalService() = FiscalizationTest.startFiscalService()
        @AfterClass @JvmStatic fun stopFiscalService() = FiscalizationTest.stopFiscalService()
    }

    /** Focuses the split field of [method] and types [keys] on the dialog's numpad. */
    private fun split(charge: Fragment, method: String, keys: String) {
        val fields = charge.requireView().findViewById<RecyclerView>(R.id.splitAmountRecycler)
        // Only split rows the recycler has bound to child views are scanned, and a row is matched
        // by its input layout's hint, which carries the method name; first throws if no row's hint
        // equals method.
        val field = (0 until fields.childCount).map { fields.getChildAt(it).findViewById<TextInputLayout>(R.id.paymentTextInputLayout) }
            .first { it.hint?.toString() == method }.editText!!
        // The numpad is given no target field, so the field that holds focus is the one its keys
        // reach.
        field.requestFocus()
        // '<' becomes the numpad's back key and any other character is sent as its own key:
        // "<<<280" removes three characters, then types 2, 8 and 0.
        keys.forEach { charge.requireView().findViewById<Numpad>(R.id.splitAmountNumpad).onKeyPressed(if (it == '<') Numpad.KEY_BACK else it.toString()) }
    }

    @Test
    fun aReceiptPaidPartInCashPartByCardIsFiscalizedAndItsShiftReportShowsBoth() {
        val (activity, order) = CashRegisterRunTest.openCashRegister()
        FiscalizationTest.syncCompany("c0ffee0000000002", "Kartica", "Card")
        FiscalizationTest.importCertificate(FiscalizationTest.Certificate(FiscalizationTest.COMPANY_OIB))
        CashRegisterRunTest.pickProducts(activity, "Kava", "Sok")
        // Products are added asynchronously, so this waits for the receipt and its 3.80 total;
        // compareTo ignores scale, so 3.8 and 3.80 both match.
        idleMainUntil { order.receiptIdentifier?.let { model.receiptProvider[it] }?.total?.compareTo(BigDecimal("3.80")) == 0 }
        val receiptId = order.receiptIdentifier!!
        // The default method's name is the hint of the cash split field and the key used in the
        // payment and report assertions.
        val cashName = model.configService.config.paymentMethods.getDefaultPaymentMethod()!!.name!!
        CashRegisterRunTest.tapCharge(order)
        val charge = shown(activity, Fragment::class.java, "OrderFragmentChargeDialogFragmentCro")
        // split needs both rows, cash and Kartica, bound before it can find their fields.
        idleMainUntil { charge.requireView().findViewById<RecyclerView>(R.id.splitAmountRecycler).childCount == 2 }

        // 1.00 in cash and 2.00 by card leave 0.80 unpaid: refused, nothing paid
        split(charge, cashName, "100")
        split(charge, "Kartica", "200")
        charge.requireView().findViewById<View>(R.id.splitAmountPayButton).performClick()
        idleMainUntil { SnackManager.activeSnackView?.findViewById<TextView>(R.id.snackView)?.text == activity.getString(R.string.jorunal_error_on_finishing_receipt) }
        // A refused split keeps the dialog added and stores no payment for the receipt.
        assertTrue(charge.isAdded && model.receiptProvider.getPayments(receiptId).isEmpty())

        // Keys count hundredths ("100" is 1.00), so three back keys clear "200" and "280" makes
        // 2.80; 1.00 + 2.80 covers the 3.80 total.
        split(charge, "Kartica", "<<<280")
        charge.requireView().findViewById<View>(R.id.splitAmountPayButton).performClick()
        // The cash share then goes through the cash payment dialog, where an amount is typed and
        // confirmed.
        val cash = shown(activity, Fragment::class.java, "CashPaymentDialogFrag")
        CashRegisterRunTest.type(cash, "200")
        cash.requireView().findViewById<View>(R.id.cashPaymentDialogButton).performClick()
        // Closing includes fiscalization, so up to 30 seconds of main-looper time is allowed.
        idleMainUntil(30_000) { model.receiptProvider[receiptId]?.closed == true }
        // Rates are scaled to two places because BigDecimal equality counts scale, and map
        // equality uses it: 1 would not equal 1.00.
        assertEquals(mapOf(cashName to BigDecimal("1.00"), "Kartica" to BigDecimal("2.80")), model.receiptProvider.getPayments(receiptId)
            .associate { model.configService.config.paymentMethods.getPaymentMethod(it.paymentMethodId!!)!!.name to it.rate!!.setScale(2) })
        // The stored receipt is read back directly through its adapter by the receipt id's bytes.
        val stored = ReceiptAdapter().findOne(receiptId.toByteArray())!!
        assertEquals(true, stored.fiscalized)
        // The fik kept in fisc_meta must be the last value the fiscal service issued.
        assertEquals(FiscalizationTest.fiscalService.issuedJirs().last(), stored.fisc_meta?.get("fik"))

        // the shift report of the open shift: gross by payment method
        val report = StartTestSupport.openShiftReport(activity)
        val payments = report.requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)
        // The footer's gross reaching 3.80 shows the report has loaded the receipt's payments.
        idleMainUntil(20_000) { payments.footerRowEntity?.gross?.compareTo(BigDecimal("3.80")) == 0 }
        assertEquals(mapOf(cashName to BigDecimal("1.00"), "Kartica" to BigDecimal("2.80")),
            payments.adapter.currentList!!.associate { it.paymentMethod!! to it.gross?.setScale(2) })
    }
}
