/*
 * Croatian variant of the return incoming receipt list screen. It builds its view by inflating a
 * generic stub layout and then the incoming receipt layout into it. It opens
 * ReturnIncomingReceiptDialogFragmentCro for create and edit, with this fragment as target. A
 * Croatian date filter is wired to the document table for RETURN_INCOMING_RECEIPT. Deletion is
 * refused in training mode.
 */
package com.torratix.ecr.cro.screenWarehouse.returnincomingreceipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenWarehouse.warehouseDocument.WarehouseDocumentDateFilterCro
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentDataTable
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

import java.util.UUID

class ReturnIncomingReceiptFragmentCro: ReturnIncomingReceiptFragment() {
    /**
     * A null isEditable is treated as true. Appending a random UUID gives each shown dialog its
     * own fragment tag, so opening several dialogs does not reuse one tag.
     */
    override fun showCreateReturnIncomingReceiptDialog(
        returnIncomingReceiptEntity: WarehouseDocumentEntity?,
        isEditable: Boolean?
    ) {
        val dialog = ReturnIncomingReceiptDialogFragmentCro(returnIncomingReceiptEntity, isEditable ?: true)
        dialog.show(parentFragmentManager, "ReturnIncomingReceiptFragReturnIncomingReceiptDialog" + UUID.randomUUID())
        dialog.setTargetFragment(this, 0)
    }

    override fun createPresenter(): ReturnIncomingReceiptPresenter.BaseFragment {
        return ReturnIncomingReceiptPresenterCroImpl(this)
    }

    /**
     * The stub's layoutResource must be set before inflate(). afterViewStubInflated runs only
     * after inflate() so the child layout's views exist when it looks them up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val viewStub = view.findViewById<ViewStub>(R.id.fragmentViewStub)
        viewStub.layoutResource = this.getViewStubLayoutResource()
        viewStub.inflate() //inflate child layout into viewStub inside parent layout
        afterViewStubInflated(view)
        return view
    }

    /**
     * The return screen reuses the fragment_incoming_receipt layout, so the ids looked up in
     * setWareHouseDocumentDateFilter must exist in that layout.
     */
    override fun getViewStubLayoutResource() = R.layout.fragment_incoming_receipt

    /**
     * requireView() throws if the fragment has no view yet, so this may only run after
     * onCreateView has returned.
     */
    override fun setWareHouseDocumentDateFilter() {
        // Without a context nothing is built, so the filter is not initialized. RETURN_INCOMING_RECEIPT
        // is the document type passed here.
        context?.let { WarehouseDocumentDateFilterCro(requireView().findViewById<WarehouseDocumentDataTable>(R.id.dataTableWarehouseDocuments), it,
            hostActivity(),
            requireView().findViewById(R.id.filterFrom),
            requireView().findViewById(R.id.filterTo),
            dateFormatter,
            WarehouseDocumentType.RETURN_INCOMING_RECEIPT)
        }?.initialize()
    }

    /**
     * In training mode the entity is left untouched. Unlike the dialog's snack, this one is built
     * without a window, so it is tied only to the fragment's context.
     */
    override fun deleteReturningReceipt(entity: WarehouseDocumentEntity) {
        if (ecrModel.settingsProvider.trainingMode) {
            context?.let {context ->
                Snack.build(context)
                    .setText(context.getString(com.torratix.ecr.cro.R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            super.deleteReturningReceipt(entity)
        }
    }
}
