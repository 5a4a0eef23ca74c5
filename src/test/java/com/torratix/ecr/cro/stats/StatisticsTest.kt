/*
 * Drives the statistics screens of a started main activity under Robolectric after receipts are
 * closed through ReceiptSeed. It covers the closed receipts list and detail, the shift report's
 * VAT and payment method totals, cancellation from the detail and from a row menu, deletion up to
 * a date, and goods return with a cash refund. Each UI step is followed by idleMain or
 * idleMainUntil, because lists, dialogs and the model update asynchronously; dialogs are found
 * through ShadowDialog or by fragment tag. ReceiptSeed syncs the configuration the program reads
 * and wraps the provider calls that create, fill, pay and close a receipt. The last two tests
 * check ShiftProductReport's ordering directly, without the UI.
 */
package com.torratix.ecr.cro.stats

import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.paymentTypes.CardPaymentType
import com.torratix.ecr.cro.paymentTypes.CashPaymentType
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.config.sections.GeneralConfigSection
import com.torratix.ecrmodel.config.sections.PaymentMethodsConfigSection
import com.torratix.ecrmodel.config.sections.ReceiptsConfigSection
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.view.View
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.cash.CashRegisterRunTest
import com.torratix.ecr.cro.screenCashRegister.cashRegister.OrderFragmentCro
import com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialogCro
import com.torratix.ecr.cro.screenStatistics.closedReceipts.closedReceiptDetail.items.ItemsOfClosedReceiptFragmentCro
import com.torratix.ecr.cro.StartTestSupport.idleMain
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import android.app.DatePickerDialog
import com.torratix.ecr.cro.screenStatistics.shiftReport.ShiftReportFragmentCro
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.PaymentMethodsReportDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.VatDataTableCRO
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.reports.ShiftProductReport
import org.bson.Document
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torratix.ecr.cro.screenCashRegister.input.InputFragmentCro
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.screenCashRegister.adapter.SelectedReceiptLinesAdapter
import org.junit.Test
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.util.Calendar

/** Receipts closed with cash and card, then the statistics section: closed receipts, the shift report, a cancellation. */
@Config(qualifiers = "w800dp-h1280dp")
class StatisticsTest : ProgramTest() {
    /** The shift report of the first shift in its list: VAT (net, VAT, gross) and gross by payment method name. */
    private fun shiftTotals(shiftReport: ShiftReportFragmentCro, expectedGross: String): Pair<List<String>, Map<String, BigDecimal?>> {
        // Selecting the first shift in the date picker list loads its report. The wait uses
        // compareTo, so 21.0 and 21.00 both match, and it also needs the payment list to be
        // non-empty before that list is read.
        shiftReport.requireView().findViewById<RecyclerView>(R.id.shiftDatePickerRecyclerView).getChildAt(0).performClick()
        val vatTable = shiftReport.requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro)
        val paymentTable = shiftReport.requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)
        idleMainUntil(20_000) {
            vatTable.footerRowEntity?.gross?.compareTo(BigDecimal(expectedGross)) == 0 &&
                paymentTable.footerRowEntity?.gross?.compareTo(BigDecimal(expectedGross)) == 0 && (paymentTable.adapter.currentList?.size ?: 0) > 0
        }
        // The VAT footer gives net, VAT and gross; setScale(2) throws if a value has more than two
        // nonzero decimals.
        val vat = vatTable.footerRowEntity!!.let { listOf(it.net, it.vat, it.gross).map { v -> v!!.setScale(2).toPlainString() } }
        // Gross per payment method name, one entry per row of the payment table.
        return vat to paymentTable.adapter.currentList!!.associate { it.paymentMethod!! to it.gross?.setScale(2) }
    }

    @Test
    fun closedReceiptsTheShiftReportAndACancellation() {
        // Starts the main activity; the seed and the open shift follow, as in the other tests
        // here.
        val activity = StartTestSupport.startMain()
        val seed = ReceiptSeed()
        var opened = false
        model.cashRegisterService.openShift { _, _ -> opened = true }
        idleMainUntil { opened }
        val r1 = seed.closeReceipt(listOf("Kava" to "2.50"), listOf(seed.cash to "2.50"))
        val r2 = seed.closeReceipt(listOf("Sok" to "4.00", "Kava" to "2.50"), listOf(seed.card to "6.50"))
        // Three receipts: 2.50 in cash, 6.50 by card, and 12.00 split into 5.00 cash and 7.00
        // card.
        val r3 = seed.closeReceipt(listOf("Ručak" to "12.00"), listOf(seed.cash to "5.00", seed.card to "7.00"))
        // numbered in closing order (the storage may hold receipts of earlier tests in this JVM)
        val n = sequence(r1)
        assertEquals(listOf(n + 1, n + 2), listOf(sequence(r2), sequence(r3)))

        // the cash register visited first: its order screen stays behind, detached, while statistics cancels a receipt
        activity.findViewById<View>(R.id.cashRegisterMenuButton).performClick()
        // Waits until the order screen is shown, so it exists before statistics takes its place.
        CashRegisterRunTest.shown(activity, OrderFragmentCro::class.java)
        val statistics = StartTestSupport.openStatistics(activity)
        // The statistics pager's tabs, used later to find the shift summary tab by its identifier.
        val tabs = statistics.arrayListOfScreens
        val pager = statistics.requireView().findViewById<ViewPager2>(R.id.pager)
        val closedReceipts = StartTestSupport.closedReceiptsTab(statistics)
        val table = closedReceipts.getClosedReceiptsDataTable()
        val ours = listOf(r3, r2, r1)
        // The list may hold receipts of earlier tests, so the wait counts only these three; the
        // assertion then expects them newest first: 12.00, 6.50, 2.50.
        idleMainUntil(20_000) { table.adapter.currentList.orEmpty().count { it._id in ours } == 3 }
        assertEquals(listOf("12.00", "6.50", "2.50"),
            table.adapter.currentList!!.filter { it._id in ours }.map { it.total.setScale(2).toPlainString() })

        val shiftReport = StartTestSupport.shiftReportTab(statistics)
        // 21.00 gross at 25 % gross-based VAT holds 4.20 VAT and 16.80 net; cash took 2.50 + 5.00
        // = 7.50, and card 6.50 + 7.00 = 13.50.
        assertEquals(listOf("16.80", "4.20", "21.00") to mapOf("Gotovina" to BigDecimal("7.50"), "Kartica" to BigDecimal("13.50")),
            shiftTotals(shiftReport, "21.00"))

        // back on the closed receipts: the card receipt's detail, its items tab, cancel and confirm
        pager.currentItem = 0
        val rows = table.recyclerView!!
        // Tab 0 is the closed receipts tab; taps need the fragment resumed and its rows laid out.
        idleMainUntil { closedReceipts.isResumed && rows.childCount > 0 }
        // r2's adapter position locates its view holder; clicking its columns opens the detail
        // dialog, which is found by tag below.
        val r2Row = table.adapter.currentList!!.indexOfFirst { it._id == r2 }
        rows.findViewHolderForAdapterPosition(r2Row)!!.itemView.findViewById<View>(R.id.columns).performClick()
        var detail: ClosedReceiptDetailsDialogCro? = null
        // The detail dialog is attached asynchronously, so the lookup repeats until the dialog has
        // a view.
        idleMainUntil {
            detail = closedReceipts.parentFragmentManager.findFragmentByTag("ClosedReceiptsClosedReceiptDetails") as? ClosedReceiptDetailsDialogCro
            detail?.view != null
        }
        // The items tab is found by the fragment it holds, not by a fixed index.
        val itemsTab = detail!!.arrayListOfScreens.indexOfFirst { it.fragment is ItemsOfClosedReceiptFragmentCro }
        detail!!.requireView().findViewById<ViewPager2>(R.id.innerPager).currentItem = itemsTab
        val items = detail!!.arrayListOfScreens[itemsTab].fragment
        // The cancel button is tapped only after it has become visible.
        idleMainUntil { items.view?.findViewById<View>(R.id.buttonCancelReceipt)?.visibility == View.VISIBLE }
        items.requireView().findViewById<View>(R.id.buttonCancelReceipt).performClick()
        idleMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The confirming choice in this dialog is its negative button; r2's cancelled flag shows
        // that the cancellation went through.
        idleMainUntil(30_000) { model.receiptProvider[r2]?.cancelled == true }
        val storno = model.receiptProvider[model.receiptProvider[r2]!!.canceledByReceiptId!!]!!
        // r1, r2 and r3 took n, n + 1 and n + 2, so the storno is number n + 3 with the marks PP1
        // and 1, and its total is -6.50.
        assertEquals((n + 3).toString() + "/PP1/1 -6.50", storno.closedReceiptNumber + " " + storno.total.setScale(2))

        // the cash receipt from its row's ⋮: cancel receipt, confirm; the list shows its storno at once and takes taps
        val r1Row = { table.adapter.currentList.orEmpty().indexOfFirst { it._id == r1 } }
        // Waits until the storno row is listed and r1's row is bound before its menu is used.
        idleMainUntil { table.adapter.currentList.orEmpty().any { it._id == storno._id } && rows.findViewHolderForAdapterPosition(r1Row()) != null }
        // popupAction opens the row's actions button and picks the item titled with the cancel
        // receipt string.
        StartTestSupport.popupAction(rows.findViewHolderForAdapterPosition(r1Row())!!.itemView.findViewById(R.id.actionsButton)) {
            it.title == activity.getString(R.string.receipt_cancel_title) }
        idleMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The confirmation again goes through the negative button, as in the detail dialog.
        idleMainUntil(30_000) { model.receiptProvider[r1]?.cancelled == true }
        val storno1 = model.receiptProvider[r1]!!.canceledByReceiptId!!
        // The storno of r1 must appear in the list without the screen being opened again.
        idleMainUntil { table.adapter.currentList.orEmpty().any { it._id == storno1 } }
        // The progress overlay must be gone, so that the list takes taps again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLayout).visibility)

        // The shift summary tab is found by its identifier.
        pager.currentItem = tabs.indexOfFirst { it.identifier == "shift_summary" }
        idleMainUntil { shiftReport.isResumed }
        // After both stornos only r3 counts: 12.00 gross with 2.40 VAT and 9.60 net, 5.00 cash and
        // 7.00 card.
        assertEquals(listOf("9.60", "2.40", "12.00") to mapOf("Gotovina" to BigDecimal("5.00"), "Kartica" to BigDecimal("7.00")),
            shiftTotals(shiftReport, "12.00"))
    }

    @Test
    fun deletingReceiptsUpToTodayKeepsThoseClosedToday() {
        val activity = StartTestSupport.startMain()
        val seed = ReceiptSeed()
        // the back office lets this device archive its receipts
        StartTestSupport.synced(ReceiptsConfigSection.SECTION_ID, ReceiptsConfigSection.KEY_ARCHIVE_RECEIPTS, true)
        var opened = false
        model.cashRegisterService.openShift { _, _ -> opened = true }
        idleMainUntil { opened }
        // closed earlier today, then another one: the last closed receipt always stays
        val earlier = seed.closeReceipt(listOf("Kava" to "2.50"), listOf(seed.cash to "2.50"))
        seed.closeReceipt(listOf("Sok" to "4.00"), listOf(seed.cash to "4.00"))
        val closedReceipts = StartTestSupport.openClosedReceipts(activity)
        // The test waits until the delete button is visible before tapping it.
        idleMainUntil { closedReceipts.view?.findViewById<View>(R.id.buttonDelete)?.visibility == View.VISIBLE }
        closedReceipts.requireView().findViewById<View>(R.id.buttonDelete).performClick()
        idleMain()
        // today picked as the cutoff, then the delete confirmed: receipts closed before today go
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Today's year, month and day become the cutoff; Calendar's month is zero-based, as
        // DatePicker.updateDate expects.
        val today = Calendar.getInstance()
        picker.datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
        // The picker's positive button accepts the date; the confirmation that follows is accepted
        // with its negative button.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        // The receipts progress bar going away marks the end of the deletion.
        idleMainUntil(30_000) { closedReceipts.requireView().findViewById<View>(R.id.progressbarReceipts).visibility == View.GONE }
        val kept = model.receiptProvider[earlier]
        // The earlier receipt was closed today, so a cutoff of today keeps it: it is still stored
        // and not archived.
        assertEquals(listOf(earlier.toHexString(), false), listOf(kept?._id?.toHexString(), kept?.archived == true))
    }

    @Test
    fun goodsOfAClosedReceiptAreReturnedAndPaidBackInCash() {
        val activity = StartTestSupport.startMain()
        val seed = ReceiptSeed()
        var opened = false
        model.cashRegisterService.openShift { _, _ -> opened = true }
        idleMainUntil { opened }
        // One Sok at 4.00 and one Kava at 2.50, paid 6.50 in cash.
        val sold = seed.closeReceipt(listOf("Sok" to "4.00", "Kava" to "2.50"), listOf(seed.cash to "6.50"))
        // the cash register was open before: its screens stay behind while statistics shows
        activity.findViewById<View>(R.id.cashRegisterMenuButton).performClick()
        val input = CashRegisterRunTest.shown(activity, InputFragmentCro::class.java)
        // Waits until the input screen's fees layout is disabled before leaving for statistics.
        idleMainUntil { !input.requireView().findViewById<View>(R.id.feesLayout).isEnabled }
        val closedReceipts = StartTestSupport.openClosedReceipts(activity)
        val table = closedReceipts.getClosedReceiptsDataTable()
        // The sold receipt's row must be listed and the rows bound before its menu can be opened.
        idleMainUntil { table.adapter.currentList.orEmpty().any { it._id == sold } && table.recyclerView!!.childCount > 0 }
        // Opens the return goods dialog for the sold receipt through its row menu and returns it.
        // It is a lambda so it can be called twice, with the row position looked up on each call.
        val open = {
            val row = table.recyclerView!!.findViewHolderForAdapterPosition(table.adapter.currentList!!.indexOfFirst { it._id == sold })!!.itemView
            StartTestSupport.popupAction(row.findViewById(R.id.actionsButton)) { it.title == activity.getString(R.string.closed_receipt_return_goods) }
            StartTestSupport.dialog<ReturnGoods>(closedReceipts, "ClosedReceiptsReturnGoods")
        }

        // the juice goes back: its row, one on the quantity dialog's numpad, save
        val returnGoods = open()
        // The dialog holds two child fragments under fixed tags: the available goods and the
        // return order.
        val available = returnGoods.childFragmentManager.findFragmentByTag(ReturnGoods.AVAILABLE_GOODS)!!
        val lines = available.requireView().findViewById<RecyclerView>(R.id.originalItemsRecycler)
        val juice = (lines.adapter as SelectedReceiptLinesAdapter).currentList.indexOfFirst { it.receiptLine.description == "Sok" }
        // Scrolling binds the juice row, so its view holder can be clicked.
        lines.scrollToPosition(juice)
        idleMainUntil { lines.findViewHolderForAdapterPosition(juice) != null }
        lines.findViewHolderForAdapterPosition(juice)!!.itemView.performClick()
        // Tapping the row opens the quantity dialog inside the available goods fragment.
        val quantity = StartTestSupport.dialog<EditQuantityDialogFragment>(available, "AvailableGoodsFragmentEditQuantityDialogFragment")
        // one numpad shows; the save button and the quantity field say what they are
        with(quantity.requireView()) {
            // Exactly one of the two numpads is visible.
            assertEquals(1, listOf(R.id.numpad, R.id.sideNumpad).count { findViewById<View>(it).visibility == View.VISIBLE })
            // The button's text and the field's hint, joined by a space, read "Save Quantity".
            assertEquals("Save Quantity", "${findViewById<TextView>(R.id.saveQuantity).text} ${findViewById<TextView>(R.id.editQuantity).hint}")
        }
        // Feeds the key "1" straight to the numpad's handler.
        quantity.requireView().findViewById<Numpad>(R.id.numpad).onKeyPressed!!("1")
        quantity.requireView().findViewById<View>(R.id.saveQuantity).performClick()
        val order = returnGoods.childFragmentManager.findFragmentByTag(ReturnGoods.RETURN_ORDER)!!
        // The saved quantity puts one row into the return order.
        idleMainUntil { order.requireView().findViewById<RecyclerView>(R.id.createdItemsRecycler).childCount == 1 }
        order.requireView().findViewById<View>(R.id.cashOrderButton).performClick()
        // the cash paid back, confirmed: the return receipt is closed
        CashRegisterRunTest.shown(activity, Fragment::class.java, "CashPaymentDialogFrag").requireView().findViewById<View>(R.id.cashPaymentDialogButton).performClick()
        // Finds the return receipt in storage by returnsGoodsFromId, which holds the sold
        // receipt's id as bytes. It is a lambda so that each call reads the receipt fresh.
        val returned = { ReceiptAdapter().findOne(Document("returnsGoodsFromId", sold.toByteArray())) }
        idleMainUntil(30_000) { returned()?.closed == true }
        // The juice at 4.00 comes back as -4.00 and is paid back in one payment of -4.00.
        assertEquals(BigDecimal("-4.00"), returned()!!.total.setScale(2))
        assertEquals(listOf(BigDecimal("-4.00")), model.receiptProvider.getPayments(returned()!!._id!!).map { it.rate?.setScale(2) })
        // the refund closed the dialog; opened again, its Cancel closes it
        idleMainUntil { !returnGoods.isAdded }
        // the closed receipts list shows the return receipt without being opened again
        idleMainUntil { table.adapter.currentList.orEmpty().any { it._id == returned()!!._id } }
        // Opened again after the refund, the dialog is closed with the return order's cancel
        // button.
        val again = open()
        again.childFragmentManager.findFragmentByTag(ReturnGoods.RETURN_ORDER)!!.requireView().findViewById<View>(R.id.cancelOrderButton).performClick()
        idleMainUntil { !again.isAdded }
    }

    /** A shift report's product row without a name or a group is the same row as its copy. */
    @Test
    fun aProductRowWithoutANameOrGroupIsTheSameAsItsCopy() {
        // Product name and group are left unset.
        val row = ShiftProductReport(quantity = BigDecimal.ONE, grossProductSum = BigDecimal("2.50"))
        // compareTo gives 0 for the row and its copy, and also for two copies with the same name.
        assertEquals(0, row.compareTo(row.copy()))
        assertEquals(0, row.copy(productName = "Kava").compareTo(row.copy(productName = "Kava")))
    }

    @Test
    fun productRowsOfOneNameCompareTheOtherWayRoundWhenSwapped() {
        val one = ShiftProductReport(productName = "Kava", quantity = BigDecimal.ONE)
        val two = one.copy(quantity = BigDecimal("2"))
        // With the same name, the lower quantity sorts first, and swapping the operands flips the
        // result.
        assertTrue(one < two && two > one)
    }
}

/**
 * Stops the test's application, and forgets its app-local broadcast manager: that one is static, and a receiver
 * an earlier test's application left waiting (the PKI "identity enrolled" wait) would otherwise run in the next test
 * against a model that never finished starting.
 */

/** The running number of a closed receipt's number "n/establishment/device". */
fun sequence(receipt: EntityId) = model.receiptProvider[receipt]!!.closedReceiptNumber!!.substringBefore('/').toInt()

/** What the back office syncs (a 25 % VAT, a cash and a card payment method) and the receipt flow the cash register runs. */
class ReceiptSeed {
    // The only active VAT after the sync, read back from the config.
    val vat: VAT
    val cash: PaymentMethod
    val card: PaymentMethod

    init {
        // Each field is synced on its own through StartTestSupport.synced, before the config is
        // read back at the end of init.
        sync(GeneralConfigSection.SECTION_ID, null, mapOf("country" to "CRO"))
        // The establishment and device marks form the "PP1/1" part of closed receipt numbers.
        sync(EstablishmentConfigSection.SECTION_ID, null, mapOf("establishment_mark" to "PP1", "pos_mark" to "1"))
        sync(CompanyConfigSection.SECTION_ID, null, mapOf("vat_payer" to true, "vat_id" to "12345678903"))
        // A gross-based 25 % rate: the VAT is taken out of the gross price, so 2.50 gross holds
        // 0.50 VAT.
        sync(VatsConfigSection.SECTION_ID, "CROVAT25", mapOf("label" to "PDV 25%", "type" to "GROSS_BASED_PERCENTAGE",
            "rate" to "0.25", "vatGroup" to "CROVAT", "active" to true, "validFrom" to 0, "country" to "CRO", "taxCategoryType" to "PDV"))
        // The cash method is the default one; the card method below is synced under another id.
        sync(PaymentMethodsConfigSection.SECTION_ID, "0123456789abcdef01234568", mapOf("name" to "Gotovina", "type" to CashPaymentType.ID, "active" to true, "isDefault" to true))
        sync(PaymentMethodsConfigSection.SECTION_ID, "0123456789abcdef01234569", mapOf("name" to "Kartica", "type" to CardPaymentType.ID, "active" to true, "isDefault" to false))
        // single() throws unless exactly one VAT is active, so this must be the only active VAT in
        // the config.
        vat = model.configService.config.vats.getActiveVats().single()
        cash = model.configService.config.paymentMethods.getPaymentMethod("0123456789abcdef01234568")!!
        card = model.configService.config.paymentMethods.getPaymentMethod("0123456789abcdef01234569")!!
    }

    // A section-wide field uses its own name as key, and a field of an entry with an id uses
    // "id:field".
    private fun sync(section: String, id: String?, fields: Map<String, Any>) = fields.forEach { (field, value) ->
        StartTestSupport.synced(section, if (id == null) field else "$id:$field", value)
    }

    fun newReceipt(): EntityId {
        var id: EntityId? = null
        // The callback may hand over null; id then stays null and the wait goes on.
        model.receiptProvider.getNewReceipt("test") { id = it?._id }
        idleMainUntil { id != null }
        return id!!
    }

    fun addItem(receipt: EntityId, name: String, price: String, quantity: String = "1") {
        var done = false
        // Quantity defaults to 1, and each line carries the seed's VAT.
        model.receiptProvider.addItem(receipt, name, BigDecimal(quantity), BigDecimal(price), listOf(vat)) { done = true }
        idleMainUntil { done }
    }

    fun pay(receipt: EntityId, method: PaymentMethod, amount: String) {
        var done = false
        // Any payment error fails the test from inside the callback.
        model.receiptProvider.addPayment(receipt, BigDecimal(amount), method, "EUR") { _, error -> assertEquals(null, error); done = true }
        idleMainUntil { done }
    }

    // Closes as the current user in EUR; currentUser!! throws if no user is logged in.
    fun close(receipt: EntityId) {
        var done = false
        model.receiptProvider.close(receipt, model.userService.currentUser!!, "EUR") { error ->
            // fiscalization is off in this establishment: the program closes with that warning
            assertTrue("$error", error == null || error is FiscalizationWarning); done = true }
        idleMainUntil(30_000) { done }
    }

    // Each line gets quantity 1. The payments must cover the total, or the close fails the
    // assertion in close.
    fun closeReceipt(lines: List<Pair<String, String>>, payments: List<Pair<PaymentMethod, String>>): EntityId {
        val receipt = newReceipt()
        lines.forEach { (name, price) -> addItem(receipt, name, price) }
        payments.forEach { (method, amount) -> pay(receipt, method, amount) }
        close(receipt)
        return receipt
    }
}
