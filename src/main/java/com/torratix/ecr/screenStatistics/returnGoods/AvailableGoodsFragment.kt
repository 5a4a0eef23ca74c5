/*
 * Shows the lines of an earlier receipt that can still be returned, and moves chosen quantities of
 * them to a return order. The first time receiptIdentifier is set, the receipt is loaded and
 * setNotReturnedItemsToAdapter builds one selection per original line, adjusts each by matching
 * lines of receipts that already returned goods, and submits the list to the adapter. A tap moves
 * up to the remaining quantity at once, or opens a quantity dialog whose result comes back through
 * onDismissSelectQuantity; both paths use moveItemToReturnOrder, which sends a negated selection
 * to returnGoodsListener and lowers the remaining line. Lines handed back through
 * addSelectedReceiptLine are merged into the list again, capped at the original quantity and
 * discount, and moves and merges refresh the discount line. The list, the loaded flag and the
 * pending selected item are kept in the saved state Bundle across recreation.
 */
package com.torratix.ecr.screenStatistics.returnGoods

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.R
import com.torratix.ecr.listeners.AddReceiptLineSelectionListener
import com.torratix.ecr.screenCashRegister.BaseOrderFragment
import com.torratix.ecr.screenCashRegister.adapter.SelectedReceiptLinesAdapter
import com.torratix.ecr.screenCashRegister.model.ReceiptLineSelection
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.views.tabScreen.ECRRecyclerView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Acts as the available-goods side of a return: it answers ReturnGoods queries about the original
 * receipt's discounts and receives lines put back from the return order.
 */
class AvailableGoodsFragment : BaseOrderFragment(),
    ReturnGoods.AvailableGoodsListener,
    EditQuantityDialogFragment.DismissSelectQuantityDialog {

    companion object {

        const val TAG = "AvailableGoodsFragment"
        /**
         * Bundle keys used by onSaveInstanceState and onViewStateRestored.
         */
        const val RECEIPT_LOADED = "ReceiptLoaded"
        const val REMAINING_ITEMS = "RemainingItems"
        const val SELECTED_ITEM = "SelectedItem"
    }

    /**
     * Receives every selection moved out of this list; when null, moves still lower the available
     * quantity but reach no return order.
     */
    var returnGoodsListener: AddReceiptLineSelectionListener? = null
    private lateinit var originalReceiptLinesAdapter: SelectedReceiptLinesAdapter
    /**
     * Guards the receiptIdentifier setter so the receipt and its lines are loaded only once; it is
     * restored from saved state together with the list.
     */
    private var receiptLoaded = false
    /**
     * Holds the tapped line while the quantity dialog is open, so onDismissSelectQuantity knows
     * which line to move; saved so it outlives recreation.
     */
    private var selectedItem: ReceiptLineSelection? = null

    override fun setAvailableGoods(receiptId: EntityId) {
        useExistingOrder(receiptId)
    }

    /**
     * Returns the receipt's percentage discount only when the receipt has a global discount and
     * the value is non-null and non-zero; otherwise, or with no receipt, ZERO.
     */
    override fun getOriginalPercentageReceiptDiscount(): BigDecimal {
        return if (receipt?.hasGlobalDiscount() == true && receipt?.receiptPercentageDiscount != null)
            if (receipt?.receiptPercentageDiscount?.compareTo(BigDecimal.ZERO)!=0)
                receipt?.receiptPercentageDiscount as BigDecimal else
                BigDecimal.ZERO
            else BigDecimal.ZERO
    }

    /**
     * Same rule as the percentage getter, applied to the receipt's amount discount.
     */
    override fun getOriginalAmountDiscount(): BigDecimal {
        return if (receipt?.hasGlobalDiscount() == true && receipt?.receiptAmountDiscount != null)
            if (receipt?.receiptAmountDiscount?.compareTo(BigDecimal.ZERO)!=0)
                receipt?.receiptAmountDiscount as BigDecimal else
                BigDecimal.ZERO
            else BigDecimal.ZERO
    }

    override fun getOriginalReceipt(): ReceiptEntity? {
        return receipt
    }

    override fun addSelectedReceiptLine(selectedReceiptLine: ReceiptLineSelection) {
        addSelectedItemToOrder(selectedReceiptLine)
    }

    /**
     * Left empty: this fragment refreshes its list itself through notifyDataSetChanged and
     * submitList.
     */
    override fun updateView(scrollToEnd: Boolean, updateCharge: Boolean) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            // The adapter is created only when a context exists; as a lateinit it must exist
            // before onViewCreated and the other methods touch it.
            originalReceiptLinesAdapter = SelectedReceiptLinesAdapter(it,
                priceFormatter, numberFormatter, false, ecrModel)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_available_goods, container, false)

        root.findViewById<ECRRecyclerView>(R.id.originalItemsRecycler)
            .addItemDecoration(DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL))

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The click handler compares with compareTo so scale is ignored; with 3 left, entering 5
        // moves 3, entering 2 moves 2, and entering 0 or less opens the dialog instead.
        originalReceiptLinesAdapter.also { adapter ->
            adapter.onItemClicked = { item, enteredQuantity ->
                // if the item is selectable
                if (item.selectedQuantity.compareTo(BigDecimal.ZERO) == 1) {
                    // Adjust max selectable quantity according to entered value
                    val adjustedQuantity = if (enteredQuantity.compareTo(item.selectedQuantity) == 1) item.selectedQuantity else enteredQuantity
                    // If the adjusted selected quantity is positive
                    if (adjustedQuantity.compareTo(BigDecimal.ZERO) == 1) {
                        moveItemToReturnOrder(item, adjustedQuantity)
                    } else {
                        // With no fragment manager no dialog opens and selectedItem keeps its
                        // previous value.
                        var manager = fragmentManager
                        manager?.let {
                            val dialog = EditQuantityDialogFragment()
                            // Save the item that is clicked
                            selectedItem = item
                            // Set this fragment as the target for dialog callback
                            dialog.setTargetFragment(this, 0)
                            // Setup quantity parameters into dialogFragment
                            val args = Bundle()
                            // The dialog is bounded by what is still available on this line: its
                            // remaining quantity and remaining amount discount, plus the unit
                            // price.
                            args.putSerializable("EDIT_QUANTITY_MAX_QUANTITY", item.selectedQuantity)
                            args.putSerializable("EDIT_QUANTITY_MAX_AMOUNT_DISCOUNT", item.selectedAmountDiscount)
                            args.putSerializable("EDIT_QUANTITY_GROSS_UNIT_PRICE", item.receiptLine.grossUnitPrice)
                            dialog.arguments = args
                            dialog.show(it, "AvailableGoodsFragmentEditQuantityDialogFragment")
                        }

                    }
                }
            }
        }

        // The layout manager is set only while an activity is attached; otherwise it is set to
        // null.
        requireView().findViewById<ECRRecyclerView>(R.id.originalItemsRecycler).layoutManager = activity?.let { LinearLayoutManager(it) }
        requireView().findViewById<ECRRecyclerView>(R.id.originalItemsRecycler).adapter = originalReceiptLinesAdapter

        // set visibility
        setViewVisibility(receipt?.hasGlobalDiscount() ?: false, requireView().findViewById<LinearLayout>(R.id.availableDiscountLineLayout))
    }

    /**
     * The amountDiscount argument is not used; only the quantity is moved, and selectedItem is
     * cleared even when nothing was pending.
     */
    override fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal) {
        // if an item was clicked, move the entered quantity of it
        selectedItem?.let { item ->
            moveItemToReturnOrder(item, quantity)
        }
        // Clear selectedItem
        selectedItem = null
    }

    /**
     * Percentage mode wins whenever the receipt has a non-zero percentage discount; otherwise the
     * amount shown is summed from the current selections.
     */
    private fun updateDiscountLine() {
        if ((receipt?.receiptPercentageDiscount != null) && (receipt?.receiptPercentageDiscount?.compareTo(BigDecimal.ZERO) != 0)) {
            updatePercentageDiscountLine()
        } else {
            updateAmountDiscountLine()
        }

    }

    private fun updatePercentageDiscountLine() {
        val percentage = receipt?.let {
            // The stored fraction is scaled to a percent for display, so 0.15 is shown as 15 %.
            it.receiptPercentageDiscount?.multiply(BigDecimal("100"))
        }
        val discountLine = priceFormatter.getSpannableString(percentage)
        requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).text = "$discountLine %"
    }

    private fun updateAmountDiscountLine() {
        var discount = BigDecimal.ZERO
        // Adds each selection's gross amount discount, so the line shows the discount still
        // attached to the goods not yet returned.
        originalReceiptLinesAdapter.currentList.forEach {
           discount = discount.add(it.receiptLineSelectionGrossAmountDiscount)
        }
        val discountLine = priceFormatter.getSpannableString(discount)
        val currencyCode = ecrModel.configService.config.currency.defaultCurrencyCode
        // A missing default currency code is looked up as an empty code.
        val currency = ecrModel.currenciesManager.getFromCode(currencyCode ?: "")
        requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).text = "$discountLine $currency"
    }

    /**
     * Moving 2 units builds a selection of -2, gives it the negated gross discount of that -2
     * selection, sends it to the listener, then lowers the source line by 2 and by that same
     * discount.
     */
    private fun moveItemToReturnOrder(receiptLineSelection: ReceiptLineSelection, quantity: BigDecimal) {
        // adjust receipt line to the quantity
        val selected = ReceiptLineSelection(receiptLineSelection.receiptLine, quantity.negate())
        // calc discount
        selected.selectedAmountDiscount = selected.receiptLineSelectionGrossAmountDiscount.negate()
        // move new receiptLineSelection to the returnGoodsFragment to Selected Items
        sendItemToReturnOrder(selected)
        updateItemInAvailabeGoods(receiptLineSelection, quantity, selected.receiptLineSelectionGrossAmountDiscount)
    }

    /**
     * Mutates the source selection in place, so the adapter is told of a full data change rather
     * than being given a new list.
     */
    private fun updateItemInAvailabeGoods(receiptLineSelection: ReceiptLineSelection, quantity: BigDecimal, amountDiscount: BigDecimal) {
        // subtract selected quantity from available Quantity
        receiptLineSelection.selectedQuantity = receiptLineSelection.selectedQuantity.subtract(quantity)
        // subtract discount
        receiptLineSelection.selectedAmountDiscount = receiptLineSelection.selectedAmountDiscount.subtract(amountDiscount)
        // Update view
        originalReceiptLinesAdapter.notifyDataSetChanged()
        updateDiscountLine()
    }

    /**
     * Puts a line handed back from the return order into the available list, matching on equal
     * receiptLine.
     */
    private fun addSelectedItemToOrder(selectedReceiptLine: ReceiptLineSelection){

        val currentList = originalReceiptLinesAdapter.currentList
        val selectionCurrentListItem = currentList.firstOrNull { it.receiptLine == selectedReceiptLine.receiptLine }

        selectionCurrentListItem?.also {
            // If the item already is in the selected items, update the selection
            it.selectedQuantity = it.selectedQuantity.add(selectedReceiptLine.selectedQuantity)
            // Caps the merged quantity at the original line quantity: 2 remaining plus 3 handed
            // back on a 4-unit line gives 4.
            if (it.selectedQuantity.compareTo(it.receiptLine.quantity) == 1) it.receiptLine.quantity?.let{selection -> it.selectedQuantity = selection}
            it.selectedAmountDiscount = it.selectedAmountDiscount.add(selectedReceiptLine.selectedAmountDiscount)
            val selectionDiscount = it.selectedAmountDiscount.abs()
            val originalDiscount = it.receiptLine.journalEntryAmountDiscount?.grossAmount?.abs() ?: BigDecimal.ZERO
            // The combined discount is capped by its absolute value against the original line
            // discount; a missing original discount counts as zero.
            if (selectionDiscount.compareTo(originalDiscount) == 1) {
                // When the cap applies, the discount is reset to the original line discount with
                // its own sign, or ZERO when the line had none.
                it.selectedAmountDiscount = it.receiptLine.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO
            }
            updateDiscountLine()
        } ?: run {
            // An unmatched line is appended to a copy of the list, and the discount line is
            // refreshed only after the adapter commits it.
            val newList = currentList.toMutableList()
            newList.add(selectedReceiptLine)
            originalReceiptLinesAdapter.submitList(newList) {
                updateDiscountLine()
            }
        }
        originalReceiptLinesAdapter.notifyDataSetChanged()

    }

    private fun sendItemToReturnOrder(receiptLineSelection: ReceiptLineSelection) {
        returnGoodsListener?.addSelectedReceiptLine(receiptLineSelection)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // save adapter low quantity list
        val allElements = originalReceiptLinesAdapter.currentList
        // Copied into an ArrayList so the list can be stored as a Serializable value in the
        // Bundle.
        val remainingNotReturnedItems = ArrayList(allElements)
        outState.putSerializable(REMAINING_ITEMS, remainingNotReturnedItems)
        // save receipt loaded yes/no
        outState.putBoolean(RECEIPT_LOADED, receiptLoaded)
        // save selected item
        outState.putSerializable(SELECTED_ITEM, selectedItem)

        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        val newValues =
            savedInstanceState?.getSerializable(REMAINING_ITEMS) as? ArrayList<ReceiptLineSelection>

        newValues?.let {
            // The flag is restored only with a saved list, so a recreated fragment keeps its
            // remaining quantities instead of reloading them when receiptIdentifier is set again.
            originalReceiptLinesAdapter.submitList(newValues.toMutableList())
            receiptLoaded = savedInstanceState.getBoolean(RECEIPT_LOADED)
        }
        (savedInstanceState?.getSerializable(SELECTED_ITEM) as? ReceiptLineSelection)?.let {
            selectedItem = it
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Only the first assignment takes effect: it stores the id, loads the receipt, and fills the
     * list only when the id is non-null and the adapter is still empty; later assignments are
     * ignored entirely, including the stored id.
     */
    override var receiptIdentifier: EntityId? = null
        set(value) {
            if (receiptLoaded == false) {
                receiptLoaded = true
                field = value
                receipt = value?.let { ecrModel.receiptProvider.get(it) }

                if (value != null && originalReceiptLinesAdapter.currentList.isEmpty()) {
                    setNotReturnedItemsToAdapter(value)
                }
            }
        }

    /**
     * Builds the remaining lines from the original receipt, then, inside the provider callback,
     * folds in lines of every receipt that returned goods from it before submitting the list.
     */
    private fun setNotReturnedItemsToAdapter(id: EntityId) {
        val remainingNotReturnedItems = mutableListOf<ReceiptLineSelection>()
        ecrModel.receiptLineProvider.find(id).forEach { originalReceiptLine ->
            remainingNotReturnedItems.add(ReceiptLineSelection(originalReceiptLine))
        }

        ecrModel.receiptProvider.getReceiptsWithReturnedGoods(id) { listOfReceiptsWithReturnedGoods ->
            listOfReceiptsWithReturnedGoods.forEach { ecrReceipt ->
                ecrReceipt._id?.let { id ->
                    ecrModel.receiptLineProvider.find(id).forEach { lineWithReturnedGoods ->
                        val first = remainingNotReturnedItems.firstOrNull { remainingItemsLine ->
                            // Lines match by product id, or else by description and gross unit price
                            var lineProductEquality =
                                remainingItemsLine.receiptLine.journalEntryItem?.productId != null &&
                                        remainingItemsLine.receiptLine.journalEntryItem?.productId ==
                                        lineWithReturnedGoods.journalEntryItem?.productId

                            // If the product is not the same, try to compare names
                            // and percentage and price
                            if (!lineProductEquality) {
                                // compareTo ignores scale, so unit prices 2.0 and 2.00 match; both
                                // descriptions must be equal as well.
                                lineProductEquality =
                                    remainingItemsLine.receiptLine.description ==
                                        lineWithReturnedGoods.description &&
                                            (remainingItemsLine.receiptLine.grossUnitPrice?.compareTo(
                                                lineWithReturnedGoods.grossUnitPrice
                                            ) == 0)
                            }

                            // A candidate also needs equal percent discounts, the returned one
                            // negated, and equal amount discount per unit; a missing discount on
                            // either side counts as zero.
                            lineProductEquality &&
                                    ((remainingItemsLine.receiptLine.journalEntryPercentDiscount?.percentage ?: BigDecimal.ZERO).compareTo(
                                        lineWithReturnedGoods.journalEntryPercentDiscount?.percentage?.negate() ?: BigDecimal.ZERO
                                    ) == 0) &&
                                    ((remainingItemsLine.receiptLine.journalEntryAmountDiscount?.grossAmount?.divide(
                                        remainingItemsLine.receiptLine.quantity, RoundingMode.HALF_UP
                                    ) ?: BigDecimal.ZERO)
                                        .compareTo(
                                            lineWithReturnedGoods.journalEntryAmountDiscount?.grossAmount?.divide(
                                                lineWithReturnedGoods.quantity, RoundingMode.HALF_UP
                                            ) ?: BigDecimal.ZERO
                                        ) == 0)
                        }

                        // Only the first matching remaining line is adjusted; the returned line's
                        // quantity is added to it, so a negative returned quantity lowers what can
                        // still be returned.
                        first?.run {
                            this.selectedQuantity = this.selectedQuantity?.add(lineWithReturnedGoods.quantity) ?: BigDecimal.ZERO
                        }
                    }
                }
            }

            // submit list to adapter
            originalReceiptLinesAdapter.submitList(remainingNotReturnedItems) {
                // The discount line is refreshed once the adapter has applied the rebuilt list.
                updateDiscountLine()
            }
        }
    }
}
