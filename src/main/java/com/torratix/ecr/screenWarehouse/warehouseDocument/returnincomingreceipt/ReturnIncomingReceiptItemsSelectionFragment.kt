/*
 * Holds the list of items picked for a return of an incoming receipt, where picked quantities are
 * stored as negative numbers. Items arrive through addSelectedWarehouseDocumentItem and are merged
 * by their document item. Tapping a row moves some quantity back to the listener set in
 * originalItemsChangeListener. If the tap gives no amount, an EditQuantityDialogFragment asks for
 * one, and its answer comes back through onDismissSelectQuantity. The list and the pending item
 * are saved with instance state, and the two buttons hand the list to the parent dialog or close
 * it.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items.EditQuantityDialogFragment
import com.torratix.ecr.views.tabScreen.ECRRecyclerView
import com.google.android.material.button.MaterialButton
import java.math.BigDecimal

class ReturnIncomingReceiptItemsSelectionFragment : BaseFragment(),
    ReturnIncomingReceiptSupplierDialog.AddWarehouseDocumentItemListener,
    EditQuantityDialogFragment.DismissSelectQuantityDialog {

    /**
     * Built in onCreate only when a context exists; every later method uses it without a check.
     */
    private lateinit var itemsAdapter: ReturnIncomingReceiptSelectedItemsAdapter
    /**
     * Item waiting for a quantity from the edit dialog; it is saved with state so the dialog's
     * answer can still be applied after a rebuild.
     */
    private var selectedItem: ReturnIncomingReceiptItemSelection? = null
    var originalItemsChangeListener: ReturnIncomingReceiptSupplierDialog.AddReceiptIdSelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            itemsAdapter = ReturnIncomingReceiptSelectedItemsAdapter(it, priceFormatter, numberFormatter,selected = true, showPrice = false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.dialog_create_receipt_layout, container, false).apply {
                findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).addItemDecoration(DividerItemDecoration(this@ReturnIncomingReceiptItemsSelectionFragment.context, LinearLayoutManager.VERTICAL))
            }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These helpers call requireView, so they must run here after the view exists, not in
        // onCreateView.
        setCancelButtonListener()
        setCashButtonListener()
        setItemClickedListener()

        view.apply {
            findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).apply { layoutManager = activity?.let { LinearLayoutManager(it) } }
            findViewById<ECRRecyclerView>(R.id.createdItemsRecycler).apply { adapter = itemsAdapter }
            findViewById<LinearLayout>(R.id.newReceiptDiscountLineLayout).visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // The copy is cast to ArrayList so it can be stored as a Serializable.
        val selectedItemsArgs = itemsAdapter.currentList.toMutableList() as ArrayList<ReturnIncomingReceiptItemSelection>
        outState.putSerializable(SELECTED_ITEMS, selectedItemsArgs)
        outState.putSerializable(SELECTED_ITEM, selectedItem)
        super.onSaveInstanceState(outState)

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.getSerializable(SELECTED_ITEMS)?.let {
            (it as? ArrayList<ReturnIncomingReceiptItemSelection>)?.toMutableList()?.let { items -> itemsAdapter.submitList(items) }
        }

        (savedInstanceState?.getSerializable(SELECTED_ITEM) as? ReturnIncomingReceiptItemSelection)?.let {
            selectedItem = it
        }
    }

    private fun setItemClickedListener() {
        // Example: an item holds -5. An amount of 2 passes -2 on, leaving -3 and sending 2 to the
        // listener. An amount of 7 is capped at 5, which removes the item. An amount of 0 opens
        // the dialog. Items holding zero ignore taps.
        itemsAdapter.onItemClicked = { item, amount ->
            var quantity = amount.abs()
            if (item.selectedQuantity.abs() > BigDecimal.ZERO) {
                if (quantity.abs() > item.selectedQuantity.abs())
                    quantity = item.selectedQuantity.abs()

                if (quantity > BigDecimal.ZERO) {
                    moveItemToAvailableGoods(item, quantity.negate())
                } else
                    fragmentManager?.let {
                        val editQuantityDialog = EditQuantityDialogFragment()
                        selectedItem = item
                        // The target fragment lets the dialog report back through
                        // onDismissSelectQuantity.
                        editQuantityDialog.setTargetFragment(this, 0)
                        val arguments = Bundle()
                        arguments.putSerializable("EDIT_QUANTITY_MAX_QUANTITY", item.selectedQuantity)
                        editQuantityDialog.arguments = arguments
                        editQuantityDialog.show(it, "WarehouseDocumentItemSelectionEditQuantityDialogFragment")
                    }
            }
        }
    }

    private fun setCashButtonListener() {
        requireView().findViewById<MaterialButton>(R.id.cashOrderButton)
                .setOnClickListener {
            val items = itemsAdapter.currentList.toMutableList()
            // An empty list just closes the parent instead of finishing the selection.
            if (items.isNotEmpty()) (parentFragment as? ReturnIncomingReceiptSupplierDialog)?.finishSelection(items)
            else (parentFragment as? ReturnIncomingReceiptSupplierDialog)?.dismiss()
        }
    }


    private fun setCancelButtonListener() {
        requireView().findViewById<MaterialButton>(R.id.cancelOrderButton)
                .setOnClickListener {
            (parentFragment as? ReturnIncomingReceiptSupplierDialog)?.dismiss()
        }
    }

    /**
     * The quantity is negative here, so the listener receives a positive copy.
     */
    private fun moveItemToAvailableGoods(selectedItem: ReturnIncomingReceiptItemSelection, quantity: BigDecimal) {
        val selectedItemForOriginalDialog = ReturnIncomingReceiptItemSelection(selectedItem.warehouseDocumentItem, quantity.negate())

        originalItemsChangeListener?.addSelectedWarehouseDocumentItem(selectedItemForOriginalDialog)

        updateExistingItem(selectedItem, quantity)
    }

    private fun updateExistingItem(selectedItem: ReturnIncomingReceiptItemSelection, quantity: BigDecimal) {
        // Subtracting a negative quantity shrinks the amount, for example -5 - (-2) = -3.
        selectedItem.selectedQuantity = selectedItem.selectedQuantity.subtract(quantity)
        val res = selectedItem.selectedQuantity.compareTo(BigDecimal.ZERO)
        // At zero the item leaves the list, which is submitted as a new list.
        if (res == 0) {
            val items = itemsAdapter.currentList.toMutableList()
            items.remove(selectedItem)
            itemsAdapter.submitList(items)
        } else {
            // Returned quantities are negative; cap them at the document item's quantity
            if (selectedItem.selectedQuantity.abs() > selectedItem.warehouseDocumentItem.quantity)
                selectedItem.warehouseDocumentItem.quantity?.negate()?.let { selectedItem.selectedQuantity = it }
            itemsAdapter.notifyDataSetChanged()
        }
    }

    override fun addSelectedWarehouseDocumentItem(selectedItem: ReturnIncomingReceiptItemSelection) {
        // Entries are matched by document item equality, so repeated additions of the same item
        // are merged into one row.
        val existingItem = itemsAdapter.currentList.firstOrNull { it.warehouseDocumentItem == selectedItem.warehouseDocumentItem }
        if (existingItem != null) {
            existingItem.selectedQuantity = existingItem.selectedQuantity.add(selectedItem.selectedQuantity)
            if (existingItem.selectedQuantity.abs() > existingItem.warehouseDocumentItem.quantity)
                existingItem.warehouseDocumentItem.quantity?.negate()?.let { existingItem.selectedQuantity = it }
            // The item is changed in place, so the whole list is redrawn.
            itemsAdapter.notifyDataSetChanged()
        } else {
            val items = itemsAdapter.currentList.toMutableList()
            items.add(selectedItem)
            itemsAdapter.submitList(items)
        }
    }

    /**
     * The dialog's quantity is negated before the move, as in the tap path; the pending item is
     * then cleared so a later result cannot reuse it.
     */
    override fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal) {

        selectedItem?.let { moveItemToAvailableGoods(it, quantity.negate()) }
        selectedItem = null
    }



    companion object {
        const val TAG = "WarehouseDocumentItemSelection"
        const val SELECTED_ITEMS = "SelectedItems"
        const val SELECTED_ITEM = "SelectedItem"
    }
}
