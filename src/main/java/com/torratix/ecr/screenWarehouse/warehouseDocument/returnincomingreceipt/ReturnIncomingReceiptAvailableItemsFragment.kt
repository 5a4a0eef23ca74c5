/*
 * Lists the items of an existing warehouse document so that quantities can be moved into a return
 * document. When addReceiptId is called, each item becomes a selection holding its remaining
 * quantity, adjusted by the items of returns already linked to the document. A click moves a
 * quantity out: the listener receives a negated copy and the remaining quantity drops. Items sent
 * back through addSelectedWarehouseDocumentItem raise it again, up to the original. The adapter
 * list, the loaded flag and the item waiting on the quantity dialog are kept across instance-state
 * saving.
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
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import java.math.BigDecimal

class ReturnIncomingReceiptAvailableItemsFragment : BaseFragment(),
    ReturnIncomingReceiptSupplierDialog.AddReceiptIdSelectionListener,
    EditQuantityDialogFragment.DismissSelectQuantityDialog {

    companion object {
        const val TAG = "AvailableItemsFragment"

        /**
         * Bundle keys shared by onSaveInstanceState and onViewStateRestored.
         */
        const val REMAINING_ITEMS = "RemainingItems"
        const val RECEIPT_LOADED = "ReceiptLoaded"
        const val SELECTED_ITEM = "SelectedItem"
    }

    /**
     * Receives the items moved to the return document.
     */
    var newItemChangeListener: ReturnIncomingReceiptSupplierDialog.AddWarehouseDocumentItemListener? =
        null

    /**
     * Created in onCreate; its list holds the remaining quantity of each receipt item, and every
     * move, return and restore goes through it.
     */
    private lateinit var selectedItemsAdapter: ReturnIncomingReceiptSelectedItemsAdapter

    var warehouseDocumentId: EntityId? = null

    /**
     * Document already existing.
     */
    var warehouseDocument: WarehouseDocumentEntity? = null

    /**
     * Set once the receipt's items are first submitted, so a later load cannot replace a list
     * restored from saved state.
     */
    private var receiptLoaded = false
    /**
     * The item a quantity dialog was opened for, kept until onDismissSelectQuantity uses it.
     */
    private var selectedItem: ReturnIncomingReceiptItemSelection? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            selectedItemsAdapter = ReturnIncomingReceiptSelectedItemsAdapter(
                it,
                priceFormatter,
                numberFormatter,
                false,
                false
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root =  inflater.inflate(
            R.layout.fragment_available_goods,
            container,
            false
        )

        root.findViewById<ECRRecyclerView>(R.id.originalItemsRecycler)
            .addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL) )

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Move the clicked quantity to the return, or ask for it when none is given
        selectedItemsAdapter.onItemClicked = { warehouseDocumentItemSelection, selectedAmount ->
            var amount = selectedAmount
            if (warehouseDocumentItemSelection.selectedQuantity > BigDecimal.ZERO) {
                // Clamps the request to what remains, e.g. 8 requested with 5 remaining moves 5
                // and leaves 0.
                if (amount > warehouseDocumentItemSelection.selectedQuantity) {
                    amount = warehouseDocumentItemSelection.selectedQuantity
                }

                if (amount > BigDecimal.ZERO) {
                    moveItemToReturnOrder(warehouseDocumentItemSelection, amount)
                } else {
                    // A zero amount opens the quantity dialog instead, given the remaining
                    // quantity as its maximum; the answer comes back through
                    // onDismissSelectQuantity because this fragment is its target.
                    fragmentManager?.let { fm ->
                        EditQuantityDialogFragment().apply {
                            // Remembered before showing, so the dismiss callback knows which item
                            // to reduce.
                            this@ReturnIncomingReceiptAvailableItemsFragment.selectedItem = warehouseDocumentItemSelection
                            setTargetFragment(this@ReturnIncomingReceiptAvailableItemsFragment, 0)
                            val bundle = Bundle()
                            bundle.putSerializable("EDIT_QUANTITY_MAX_QUANTITY", warehouseDocumentItemSelection.selectedQuantity)
                            arguments = bundle
                            show(fm, "AvailableItemsFragmentEditQuantityDialogFragment")
                        }
                    }
                }
            }
        }

        requireView().findViewById<ECRRecyclerView>(R.id.originalItemsRecycler).layoutManager =
            activity?.let { LinearLayoutManager(it) }
        requireView().findViewById<ECRRecyclerView>(R.id.originalItemsRecycler).adapter = selectedItemsAdapter

        requireView().findViewById<LinearLayout>(R.id.availableDiscountLineLayout).visibility = View.GONE

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copied into an ArrayList so the list can be stored as a Serializable.
        outState.putSerializable(REMAINING_ITEMS, ArrayList<ReturnIncomingReceiptItemSelection>(selectedItemsAdapter.currentList))
        outState.putBoolean(RECEIPT_LOADED, receiptLoaded)
        outState.putSerializable(SELECTED_ITEM, selectedItem)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        val restoredList: MutableList<ReturnIncomingReceiptItemSelection>? = savedInstanceState?.getSerializable(REMAINING_ITEMS)?.let { serializable ->
            val itemList = serializable as? ArrayList<ReturnIncomingReceiptItemSelection>
            itemList?.toMutableList()
        }
        // The flag and the list are restored only together, so without a saved list the flag stays
        // false and a later receipt load still submits; the pending dialog item below is restored
        // on its own.
        if (savedInstanceState != null && restoredList != null) {
            receiptLoaded = savedInstanceState.getBoolean(RECEIPT_LOADED)

            selectedItemsAdapter.submitList(restoredList)
        }

        (savedInstanceState?.getSerializable(SELECTED_ITEM) as? ReturnIncomingReceiptItemSelection)?.let { selectedItemSerializable ->
            selectedItem = selectedItemSerializable
        }

        super.onViewStateRestored(savedInstanceState)
    }

    override fun addReceiptId(receiptId: EntityId) {
        useExistingWarehouseDocument(receiptId)
    }

    private fun useExistingWarehouseDocument(warehouseDocumentId: EntityId) {
        this.warehouseDocumentId = warehouseDocumentId

        warehouseDocument = ecrModel.warehouseDocumentProvider.find(warehouseDocumentId)

        // Each receipt item starts with its full quantity, or one when that is null, from the
        // selection's defaults.
        val selectedItemsFromReceipt = arrayListOf<ReturnIncomingReceiptItemSelection>()
        // copy all items from the receipt document
        ecrModel.warehouseDocumentItemProvider.find(warehouseDocumentId).orEmpty().forEach { warehouseDocumentItem ->
            selectedItemsFromReceipt.add(
                ReturnIncomingReceiptItemSelection(warehouseDocumentItem)
            )
        }

        // add the quantities of the linked items from all returns of this document
        ecrModel.warehouseDocumentProvider.findAllReturnsFromDocumentWithId(warehouseDocumentId) { returnedGoodsReceipts ->
            returnedGoodsReceipts.forEach { returnedGoodsReceiptEntity ->
                val returnedGoodsReceiptId = returnedGoodsReceiptEntity._id

                // Each return item is matched to the receipt item whose id equals its
                // linkedItemId, and its quantity is added there; return items with no match are
                // skipped.
                returnedGoodsReceiptId?.let { id ->
                    ecrModel.warehouseDocumentItemProvider.find(id).orEmpty().forEach { returnedGoodsReceiptItem ->
                        selectedItemsFromReceipt.firstOrNull { it.warehouseDocumentItem._id == returnedGoodsReceiptItem.linkedItemId }.also { receiptItem ->
                            receiptItem?.selectedQuantity = receiptItem?.selectedQuantity?.add(returnedGoodsReceiptItem.quantity) ?: BigDecimal.ZERO
                        }
                    }
                }
            }

            // Runs inside the returns callback after all returns are counted; a list already
            // restored from saved state is kept and this one dropped.
            if (!receiptLoaded) {
                selectedItemsAdapter.submitList(selectedItemsFromReceipt)
                receiptLoaded = true
            }
        }
    }

    /**
     * Add the amount dismissed as a new item to the returned goods receipt
     */
    private fun moveItemToReturnOrder(selectedItem: ReturnIncomingReceiptItemSelection, amount: BigDecimal) {
        // The return item wraps the same entity as the receipt line; only the quantity differs.
        val newReturnReceiptItem = selectedItem.warehouseDocumentItem

        // add it to the new item change listener - note that the quantity is negative
        val selectedReturnItem = ReturnIncomingReceiptItemSelection(newReturnReceiptItem, amount.negate())
        newItemChangeListener?.addSelectedWarehouseDocumentItem(selectedReturnItem)

        // then update the current item and let the ui update automatically
        updateCurrentItem(selectedItem, amount)
    }

    private fun updateCurrentItem(selectedItem: ReturnIncomingReceiptItemSelection, amount: BigDecimal) {
        // E.g. 5 remaining, 2 moved, 3 left.
        selectedItem.selectedQuantity = selectedItem.selectedQuantity.subtract(amount)
        // The selection is changed in place rather than replaced, so the adapter is told to redraw
        // everything.
        selectedItemsAdapter.notifyDataSetChanged()
    }

    override fun addSelectedWarehouseDocumentItem(selectedItem: ReturnIncomingReceiptItemSelection) {
        // Matched by equality of the wrapped entity, so an item coming back joins its receipt
        // line.
        val existingReturnItem = selectedItemsAdapter.currentList.firstOrNull { it.warehouseDocumentItem == selectedItem.warehouseDocumentItem }

        if (existingReturnItem != null) {
            // modify quantity for the existing item instead of creating a new item
            existingReturnItem.selectedQuantity = existingReturnItem.selectedQuantity.add(selectedItem.selectedQuantity)
            // E.g. original 5, remaining 4, 3 sent back gives 7, capped to 5.
            if (existingReturnItem.selectedQuantity > existingReturnItem.warehouseDocumentItem.quantity) {
                // cap at the quantity of the original item
                existingReturnItem.warehouseDocumentItem.quantity?.let {
                    existingReturnItem.selectedQuantity = it
                }
            }

            selectedItemsAdapter.notifyDataSetChanged()

        } else {
            // A new list is built so submitList gets a different instance to compare with the
            // current one.
            val listPlusElement = selectedItemsAdapter.currentList.toMutableList().apply {
                add(selectedItem)
            }
            selectedItemsAdapter.submitList(listPlusElement)
        }
    }

    /**
     * When a dialog is dismissed.
     */
    override fun onDismissSelectQuantity(quantity: BigDecimal, amountDiscount: BigDecimal) {
        // Received from EditQuantityDialogFragment
        selectedItem?.let {
            // The dialog's quantity is moved as given; the discount value it reports is not used.
            moveItemToReturnOrder(it, quantity)
        }

        // Cleared after use so a later dismiss without a new click moves nothing.
        selectedItem = null
    }
}
