/*
 * Full-screen dialog that hosts two child fragments for building a return of goods from a
 * warehouse document: the available items of that document and the items picked for the new
 * return. On view creation it reads the document id from its arguments, adds each child only when
 * the child fragment manager has none under that tag, cross-wires the two children through the
 * listener interfaces and passes the id to the available-items side. finishSelection hands the
 * picked items and the id to the target ReturnIncomingReceiptDialogFragment and closes the dialog.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentTransaction

import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.EntityId
import com.google.android.material.textview.MaterialTextView

class ReturnIncomingReceiptSupplierDialog: BaseDialogFragment() {

    private lateinit var warehouseDocumentId: EntityId

    companion object {
        const val TAG = "ReturnToSupplierSelectionDialog"
        const val WAREHOUSE_DOCUMENT_ID = "WarehouseDocumentId"
        const val ORIGINAL_GOODS = "ReturnToSupplierOriginalGoods"
        const val NEW_RECEIPT = "ReturnToSupplierNewReceipt"
    }

    /**
     * Receives an item moved into the new return; onCreateView casts the items-selection fragment
     * to this type.
     */
    interface AddWarehouseDocumentItemListener {
        fun addSelectedWarehouseDocumentItem(selectedItem: ReturnIncomingReceiptItemSelection)
    }

    /**
     * Adds the source document id to the item callback; onCreateView casts the available-items
     * fragment to this type, so that fragment must implement both methods.
     */
    interface AddReceiptIdSelectionListener: AddWarehouseDocumentItemListener {
        fun addReceiptId(receiptId: EntityId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        // Runs before the children are wired so the id is known when addReceiptId is called below;
        // a missing id dismisses the dialog.
        unpackArguments()

        val view = inflater.inflate(R.layout.container_double_content, container, false)

        view.findViewById<MaterialTextView>(R.id.order_text_title).text = getString(R.string.return_incoming_receipt_title)

        // Looking up by tag first reuses a child the fragment manager already holds, for example
        // after recreation, instead of adding a second one into the same container.
        var originalGoodsFragment =
            childFragmentManager.findFragmentByTag(ORIGINAL_GOODS)
        if (originalGoodsFragment == null) {
            originalGoodsFragment = ReturnIncomingReceiptAvailableItemsFragment()
            val fragmentTransaction: FragmentTransaction =
                childFragmentManager.beginTransaction()
            fragmentTransaction.add(
                R.id.firstContentContainer, originalGoodsFragment,
                ORIGINAL_GOODS
            )
            fragmentTransaction.commit()
            // Runs the commit at once so the child is in the manager right away rather than on a
            // later main-thread pass.
            childFragmentManager.executePendingTransactions()
        }

        var newReceiptFragment =
            childFragmentManager.findFragmentByTag(NEW_RECEIPT)
        if (newReceiptFragment == null) {
            newReceiptFragment = ReturnIncomingReceiptItemsSelectionFragment()
            val fragmentTransaction: FragmentTransaction =
                childFragmentManager.beginTransaction()
            fragmentTransaction.add(
                R.id.secondContentContainer, newReceiptFragment,
                NEW_RECEIPT
            )
            fragmentTransaction.commit()
            childFragmentManager.executePendingTransactions()
        }

        (newReceiptFragment as ReturnIncomingReceiptItemsSelectionFragment)
            .originalItemsChangeListener = originalGoodsFragment as AddReceiptIdSelectionListener

        (originalGoodsFragment as ReturnIncomingReceiptAvailableItemsFragment)
            .newItemChangeListener = newReceiptFragment as AddWarehouseDocumentItemListener

        // The cross-wiring above runs on every onCreateView, whether the children were just added
        // or found by tag. The id is passed only when unpackArguments stored one.
        if (::warehouseDocumentId.isInitialized) {
            (originalGoodsFragment as AddReceiptIdSelectionListener).addReceiptId(warehouseDocumentId)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding follows the system window top inset, e.g. a 24px status bar gives 24px of
        // padding, and the insets are returned unchanged.
        requireView()
            .findViewById<ConstraintLayout>(R.id.double_content_container)
            .setOnApplyWindowInsetsListener { _, windowInsets ->
                view.setPadding(0, windowInsets.systemWindowInsetTop, 0, 0)
                windowInsets
            }
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog window exists by then; MATCH_PARENT on both axes and
        // a null background let the dialog fill the screen.
        dialog?.window?.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        dialog?.window?.setBackgroundDrawable(null)
    }

    private fun unpackArguments() {
        // With no id the dialog dismisses itself, and onCreateView skips addReceiptId because
        // the lateinit field stays unset.
        val warehouseDocumentId = arguments?.getSerializable(WAREHOUSE_DOCUMENT_ID) as? EntityId
        if (warehouseDocumentId == null) {
            dismiss()
        } else {
            this.warehouseDocumentId = warehouseDocumentId
        }
    }

    /**
     * The items are copied into a new MutableList for the target. If the target is missing or of
     * another type, nothing is passed on, but the dialog is dismissed either way.
     */
    fun finishSelection(selectedItems: List<ReturnIncomingReceiptItemSelection>) {
        (targetFragment as? ReturnIncomingReceiptDialogFragment)?.setSelectedItems(
            warehouseDocumentId,
            selectedItems.toMutableList()
        )
        dialog?.dismiss()
    }

}
