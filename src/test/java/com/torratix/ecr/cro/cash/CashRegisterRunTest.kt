/*
 * Drives the cash register screens end to end under Robolectric, through the same taps and dialogs
 * a user goes through. Companion helpers seed config and catalog items with
 * storageService.replayData, open the cash register (answering the shift prompt and the payment
 * method dialog only when the storage needs them), pick products by tapping their tiles and charge
 * through the charge and cash dialogs. Each test starts with openCashRegister and then waits with
 * idleMainUntil on the model's state (receipt totals, closed flags, line counts) rather than on
 * fixed delays. Every helper reads the model through StartTestSupport.model, so it needs an
 * application already started.
 */
package com.torratix.ecr.cro.cash

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.graphics.Rect
import android.os.Looper
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ListView
import com.torratix.ecr.screenCashRegister.splitBill.SplitedBillFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.idleMainUntil
import com.torratix.ecr.cro.StartTestSupport.model
import com.torratix.ecr.cro.screenCashRegister.cashRegister.OrderFragmentCro
import com.torratix.ecr.cro.screenCashRegister.lineEditor.LineEditorFragmentCro
import com.torratix.ecr.cro.screenCashRegister.productPicker.ProductPickerFragmentCro
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.cro.paymentTypes.BankTransferPaymentType
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.PaymentMethodsConfigSection
import com.torratix.ecrmodel.entity.partners.PartnerAdapter
import com.torratix.ecrmodel.config.ConfigItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import androidx.appcompat.widget.SearchView
import com.torratix.ecr.cro.screenCashRegister.adapter.ProductsAdapterPickerCro
import com.torratix.ecr.cro.screenCashRegister.cashRegister.CashRegisterFragmentCro
import com.torratix.ecr.screenParkedReceipts.OrdersManagementFragment
import com.torratix.ecr.screenParkedReceipts.TableLocationFragment
import com.torratix.ecrmodel.config.sections.TableConfigSection
import com.torratix.ecrmodel.config.sections.TableLocationConfigSection
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import org.bson.BsonBinary
import org.bson.Document
import org.bson.types.Decimal128
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.math.BigDecimal
import java.time.Duration

/**
 * The cash register from the drawer: open the shift, create the cash payment method the screen asks for, pick two
 * products, charge in cash; the receipt is closed with its number and totals.
 */
@Config(qualifiers = "w411dp-h891dp-normal")
class CashRegisterRunTest : ProgramTest() {
    /**
     * The helpers sit in the companion so they need no test instance. They all run on the test
     * thread and let the main looper run only inside idleMainUntil or idleMain.
     */
    companion object {
        /** What the back office syncs for a registered device: its company, establishment and marks; a catalog. */
        fun seedBackOfficeData() {
            // Each config item is stored under the id "section:key", for example
            // "general:company_id", with a document holding section, key and value. This is the
            // same shape StartTestSupport.synced writes. The establishment and POS marks reappear
            // in the closed receipt number checked further down.
            mapOf("general" to mapOf("company_id" to "c0ffee01", "establishment_id" to "e5ab0001"),
                "establishment" to mapOf("establishment_mark" to "PP1", "pos_mark" to "2")).forEach { (section, items) ->
                items.forEach { (key, value) ->
                    model.storageService.replayData(ConfigItemAdapter.COLLECTION, "$section:$key",
                        Document("section", section).append("key", key).append("value", value))
                }
            }
            // A fresh id on every call, so each call adds another root group and two more
            // products. The products point at it through groupId and rootId, stored as the id's
            // raw bytes.
            val root = EntityId()
            catalogItem(root, Document("type", CatalogItemType.GROUP.value).append("name", "Sve").append("isRoot", true))
            // Prices go from strings through BigDecimal into Decimal128 so they stay exact. The
            // tests rely on exact sums, for example 1.50 + 2.30 = 3.80.
            listOf("Kava" to "1.50", "Sok" to "2.30").forEach { (name, price) ->
                catalogItem(EntityId(), Document("type", CatalogItemType.PRODUCT.value).append("name", name)
                    .append("price", Decimal128(BigDecimal(price))).append("groupId", root.toByteArray())
                    .append("rootId", root.toByteArray()).append("isProductForSale", true).append("isVolatilePrice", false))
            }
        }

        /**
         * Catalog items are keyed by the id's bytes as a BsonBinary, unlike config items, which
         * use "section:key" strings.
         */
        private fun catalogItem(id: EntityId, fields: Document) {
            // The append changes the caller's Document as well as passing it on.
            model.storageService.replayData(CatalogItemAdapter.COLLECTION, BsonBinary(id.toByteArray()), fields.append("deleted", false))
        }

        /**
         * Finds a fragment anywhere in the activity's fragment tree, depth first, polling until it
         * exists and has a view. With a tag, each manager is asked for that tag and the result
         * must also be an instance of cls. Without a tag, the first fragment of that class wins.
         */
        fun <T : Fragment> shown(activity: MainActivityCro, cls: Class<T>, tag: String? = null): T {
            // A match whose view is still null counts as absent, so the search goes on into child
            // managers. Later passes find it once it is created.
            fun look(fm: FragmentManager): T? = (if (tag != null) fm.findFragmentByTag(tag) else fm.fragments.firstOrNull { cls.isInstance(it) })
                ?.takeIf { cls.isInstance(it) && it.view != null }?.let { cls.cast(it) }
                ?: fm.fragments.firstNotNullOfOrNull { look(it.childFragmentManager) }
            var found: T? = null
            // The search runs inside the wait and keeps its last result. idleMainUntil fails with
            // "timed out" after its default 15 seconds if nothing turns up.
            idleMainUntil { found = look(activity.supportFragmentManager); found != null }
            // Non-null here, because the wait only ends once found is set.
            return found!!
        }

        /** The cash register from the drawer, with the shift opened on the program's prompt and a cash method created. */
        fun openCashRegister(activity: MainActivityCro = StartTestSupport.startMain()): Pair<MainActivityCro, OrderFragmentCro> {
            // Seeding runs on every call. Its products get new ids each time, so a storage that
            // already holds products with the same names keeps them too. pickProducts taps the
            // first tile whose name matches.
            seedBackOfficeData()
            // the tests share one storage: the first to come opens the shift and creates the cash method
            val shiftOpen = model.cashRegisterService.isCurrentShiftOpen
            // Read before the tap, because the tap decides which prompts the program shows.
            val methodMissing = !model.cashRegisterService.isAnyPaymentAvailable()
            // Opens the cash register from the drawer; the prompts below follow from this tap.
            activity.findViewById<View>(R.id.cashRegisterMenuButton).performClick()
            // The shift prompt appears only when the shift was closed. Its positive button leads
            // to the deposit dialog, where 1000 is typed one key at a time.
            if (!shiftOpen) {
                idleMainUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
                (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // Found by its tag in any fragment manager, once it has a view.
                val deposit = shown(activity, Fragment::class.java, "CashRegisterFragmentCashBalanceDialogFrag")
                "1000".forEach { deposit.requireView().findViewById<Numpad>(R.id.cashBalanceInputNumpad).onKeyPressed(it.toString()) }
                // The deposit opens the shift.
                deposit.requireView().findViewById<View>(R.id.depositButton).performClick()
            }
            // With no payment method available, the program's dialog creates one on confirm.
            if (methodMissing) {
                // no payment method yet: the program offers to create the default one, named for cash
                shown(activity, Fragment::class.java, "CashRegisterFragmentPaymentMethodDialog").requireView()
                    .findViewById<View>(R.id.confirmButton).performClick()
            }
            // Both prompts finish asynchronously, so the helper waits on the model for both the
            // open shift and the default method before returning.
            idleMainUntil { model.cashRegisterService.isCurrentShiftOpen && model.cashRegisterService.isDefaultPaymentAvailable() }
            // Returned as a pair so tests can destructure it.
            return activity to shown(activity, OrderFragmentCro::class.java)
        }

        /** Taps the named products on the products tab, as the user picks them. */
        fun pickProducts(activity: MainActivityCro, vararg names: String) {
            // the input screen has loaded its fee list (none, or the packagings) before the user moves on to the products tab
            val input = shown(activity, com.torratix.ecr.cro.screenCashRegister.input.InputFragmentCro::class.java).requireView()
            // The wait ends either when the fees layout is disabled or when its dropdown has an
            // adapter. Either way, the input screen has finished loading before the tab changes.
            idleMainUntil { !input.findViewById<View>(R.id.feesLayout).isEnabled || input.findViewById<android.widget.AutoCompleteTextView>(R.id.feesDropDown).adapter != null }
            val tabs = activity.findViewById<TabLayout>(R.id.inputTabLayout)
            // Tab index 1 is the products tab.
            tabs.selectTab(tabs.getTabAt(1))
            // Only tiles already laid out are children of this RecyclerView, so a product scrolled
            // out of view would never match.
            val products = shown(activity, ProductPickerFragmentCro::class.java).requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)
            names.forEach { name ->
                var tile: View? = null
                // Each turn advances the looper clock by 20 ms, so delayed work such as loading
                // the product list comes due.
                idleMainUntil(clockStepMillis = 20) {
                    // Tiles are matched on the exact text of their productName view.
                    tile = (0 until products.childCount).map { products.getChildAt(it) }
                        .firstOrNull { it.findViewById<TextView>(R.id.productName)?.text == name }
                    tile != null
                }
                // One tap per name given. The same name twice, as in "Sok", "Sok", taps the same
                // tile twice, and the order then holds one line of quantity two.
                tile!!.performClick()
            }
        }

        /**
         * Taps Charge once the picked lines' saves have finished: the program drops a tap while a save is pending, and a
         * save ends just after it has updated the receipt's total.
         */
        fun tapCharge(order: OrderFragmentCro) {
            // A tap while line saves are still running is dropped, so the helper waits until the
            // line provider reports no running threads.
            idleMainUntil { model.receiptLineProvider.numberOfRunningThreads == 0 }
            // The tap opens the charge dialog, which chargeInCash then looks up by its tag.
            order.requireView().findViewById<View>(R.id.orderButtonCharge).performClick()
        }

        /** Charges the order in the charge dialog with its cash method; returns the cash dialog. */
        fun chargeInCash(activity: MainActivityCro, order: OrderFragmentCro): Fragment {
            tapCharge(order)
            // Looked up by tag once the dialog has a view.
            val methods = shown(activity, Fragment::class.java, "OrderFragmentChargeDialogFragmentCro").requireView()
                .findViewById<RecyclerView>(R.id.paymentMethodsRecycler)
            // The method rows load through delayed work, so the clock steps while waiting for at
            // least one row.
            idleMainUntil(clockStepMillis = 20) { methods.childCount >= 1 }
            // The first row's button is taken as the cash method created in openCashRegister.
            methods.getChildAt(0).findViewById<View>(R.id.paymentButton).performClick()
            // The cash dialog is returned for typing the amount and tapping pay.
            return shown(activity, Fragment::class.java, "CashPaymentDialogFrag")
        }

        /**
         * Feeds each character to the numpad's callback as its own key. The typed digits count in
         * cents, for example "500" is received as 5.00 in the change test below.
         */
        fun type(cashDialog: Fragment, keys: String) =
            keys.forEach { cashDialog.requireView().findViewById<Numpad>(R.id.cashProcessNumpad).onKeyPressed!!(it.toString()) }
    }

    /**
     * Paying 5.00 in cash for 3.80 closes the receipt even after the user has left the screen.
     */
    @Test
    fun twoProductsPaidInCashCloseTheReceipt() {
        // Opens the register, seeds its data and creates the cash method if the storage has none.
        val (activity, order) = openCashRegister()
        pickProducts(activity, "Kava", "Sok")
        // compareTo ignores scale, so 3.80 matches however many decimals the total carries (1.50 +
        // 2.30).
        idleMainUntil { order.receiptIdentifier?.let { model.receiptProvider[it] }?.total?.compareTo(BigDecimal("3.80")) == 0 }
        // The id is kept for the checks that run after the screen has been left.
        val receiptId = order.receiptIdentifier!!
        val cash = chargeInCash(activity, order)
        type(cash, "500")
        // Pay is tapped, and the result arrives only after the home tap below.
        cash.requireView().findViewById<View>(R.id.cashPaymentDialogButton).performClick()
        // the user leaves the cash register before the payment's result comes
        activity.findViewById<View>(R.id.homeMenuButton).performClick()
        var receipt: ReceiptEntity? = null
        // The receipt is re-read on each turn until the model reports it closed.
        idleMainUntil { receipt = model.receiptProvider[receiptId]; receipt?.closed == true }
        // The expected number has no leading zero and is followed by the establishment and POS
        // marks seeded in seedBackOfficeData.
        assertTrue(receipt!!.closedReceiptNumber!!, receipt!!.closedReceiptNumber!!.matches(Regex("[1-9][0-9]*/PP1/2")))
        assertEquals(0, BigDecimal("3.80").compareTo(receipt!!.total))
        // Paid equals the total of 3.80, not the 5.00 typed.
        assertEquals(0, BigDecimal("3.80").compareTo(receipt!!.paid))
        // One line per product picked.
        assertEquals(2, model.receiptLineProvider.find(receiptId).count())
    }

    /**
     * A split moves lines to a new receipt, pays that receipt alone and shrinks the original. A
     * discounted line then moves through the quantity dialog.
     */
    @Test
    fun aSplitBillPaysTheLinesMovedToTheNewReceipt() {
        val (activity, order) = openCashRegister()
        pickProducts(activity, "Kava", "Sok")
        idleMainUntil { order.receiptIdentifier?.let { model.receiptProvider[it] }?.total?.compareTo(BigDecimal("3.80")) == 0 }
        val original = order.receiptIdentifier!!
        order.requireView().findViewById<View>(R.id.actionsButton).performClick()
        // The popup's content is either the list itself or a group whose first child is the list.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // Rows must be laid out before getChildAt can reach them.
        idleMainUntil { menu.childCount > 0 }
        // The adapter position of the split bill item is used as the child index in the laid-out
        // menu.
        menu.getChildAt((0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.splitBillItem }).performClick()
        val splitBill = shown(activity, Fragment::class.java, "OrderFragmentSplitBillDialog")
        // a user sees and reaches what is tapped: shown, with a size, inside the screen
        fun tap(view: View) { assertTrue("$view", view.isShown && view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(Rect())); view.performClick() }
        val rows = splitBill.childFragmentManager.findFragmentByTag("originalReceipts")!!.requireView().findViewById<RecyclerView>(R.id.originalItemsRecycler)
        // Two rows, one for each product on the original receipt.
        idleMainUntil { rows.childCount == 2 }
        // Moves all of Kava to the new receipt.
        tap((0 until 2).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.nameTextView).text.toString() == "Kava" }.findViewById(R.id.moveAllRightButton))
        val newReceipt = splitBill.childFragmentManager.findFragmentByTag("newReceipt") as SplitedBillFragment
        val pay = newReceipt.requireView().findViewById<View>(R.id.cashOrderButton)
        // Pay stays disabled until the new receipt has a line.
        idleMainUntil { pay.isEnabled }
        tap(pay)
        val cash = shown(activity, Fragment::class.java, "CashPaymentDialogFrag")
        // Read once the cash dialog shows, by which time the new receipt has its id.
        val split = newReceipt.receiptIdentifier!!
        // "150" is 1.50, exactly Kava's price.
        type(cash, "150")
        cash.requireView().findViewById<View>(R.id.cashPaymentDialogButton).performClick()
        idleMainUntil { model.receiptProvider[split]?.closed == true }
        assertEquals(0, BigDecimal("1.50").compareTo(model.receiptProvider[split]!!.total))
        // the moved line leaves the original receipt
        idleMainUntil { BigDecimal("2.30").compareTo(model.receiptProvider[original]!!.total) == 0 }

        // Sok, given a discount, goes over through the quantity dialog in the split bill opened anew: cancelled, then saved
        tap(newReceipt.requireView().findViewById(R.id.cancelOrderButton))
        // Cancelling the new receipt closes the whole split bill dialog.
        idleMainUntil { !splitBill.isAdded }
        // the discount is given in the line editor: the user taps Sok's line, the discount field, 3 and 0 on its keys, Save
        val lines = order.requireView().findViewById<RecyclerView>(R.id.receiptLinesRecycler)
        // Only Sok's line is left on the order.
        idleMainUntil { lines.childCount == 1 }
        tap(lines.getChildAt(0))
        val editor = shown(activity, LineEditorFragmentCro::class.java)
        val form = editor.requireView()
        idleMainUntil { form.findViewById<TextView>(R.id.nameEditText).text.toString() == "Sok" }
        // Scrolls the view into the screen and lets the looper settle, so the visibility check in
        // tap can pass.
        fun reach(view: View) = view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true).also { StartTestSupport.idleMain() }
        // Focus decides which field the editor's keys type into.
        form.findViewById<View>(R.id.amountDiscountEditText).let { reach(it); assertTrue(it.requestFocus()) }
        // The keys 3 and 0 give a discount of 0.30.
        listOf(R.id.key_3_button, R.id.key_0_button, R.id.saveButton).map { form.findViewById<View>(it) }.forEach { reach(it); tap(it) }
        idleMainUntil { editor.view == null }
        // The single remaining line carries the 0.30 discount.
        assertEquals(0, BigDecimal("0.30").compareTo(model.receiptLineProvider.find(original).single().totalDiscounts))
        StartTestSupport.popupAction(order.requireView().findViewById(R.id.actionsButton)) { it.itemId == R.id.splitBillItem }
        val again = shown(activity, Fragment::class.java, "OrderFragmentSplitBillDialog")
        val left = again.childFragmentManager.findFragmentByTag("originalReceipts")!!.requireView().findViewById<RecyclerView>(R.id.originalItemsRecycler)
        // Looked up anew each time, because rows are rebound as the list changes.
        fun sokRow() = (0 until left.childCount).map { left.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.nameTextView).text.toString() == "Sok" }
        idleMainUntil { sokRow() != null }
        // The first pass cancels the quantity dialog and the second saves it, so only the save
        // should move a row.
        listOf(R.id.cancelQuantity, R.id.saveQuantity).forEach { button ->
            // the row itself: the dialog asks for the quantity (one, on its numpad) and the discount to take
            tap(sokRow()!!)
            val quantity = shown(activity, EditQuantityDialogFragment::class.java)
            // Only one of the two numpads is shown, depending on the layout.
            listOf(R.id.numpad, R.id.sideNumpad).map { quantity.requireView().findViewById<Numpad>(it) }.first { it.isShown }.onKeyPressed("1")
            tap(quantity.requireView().findViewById(button))
            idleMainUntil { quantity.view == null }
        }
        val moved = again.childFragmentManager.findFragmentByTag("newReceipt")!!.requireView().findViewById<RecyclerView>(R.id.createdItemsRecycler)
        // Exactly one row arrived: the cancelled pass moved nothing.
        idleMainUntil { moved.childCount == 1 }
    }

    /**
     * A line of two Sok with 0.30 off is split into two shares, each carrying its own part of the
     * discount.
     */
    @Test
    fun aSplitBillChargesEachShareOfADiscountedLine() {
        val (activity, order) = openCashRegister()
        // Same tile twice gives one line of quantity 2, totalling 2 × 2.30 = 4.60.
        pickProducts(activity, "Sok", "Sok")
        idleMainUntil { order.receiptIdentifier?.let { model.receiptProvider[it] }?.total?.compareTo(BigDecimal("4.60")) == 0 }
        // 0.30 off the two Sok, given in the line editor
        val lines = order.requireView().findViewById<RecyclerView>(R.id.receiptLinesRecycler)
        idleMainUntil { lines.childCount == 1 }
        lines.getChildAt(0).performClick()
        val editor = shown(activity, LineEditorFragmentCro::class.java)
        idleMainUntil { editor.requireView().findViewById<TextView>(R.id.nameEditText).text.toString() == "Sok" }
        // Without focus the keys would not reach the discount field.
        assertTrue(editor.requireView().findViewById<View>(R.id.amountDiscountEditText).requestFocus())
        // Keys 3 and 0 give a 0.30 discount on the whole line.
        listOf(R.id.key_3_button, R.id.key_0_button, R.id.saveButton).forEach { editor.requireView().findViewById<View>(it).performClick() }
        idleMainUntil { editor.view == null }
        StartTestSupport.popupAction(order.requireView().findViewById(R.id.actionsButton)) { it.itemId == R.id.splitBillItem }
        val splitBill = shown(activity, Fragment::class.java, "OrderFragmentSplitBillDialog")
        val left = splitBill.childFragmentManager.findFragmentByTag("originalReceipts")!!.requireView().findViewById<RecyclerView>(R.id.originalItemsRecycler)
        // Still one row, since both Sok share a line.
        idleMainUntil { left.childCount == 1 }
        // one Sok with 0.10 of the discount, then the other with 0.20: two rows in the new receipt
        listOf("10", "20").forEachIndexed { index, discount ->
            left.getChildAt(0).performClick()
            val quantity = shown(activity, EditQuantityDialogFragment::class.java).requireView()
            val numpad = listOf(R.id.numpad, R.id.sideNumpad).map { quantity.findViewById<Numpad>(it) }.first { it.isShown }
            // One unit of the line per pass.
            numpad.onKeyPressed("1")
            // Focus moves so the discount digits land in the discount field, not the quantity.
            quantity.findViewById<View>(R.id.editAmountDiscount).requestFocus()
            discount.forEach { numpad.onKeyPressed(it.toString()) }
            quantity.findViewById<View>(R.id.saveQuantity).performClick()
            val moved = splitBill.childFragmentManager.findFragmentByTag("newReceipt")!!.requireView().findViewById<RecyclerView>(R.id.createdItemsRecycler)
            // After each pass the new receipt gains a row: one, then two.
            idleMainUntil { moved.childCount == index + 1 }
        }
        val newReceipt = splitBill.childFragmentManager.findFragmentByTag("newReceipt") as SplitedBillFragment
        val pay = newReceipt.requireView().findViewById<View>(R.id.cashOrderButton)
        idleMainUntil { pay.isEnabled }
        pay.performClick()
        val cash = shown(activity, Fragment::class.java, "CashPaymentDialogFrag")
        // "430" pays exactly the 4.30 owed.
        type(cash, "430")
        cash.requireView().findViewById<View>(R.id.cashPaymentDialogButton).performClick()
        val split = newReceipt.receiptIdentifier!!
        idleMainUntil { model.receiptProvider[split]?.closed == true }
        // setScale(2) fixes the string form to two decimals. Without a rounding mode it throws if
        // more digits would be lost.
        assertEquals("4.30", model.receiptProvider[split]!!.total.setScale(2).toPlainString())
    }

    /**
     * Too little cash leaves the dialog open and the receipt open. Enough cash shows and records
     * the change.
     */
    @Test
    fun theCashDialogRefusesLessThanTheTotalAndRecordsTheChange() {
        val (activity, order) = openCashRegister()
        pickProducts(activity, "Kava", "Sok")
        idleMainUntil { order.receiptIdentifier?.let { model.receiptProvider[it] }?.total?.compareTo(BigDecimal("3.80")) == 0 }
        val receiptId = order.receiptIdentifier!!
        val cash = chargeInCash(activity, order)
        val pay = cash.requireView().findViewById<TextView>(R.id.cashPaymentDialogButton)
        // Joins the pay button's text and the input's hint into one string to check both labels.
        assertEquals("Pay Amount", "${pay.text} ${cash.requireView().findViewById<TextView>(R.id.etCashInput).hint}")
        // 1.00, short of the 3.80 owed.
        type(cash, "100")
        pay.performClick()
        // Twenty idle passes, each with a short sleep, give the program time to act before the
        // refusal is checked.
        repeat(20) { StartTestSupport.idleMain() }
        assertTrue("1.00 for 3.80 is refused", cash.isAdded && model.receiptProvider[receiptId]?.closed != true)
        // Three back keys erase the three digits typed.
        repeat(3) { cash.requireView().findViewById<Numpad>(R.id.cashProcessNumpad).onKeyPressed!!("back") }
        type(cash, "500")
        val change = cash.requireView().findViewById<TextView>(R.id.tvReturnAmount).text.toString()
        // 5.00 − 3.80 = 1.20, accepted with either a point or a comma.
        assertTrue(change, change.contains(Regex("1[.,]20")))
        pay.performClick()
        idleMainUntil { model.receiptProvider[receiptId]?.closed == true }
        // single() also requires that the refused attempt recorded no payment.
        val payment = model.receiptProvider.getPayments(receiptId).single()
        assertEquals(0, BigDecimal("5.00").compareTo(payment.totalMoneyReceived))
        assertEquals(0, BigDecimal("1.20").compareTo(payment.totalMoneyReceivedChange))
    }

    /**
     * A product priced zero asks for confirmation before its line is added.
     */
    @Test
    fun aZeroPricedProductIsAddedOnlyOnceConfirmed() {
        val (activity, order) = openCashRegister()
        // The product is seeded after the register opens, into the default group.
        val group = CatalogItemAdapter().findDefaultGroup()!!._id!!
        catalogItem(EntityId(), Document("type", CatalogItemType.PRODUCT.value).append("name", "Gratis")
            .append("price", Decimal128(BigDecimal.ZERO)).append("groupId", group.toByteArray())
            .append("rootId", group.toByteArray()).append("isProductForSale", true).append("isVolatilePrice", false))
        pickProducts(activity, "Gratis")
        // The confirmation dialog must be showing before anything is checked.
        idleMainUntil { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        // takeIf maps a count of zero to null, so the assertion passes both when there is no
        // receipt yet and when it has no lines.
        assertEquals("nothing is added before the user confirms", null, order.receiptIdentifier?.let { model.receiptLineProvider.find(it).count() }?.takeIf { it > 0 })
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming adds exactly one line.
        idleMainUntil { order.receiptIdentifier?.let { model.receiptLineProvider.find(it).count() } == 1 }
        // A single line at price zero leaves the total at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(model.receiptProvider[order.receiptIdentifier!!]!!.total))
    }

    /**
     * A client is added to the receipt from the actions menu, and the receipt is then paid with a
     * synced bank transfer method.
     */
    @Test
    fun aPartnerIsAddedFromTheActionsAndTheReceiptPaidByBankTransfer() {
        val (activity, order) = openCashRegister()
        // the back office syncs the company's IBAN, a bank transfer method and a client
        StartTestSupport.synced(CompanyConfigSection.SECTION_ID, CompanyConfigSection.KEY_IBAN, "HR1210010051863000160")
        // All of the method's fields share one id, each stored under "id:field".
        mapOf("name" to "Virman", "type" to BankTransferPaymentType.ID, "active" to true).forEach { (key, value) ->
            StartTestSupport.synced(PaymentMethodsConfigSection.SECTION_ID, "0123456789abcdef0123456a:$key", value) }
        val partner = EntityId()
        // The partner is stored with its id's bytes as the key, as catalog items are.
        model.storageService.replayData(PartnerAdapter.COLLECTION, BsonBinary(partner.toByteArray()), Document("name", "Ana Horvat")
            .append("companyId", "12345678903").append("isClient", true).append("clientType", "RESIDENTIAL"))
        pickProducts(activity, "Kava")
        // One Kava: 1.50.
        idleMainUntil { order.receiptIdentifier?.let { model.receiptProvider[it] }?.total?.compareTo(BigDecimal("1.50")) == 0 }
        val receiptId = order.receiptIdentifier!!

        StartTestSupport.popupAction(order.requireView().findViewById(R.id.actionsButton)) { it.itemId == R.id.addPartnerItem }
        val addPartner = shown(activity, Fragment::class.java, "OrderFragmentAddPartnerDialogFragment")
        val picker = addPartner.requireView().findViewById<AutoCompleteTextView>(R.id.partnerPicker)
        // The typed text filters the picker's suggestions.
        picker.setText("Horvat")
        // Exactly one client matches.
        idleMainUntil { picker.adapter.count == 1 }
        // the user picks the suggestion and confirms
        picker.showDropDown()
        val suggestions = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow.listView!!
        // Picks the first and only suggestion.
        suggestions.performItemClick(suggestions.adapter.getView(0, null, suggestions), 0, 0)
        addPartner.requireView().findViewById<View>(R.id.confirmPartnerButton).performClick()
        // The receipt now points at the seeded partner.
        idleMainUntil { model.receiptProvider[receiptId]?.partnerId == partner }

        // Waits for line saves to finish first, as before every charge.
        tapCharge(order)
        val methods = shown(activity, Fragment::class.java, "OrderFragmentChargeDialogFragmentCro").requireView()
            .findViewById<RecyclerView>(R.id.paymentMethodsRecycler)
        // The method rows load through delayed work, so the clock steps until the row titled
        // Virman appears.
        idleMainUntil(clockStepMillis = 20) { (0 until methods.childCount).any { methods.getChildAt(it).findViewById<TextView>(R.id.paymentButton).text == "Virman" } }
        (0 until methods.childCount).map { methods.getChildAt(it).findViewById<View>(R.id.paymentButton) }.first { (it as TextView).text == "Virman" }.performClick()
        // no receipt printer here: the user goes on without it
        idleMainUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the transfer's reference; its model and date of payment as the dialog proposes them
        val transfer = shown(activity, Fragment::class.java, "ChargeDialogFragmentCroBankTransferDialogFragment").requireView()
        // Only the reference is typed; the other fields keep what the dialog proposes.
        transfer.findViewById<TextView>(R.id.referenceNumberEditText).setText("1-2026")
        transfer.findViewById<View>(R.id.saveButton).performClick()
        idleMainUntil { model.receiptProvider[receiptId]?.closed == true }
        // The payment's method id is the id the method's config items were synced under.
        assertEquals(listOf("0123456789abcdef0123456a"), model.receiptProvider.getPayments(receiptId).map { it.paymentMethodId })
    }

    /**
     * A table location without a name still gets a tab, and the named location after it keeps its
     * own tab.
     */
    @Test
    fun aTableLocationWithoutANameKeepsItsTabAndTheLocationsAfterIt() {
        val (activity, order) = openCashRegister()
        // The first location gets index 0 and no name; the second gets index 1 and the name
        // "Terasa".
        listOf(null, "Terasa").forEachIndexed { index, name ->
            val id = EntityId().toHexString()
            StartTestSupport.synced(TableLocationConfigSection.SECTION_ID, "$id:${TableLocationConfigSection.KEY_TABLE_LOCATION_INDEX}", index)
            name?.let { StartTestSupport.synced(TableLocationConfigSection.SECTION_ID, "$id:${TableLocationConfigSection.KEY_TABLE_LOCATION_NAME}", it) }
        }
        // Back from the order to the orders management screen.
        order.requireView().findViewById<View>(R.id.orderBackButton).performClick()
        val tabs = shown(activity, OrdersManagementFragment::class.java).requireView().findViewById<TabLayout>(R.id.tabLayout)
        // Expected tabs in order: the tables title, the named location, then all orders.
        assertEquals(listOf(activity.getString(R.string.parked_orders_tables), "Terasa", activity.getString(R.string.parked_orders_all)),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
    }

    /**
     * Merging a table's two orders copies both their lines, even while the model's thread is
     * blocked.
     */
    @Test
    fun mergingATablesOrdersCopiesAllTheirLinesWhileTheModelIsBusy() {
        val (activity, order) = openCashRegister()
        val location = EntityId().toHexString()
        val table = EntityId().toHexString()
        // A location named "Terasa" and one table in it, linked through the table's room id.
        StartTestSupport.synced(TableLocationConfigSection.SECTION_ID, "$location:${TableLocationConfigSection.KEY_TABLE_LOCATION_NAME}", "Terasa")
        mapOf(TableConfigSection.KEY_TABLE_NAME to "1", TableConfigSection.KEY_TABLE_TYPE to "square", TableConfigSection.KEY_TABLE_ROOM_ID to location)
            .forEach { (key, value) -> StartTestSupport.synced(TableConfigSection.SECTION_ID, "$table:$key", value) }
        // two orders at the table, a line each
        listOf("Kava", "Sok").forEach { name ->
            model.receiptProvider.getNewReceipt { receipt ->
                model.receiptLineProvider.create(receipt!!._id!!) { model.receiptLineProvider.updateLine(it, name, BigDecimal.ONE, BigDecimal.TEN) }
                model.ledgerSyncService.withTransaction { t -> ReceiptAdapter().withUpsertor(t, receipt._id!!) { ReceiptAdapter().setReceiptTableId(it, table); it.execute() } }
            }
        }
        order.requireView().findViewById<View>(R.id.orderBackButton).performClick()
        val tables = shown(activity, TableLocationFragment::class.java).requireView().findViewById<ViewGroup>(R.id.tableLayout)
        // One view, for the single table.
        idleMainUntil { tables.childCount == 1 }
        // Tapping the table opens its popup of choices.
        tables.getChildAt(0).performClick()
        // the model's thread is busy for a moment (a sync, a report) as the user picks Merge
        model.handler.post { Thread.sleep(400) }
        val choices = StartTestSupport.popupList()
        // Position 3 is the Merge entry.
        choices.performItemClick(choices.adapter.getView(3, null, choices), 3, 3)
        // Waits for an order built from both receipts that holds both lines.
        idleMainUntil { ReceiptAdapter().findAllOrders().firstOrNull { it.mergedFromIds?.size == 2 }?.let { model.receiptLineProvider.find(it._id!!).size } == 2 }
    }

    /**
     * On a tablet layout, a search typed on the input tab finds products in any group, not only in
     * the one shown.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun aSearchTypedOnTheInputTabSearchesTheWholeCatalogOnATablet() {
        val (activity, _) = openCashRegister()
        // the products sit in a group under the root, as a back office lays out its catalog
        val root = CatalogItemAdapter().findDefaultGroup()!!._id!!
        val drinks = EntityId()
        catalogItem(drinks, Document("type", CatalogItemType.GROUP.value).append("name", "Pića").append("groupId", root.toByteArray()).append("rootId", root.toByteArray()))
        // Each replay sends only groupId, moving the existing product into the new group.
        CatalogItemAdapter().findAllProductsByGroupId(root).toList().forEach {
            model.storageService.replayData(CatalogItemAdapter.COLLECTION, BsonBinary(it._id!!.toByteArray()), Document("groupId", drinks.toByteArray()))
        }
        // The query is set without submitting it.
        shown(activity, CashRegisterFragmentCro::class.java).requireView().findViewById<SearchView>(R.id.searchView).setQuery("Sok", false)
        // the search box hands its text on half a second after the last key
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val products = shown(activity, ProductPickerFragmentCro::class.java).requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)
        // The clock steps 100 ms a turn until the picker lists exactly one product, Sok.
        idleMainUntil(clockStepMillis = 100) { (products.adapter as ProductsAdapterPickerCro).currentList?.map { it.name } == listOf("Sok") }
    }
}
