/*
 * List fragment for write-off documents that opens the write-off dialog, wires up the date filter
 * and blocks deletes in training mode. The dialog and presenter it creates are the write-off
 * classes defined alongside it. The date filter is limited to WRITE_OFF_GOODS documents.
 */
package com.torratix.ecr.cro.screenWarehouse.writeoffgoods

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenWarehouse.warehouseDocument.WarehouseDocumentDateFilterCro
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.writeoffgoods.WriteOffGoodsPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import java.util.UUID

class WriteOffGoodsFragmentCro : WriteOffGoodsFragment() {

    override fun showWriteOffDialog(warehouseDocumentEntity: WarehouseDocumentEntity?, editable: Boolean) {
        // The random UUID suffix gives every shown dialog a distinct tag, so dialogs opened one
        // after another never share a tag in the fragment manager.
        val writeOffDialog = WriteOffGoodsDialogFragmentCro(warehouseDocumentEntity, editable)
        writeOffDialog.show(
            parentFragmentManager,
            "WriteOffGoodsFragmentWriteOffGoodsDialog${
                UUID.randomUUID()
            }"
        )
        // The target is set right after show, with request code 0, linking the dialog back to this
        // fragment.
        writeOffDialog.setTargetFragment(
            this@WriteOffGoodsFragmentCro,
            0
        )
    }

    override fun setWareHouseDocumentDateFilter() {
        // Returns early without a context. The requireView calls below throw if the view has not
        // been created yet, so this must run only once the view exists.
        val context = context ?: return
        // Binds the documents table and the from and to filter fields to a single date filter that
        // uses the fragment's dateFormatter.
        WarehouseDocumentDateFilterCro(
            requireView().findViewById(R.id.dataTableWarehouseDocuments),
            context,
            hostActivity(),
            requireView().findViewById(R.id.filterFrom),
            requireView().findViewById(R.id.filterTo),
            dateFormatter,
            WarehouseDocumentType.WRITE_OFF_GOODS
        ).initialize()
    }

    override fun createPresenter(): WriteOffGoodsPresenter.BaseFragment =
        WriteOffGoodsPresenterCroImpl(this)


    /**
     * In training mode, deletion is blocked with a warning snack that, unlike the dialog's, is
     * given no window. Otherwise the base class deletes the entity.
     */
    override fun deleteWriteOff(entity: WarehouseDocumentEntity) {
        if (ecrModel.settingsProvider.trainingMode) {
            context?.let {
                Snack.build(it)
                    .setText(it.getString(R.string.operation_not_permitted_while_in_test_mode))
                    .setBackgroundColor(Snack.COLOR_WARNING).show()
            }
        } else {
            super.deleteWriteOff(entity)
        }
    }
}
