/*
 * Croatian variant of the return incoming receipt dialog: it swaps in the Croatian partner picker
 * and presenter and adds two guards around the inherited flow. Partner selection goes out through
 * a PartnersDialogFragmentCro whose target is this dialog, and the result comes back through
 * onPartnerDialogComplete. Saving is blocked while the settings provider reports training mode;
 * otherwise control passes to the base save.
 */
package com.torratix.ecr.cro.screenWarehouse.returnincomingreceipt

import com.torratix.ecr.cro.screenSettings.partners.PartnersDialogFragmentCro
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.returnincomingreceipt.ReturnIncomingReceiptPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

class ReturnIncomingReceiptDialogFragmentCro(
    returnIncomingReceiptEntity: WarehouseDocumentEntity? = null,
    isEditable: Boolean = true
) : ReturnIncomingReceiptDialogFragment(returnIncomingReceiptEntity, isEditable) {
    /**
     * The picker is shown first and then given this dialog as its target fragment with request
     * code 0, which it can use to hand the chosen partner back.
     */
    override fun openPartnerDialog() {
        PartnersDialogFragmentCro().also {
            it.show(parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
            it.setTargetFragment(this, 0)
        }
    }

    override fun createPresenter(): ReturnIncomingReceiptPresenter.ReturnIncomingReceiptDialog {
        return ReturnIncomingReceiptPresenterCroImpl.ReturnIncomingReceiptDialogCro(this)
    }

    override fun onPartnerDialogComplete(
        partner: PartnerEntity?,
        error: Error?,
        message: String,
        baseDialog: BaseDialogFragment?
    ) {
        // Only a partner whose isSupplier is exactly true skips the error snack, so a null partner
        // or a null flag also triggers it. The snack is a warning only: the partner is still
        // passed to super in every case.
        if (partner?.isSupplier != true) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setText(it.getString(com.torratix.ecr.cro.R.string.incoming_receipt_not_supplier))
                    .setAboveDialogFooterElements()
                    .setTextCentered()
                    .show()
            }
        }

        super.onPartnerDialogComplete(partner, error, message, baseDialog)
    }

    override fun saveReturnReceipt() {
        // In training mode the save never reaches super, so nothing is persisted and only a
        // warning snack is shown.
        if (ecrModel.settingsProvider.trainingMode) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(com.torratix.ecr.cro.R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            super.saveReturnReceipt()
        }
    }
}
