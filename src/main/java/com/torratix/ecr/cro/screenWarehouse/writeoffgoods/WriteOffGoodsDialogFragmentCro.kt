/*
 * Write-off dialog that blocks saving while training mode is on and otherwise saves through the
 * base dialog. Its presenter is the dialog presenter nested in WriteOffGoodsPresenterCroImpl.
 */
package com.torratix.ecr.cro.screenWarehouse.writeoffgoods

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity

class WriteOffGoodsDialogFragmentCro(
    private val warehouseDocumentEntity: WarehouseDocumentEntity? = null,
    private val isEditable: Boolean = true
) :
    WriteOffGoodsDialogFragment(warehouseDocumentEntity, isEditable) {
    /**
     * In training mode, a warning snack built against the dialog's window is shown and
     * super.saveDocument is skipped. If no context is attached in training mode, nothing is shown
     * and nothing is saved.
     */
    override fun saveDocument() {
        if (ecrModel.settingsProvider.trainingMode) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING).show()
            }
        } else {
            super.saveDocument()
        }
    }


    /**
     * Passes this dialog in as the presenter's view.
     */
    override fun createPresenter(): WriteOffGoodsPresenter.WriteOffDialog =
        WriteOffGoodsPresenterCroImpl.WriteOffGoodsDialogCro(this)


}
