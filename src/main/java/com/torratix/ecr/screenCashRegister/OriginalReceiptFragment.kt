/*
 * Shows the lines still left on the receipt being split and lets the user move quantities and
 * amount discounts from them to a new receipt. The list is loaded once in useExistingOrder from
 * the receipt line provider. A tap moves a line at once, or opens a quantity dialog whose result
 * comes back through onDismissSelectQuantity. Each move is passed to newReceiptListener and
 * subtracted from the local selection, and addSelectedReceiptLine adds returned lines back.
 * updateOriginalReceipt writes the remaining selections to the provider and then reloads the list,
 * and the list, load flag and pending dialog line are kept across state saves.
 */
package com.torratix.ecr.screenCashRegister

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.R
import com.torratix.ecr.listeners.AddReceiptLineSelectionListener
import com.torratix.ecr.screenCashRegister.adapter.SelectedReceiptLinesAdapter
import com.torratix.ecr.screenCashRegister.model.ReceiptLineSelection
import com.torratix.ecr.screenCashRegister.splitBill.SplitBill
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.views.tabScreen.ECRRecyclerView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class OriginalReceiptFragment : BaseOrderFragment(), SplitBill.OriginalReceiptListener,
    EditQuantityDialogFragment.DismissSelectQuantityDialog {
    /**
     * Makes useExistingOrder fetch the receipt and build the list only on its first call; it is
     * also restored from saved state so a recreated fragment does not reload over the restored
     * list.
     */
    private var receiptLoaded: Boolean = false
    private lateinit var originalReceiptLinesAdapter: SelectedReceiptLinesAdapter
    var newReceiptListener: AddReceiptLineSelectionListener? = null

    /**
     * Line whose quantity dialog is open; onDismissSelectQuantity reads it and then clears it, and
     * it is saved so the dialog result still finds it after recreation.
     */
    private var selectedItem: ReceiptLineSelection? = null

    override fun setOriginalReceipt(receiptId: EntityId?) {
        useExistingOrder(receiptId)
    }

    override fun addSelectedReceiptLine(selectedReceiptLine: ReceiptLineSelection) {
        addSelectedItemToOrder(selectedReceiptLine)
    }

    /**
     * Zero unless the receipt has a global discount, and also zero when that receipt's percentage
     * is null.
     */
    override val originalReceiptDiscount: BigDecimal
        get() = if (receipt?.hasGlobalDiscount() == true) {
            receipt?.receiptPercentageDiscount ?: BigDecimal.ZERO
        } else {
            BigDecimal.ZERO
        }

    override fun updateOriginalReceipt(splitReceiptId: EntityId?) {
        updateOrder(splitReceiptId)
    }

    override val originalReceipt: ReceiptEntity?
        get() = receipt

    /**
     * The adapter is only assigned when a context is present; reading this lateinit field before
     * assignment throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            originalReceiptLinesAdapter =
                SelectedReceiptLinesAdapter(it, priceFormatter, numberFormatter, false, ecrModel)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_available_goods, container, false)

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Taps on lines with no remaining selected quantity do nothing. The tapped quantity is
        // clamped to what remains, e.g. 5 tapped on a line with 3 left becomes 3.
        originalReceiptLinesAdapter.onItemClicked = { item, qty ->
            var quantity = qty
            if (item.selectedQuantity.compareTo(BigDecimal.ZERO) == 1) {
                if (quantity > item.selectedQuantity) {
                    quantity = item.selectedQuantity
                }
                // A direct move happens only for a positive quantity with no amount discount left
                // on the line; any discount, or a quantity of zero or less, goes through the
                // dialog instead.
                if (quantity.compareTo(BigDecimal.ZERO) == 1 && item.selectedAmountDiscount.compareTo(
                        BigDecimal.ZERO
                    ) == 0
                ) {
                    moveItemToNewOrder(
                        item,
                        quantity,
                        item.selectedAmountDiscount
                    )
                } else {
                    // Free-product lines never open the dialog, so tapping one that has a discount
                    // does nothing.
                    fragmentManager?.let { fm ->
                        if (item.receiptLine.freeProductRelatedToId == null) {
                            val editQuantityDialogFragment = EditQuantityDialogFragment()
                            // Stored before the dialog is shown so the dismissal callback knows
                            // which line to move.
                            selectedItem = item
                            editQuantityDialogFragment.setTargetFragment(this, 0)
                            val bundle = Bundle()
                            // The dialog is limited by the line's remaining selected quantity and
                            // discount, not its original values.
                            bundle.putSerializable("Predefined_quantity",quantity)
                            bundle.putBoolean("USE_EDIT_DISCOUNT", true)
                            bundle.putSerializable("EDIT_QUANTITY_MAX_QUANTITY", item.selectedQuantity)
                            bundle.putSerializable("EDIT_QUANTITY_MAX_AMOUNT_DISCOUNT", item.selectedAmountDiscount)
                            bundle.putSerializable("EDIT_QUANTITY_GROSS_UNIT_PRICE", item.receiptLine.grossUnitPrice)
                            editQuantityDialogFragment.arguments = bundle

                            editQuantityDialogFragment.show(
                                fm,
                                "SplitBillOriginalReceiptFragmentEditQuantityDialogFragment"
                            )
                        }
                    }

                }
            }
        }

        // With no loaded receipt the discount row stays hidden.
        setViewVisibility(
            receipt?.hasGlobalDiscount() ?: false,
            requireView().findViewById<LinearLayout>(R.id.availableDiscountLineLayout)
        )
        // The discount text is only set when the receipt has a percentage discount.
        receipt?.receiptPercentageDiscount?.let {
            val receiptDiscount = receipt?.receiptPercentageDiscount ?: BigDecimal.ZERO
            updateDiscountLine(receiptDiscount)
        }

        val recyclerViewOriginalReceiptItems =
            requireView().findViewById<ECRRecyclerView>(R.id.originalItemsRecycler)
        recyclerViewOriginalReceiptItems.layoutManager = activity?.let {
            LinearLayoutManager(it)
        }

        // Rows appear once a list is submitted, either from useExistingOrder, updateView or
        // restored state.
        val recyclerView = requireView().findViewById<ECRRecyclerView>(R.id.originalItemsRecycler)
        recyclerView.adapter = originalReceiptLinesAdapter
    }

    /**
     * The discount is stored as a fraction, so 0.15 becomes 15.00 before formatting and " %" is
     * appended.
     */
    private fun updateDiscountLine(receiptDiscount: BigDecimal) {
        val percentageDiscount: BigDecimal = receiptDiscount.multiply(BigDecimal(100))
        val string = priceFormatter.getSpannableString(percentageDiscount)
        requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).text =
            "$string %"
    }

    /**
     * Provider calls complete through callbacks, so each line decrements the counter exactly once
     * and the reload runs after the last one. With an empty list no branch runs and the view is
     * not refreshed.
     */
    private fun updateOrder(splitReceiptId: EntityId?) {
        // Sync each line with the provider and refresh the view once all lines are processed
        var numOfLinesToProcess = originalReceiptLinesAdapter.currentList.size
        originalReceiptLinesAdapter.currentList.forEach {
            // A selected quantity of zero means the whole line has moved, so it is deleted from
            // the original receipt.
            if (it.selectedQuantity.compareTo(BigDecimal.ZERO) == 0) {
                ecrModel.receiptLineProvider.deleteLine(it.receiptLine) {
                    numOfLinesToProcess--
                    if (numOfLinesToProcess == 0) {
                        updateView()
                    }
                }
            } else if (it.selectedQuantity.compareTo(it.receiptLine.quantity) != 0) {
                // Cap the amount discount at the gross price of the selected quantity
                val discountMagnitude = it.selectedAmountDiscount.abs()
                // Example: a unit price of 4 with 2 selected gives 8, so a discount of -10 is cut
                // to -8.
                val grossValue = it.receiptLine.grossUnitPrice?.multiply(it.selectedQuantity)
                if (discountMagnitude.compareTo(grossValue) == 1) {
                    val negate = (it.receiptLine.grossUnitPrice?.multiply(it.selectedQuantity))?.negate()
                    it.selectedAmountDiscount = negate ?: BigDecimal.ZERO
                }
                // When no split receipt id is given, or the line already belongs to that receipt,
                // the line is deleted instead of rewritten.
                if (splitReceiptId == null || splitReceiptId == it.receiptLine.receiptId) {
                    Log.d(TAG, "Prevented update of already processed split receipt, set left side of receipt as removed ")
                    ecrModel.receiptLineProvider.deleteLine(it.receiptLine) {
                        numOfLinesToProcess--
                        if (numOfLinesToProcess == 0) {
                            updateView()
                        }
                    }


                    // Skips the update below so this line is not counted down twice.
                    return@forEach
                }
                // A partly moved line is rewritten with its remaining quantity and capped
                // discount. The percent discount is negated from the stored percentage, and the
                // fee fields are carried over unchanged.
                ecrModel.receiptLineProvider.updateLine(
                    receiptLineEntity = it.receiptLine,
                    quantity = it.selectedQuantity,
                    grossAmountDiscount = it.selectedAmountDiscount,
                    percentDiscount = it.receiptLine.journalEntryPercentDiscount?.percentage?.negate(),
                    feeName = it.receiptLine.journalEntryItem?.feeName,
                    unitProductFees = it.receiptLine.journalEntryItem?.fee,
                    feeId = it.receiptLine.journalEntryItem?.feeId,
                ) {
                    numOfLinesToProcess--
                    if (numOfLinesToProcess == 0) {
                        updateView()
                    }
                }
            } else {
                // Lines with nothing moved need no provider call but must still count down.
                numOfLinesToProcess--
                if (numOfLinesToProcess == 0) {
                    updateView()
                }
            }
        }

    }

    /**
     * Rebuilds the selections from the provider, so every line starts from its stored state.
     */
    private fun setStartingListToAdapter(receiptId: EntityId) {
        val receiptLineList = mutableListOf<ReceiptLineSelection>()
        ecrModel.receiptLineProvider.find(receiptId).forEach {
            receiptLineList.add(ReceiptLineSelection(it))
        }
        // An empty receipt means everything has been moved. The order is cancelled and a local
        // broadcast flagged as a cancelled order asks for the split bill to close.
        if (receiptLineList.isEmpty()) {
            cancelOrder(false)
            context?.let {
                val intent =
                    Intent("com.torratix.ecr.ACTION_CLOSE_SPLIT_BILL").apply {
                        addCategory("com.torratix.ecr.CATEGORY_SPLIT_BILL")
                        putExtra("com.torratix.ecr.EXTRA_CANCELED_ORDER", true)
                    }
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }

        } else {
            // Selections are mutated in place elsewhere, so list diffing can see no change; the
            // full rebind after commit makes edited quantities show.
            originalReceiptLinesAdapter.submitList(receiptLineList) {
                originalReceiptLinesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The base class gets every call, but the local load happens once. The flag is set even when
     * the id is null, so a later call with an id loads nothing.
     */
    override fun useExistingOrder(receiptId: EntityId?) {
        super.useExistingOrder(receiptId)
        if (!receiptLoaded) {
            receiptLoaded = true
            receiptId?.let {
                // The receipt is assigned before the list is built, so the discount getters see
                // it.
                receipt = ecrModel.receiptProvider.get(it)
                setStartingListToAdapter(receiptId)
            }
        }
    }

    /**
     * Puts a line returned from the new receipt back, matched by its receipt line. Quantity is
     * capped at the line's original quantity, e.g. 2 left plus 4 returned on a line of 5 gives 5.
     */
    private fun addSelectedItemToOrder(selectedReceiptLine: ReceiptLineSelection) {
        val selectedReceiptLineSelectionToUpdate: ReceiptLineSelection? =
            originalReceiptLinesAdapter.currentList.firstOrNull {
                it.receiptLine == selectedReceiptLine.receiptLine
            }
        if (selectedReceiptLineSelectionToUpdate != null) {
            selectedReceiptLineSelectionToUpdate.let {
                it.selectedQuantity = selectedReceiptLineSelectionToUpdate.selectedQuantity.add(
                    selectedReceiptLine.selectedQuantity
                )
                if (it.selectedQuantity.compareTo(it.receiptLine.quantity) == 1) {
                    it.receiptLine.quantity?.let { quantity -> it.selectedQuantity = quantity }
                }
                // Example: with an original discount of -10, -6 left plus -6 returned gives -12,
                // which is raised back to -10.
                it.selectedAmountDiscount = it.selectedAmountDiscount.add(
                    selectedReceiptLine.selectedAmountDiscount
                )
                // Discounts are negative, so "less than" means larger in magnitude. When the
                // original discount is null, zero is used as the floor.
                if (it.selectedAmountDiscount.compareTo(it.receiptLine.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO) == -1) {
                    val grossAmount = it.receiptLine.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO
                    it.selectedAmountDiscount = grossAmount

                }
            }
        } else {
            // Lines not in the list, such as a fully moved line after a reload, are appended as
            // given.
            val listWithAddedItem = originalReceiptLinesAdapter.currentList.toMutableList()
            listWithAddedItem.add(selectedReceiptLine)
            originalReceiptLinesAdapter.submitList(listWithAddedItem)
        }
        originalReceiptLinesAdapter.notifyDataSetChanged()
    }

    private fun moveItemToNewOrder(
        receiptLineSelection: ReceiptLineSelection,
        selectedQuantity: BigDecimal,
        selectedAmountDiscount: BigDecimal
    ) {
        // Finds a line whose free product points at this line's item, meaning this item carries a
        // free product.
        val existingFreeItem = originalReceiptLinesAdapter.currentList.firstOrNull { isFreeItem ->
            receiptLineSelection.receiptLine.journalEntryItem?.receiptLineId == isFreeItem.receiptLine.freeProductRelatedToId
        }

        // Free products and items with a related free product stay in the original order
        if (receiptLineSelection.receiptLine.freeProductRelatedToId == null && existingFreeItem == null) {
            // The new receipt receives the moved part before the local selection is reduced by the
            // same amounts.
            sendItemToNewOrder(
                ReceiptLineSelection(
                    receiptLineSelection.receiptLine,
                    selectedQuantity,
                    selectedAmountDiscount
                )
            )
            updateItemInOriginalOrder(receiptLineSelection, selectedQuantity, selectedAmountDiscount)
        }


    }

    /**
     * Does not clamp; bounds depend on the caller, and a result below zero is kept as is.
     */
    private fun updateItemInOriginalOrder(
        receiptLineSelection: ReceiptLineSelection,
        selectedQuantity: BigDecimal,
        selectedAmountDiscount: BigDecimal
    ) {
        receiptLineSelection.selectedQuantity =
            receiptLineSelection.selectedQuantity.subtract(selectedQuantity)
        receiptLineSelection.selectedAmountDiscount =
            receiptLineSelection.selectedAmountDiscount.subtract(selectedAmountDiscount)
        originalReceiptLinesAdapter.notifyDataSetChanged()
    }

    private fun sendItemToNewOrder(receiptLineSelection: ReceiptLineSelection) {
        newReceiptListener?.addSelectedReceiptLine(receiptLineSelection)
    }


    /**
     * Both flags are ignored; the list is reloaded from the provider for the base class's receipt
     * identifier, and nothing happens when that is null.
     */
    override fun updateView(scrollToEnd: Boolean, updateCharge: Boolean) {
        receiptIdentifier?.let {
            setStartingListToAdapter(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val remainingItems = originalReceiptLinesAdapter.currentList
        // Copied into an ArrayList so the list can be stored as Serializable.
        outState.putSerializable(REMAINING_ITEMS, ArrayList(remainingItems))
        outState.putBoolean(RECEIPT_LOADED, receiptLoaded)
        outState.putSerializable(SELECTED_ITEM, selectedItem)
        super.onSaveInstanceState(outState)
    }

    /**
     * receiptLoaded is only restored together with the saved list, so a bundle without the list
     * leaves the flag unchanged.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable(REMAINING_ITEMS) as? ArrayList<ReceiptLineSelection>)?.toMutableList()?.let { originalReceiptLinesList ->
            originalReceiptLinesAdapter.submitList(originalReceiptLinesList)
            savedInstanceState?.let {
                receiptLoaded = it.getBoolean(RECEIPT_LOADED)
            }
        }

        (savedInstanceState?.getSerializable(SELECTED_ITEM) as? ReceiptLineSelection)?.let {
            selectedItem = it
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onViewStateRestored.
     */
    companion object {
        const val TAG = "SplitBillOriginalReceiptFragment"

        const val REMAINING_ITEMS = "RemainingItems"
        const val RECEIPT_LOADED = "ReceiptLoaded"
        const val SELECTED_ITEM = "SelectedItem"
    }

    /**
     * Receives the dialog's chosen quantity and discount for the stored line and moves them;
     * nothing happens if no line is pending.
     */
    override fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal) {
        selectedItem?.let { moveItemToNewOrder(it, quantity, amountDiscount) }
        selectedItem = null
    }
}
