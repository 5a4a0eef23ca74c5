/*
 * Extends the base incoming receipt dialog with a supplier receipt number field and paid and
 * delivered switches, kept in the document's croatiaWarehouseDocumentEntity. The base fragment
 * drives the lifecycle, and this class overrides its hooks: populateData fills the extra fields,
 * applyIsEditableProperty locks them, and the getters read them back. Saving runs saveDocument,
 * which is blocked in training mode, then updateWarehouseDocument. That method may stop at an
 * inventory date check, updates the document, then its items, and finally shows the closing
 * dialog. Item and partner selection open child dialogs whose target fragment is this one, and
 * price edits go through changeProductPrice.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt

import android.os.Bundle
import android.view.View
import android.widget.Switch
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenSettings.partners.PartnersDialogFragmentCro
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.IncomingReceiptPresenter
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.snacks.Snack.Companion.COLOR_ERROR
import com.torratix.ecr.views.snacks.Snack.Companion.COLOR_WARNING
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.warehousedocument.CroatiaWarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfIncomingReceipt
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal
import java.util.Date

/**
 * Both constructor values are passed to the base and also kept here, so this class can read the
 * document and change isEditable after a state restore.
 */
class IncomingReceiptDialogFragmentCro(private var warehouseDocumentEntity: WarehouseDocumentEntity? = null, private var isEditable: Boolean = true) :
    IncomingReceiptDialogFragment(warehouseDocumentEntity, isEditable) {

    override fun createPresenter(): IncomingReceiptPresenter.IncomingReceiptDialog {
        // The base obtains its presenter through this hook, so every presenter call goes to the
        // IncomingReceiptPresenterImplCro dialog implementation.
        return IncomingReceiptPresenterImplCro.IncomingReceiptDialogCro(this)
    }

    /**
     * If the field is not found, the safe call yields null and toString turns it into the text
     * "null", not an empty string.
     */
    override fun getWarehouseSupplierReceiptNumber(): String = requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentSupplierReceiptNumber)?.text.toString()

    /**
     * A missing switch counts as not paid.
     */
    override fun getPaidReceipt(): Boolean = requireView().findViewById<Switch>(R.id.warehouseDocumentPaidSwitch)?.isChecked ?: false

    /**
     * A missing switch counts as not delivered.
     */
    override fun getDeliveredReceipt(): Boolean = requireView().findViewById<Switch>(R.id.warehouseDocumentDeliveredSwitch)?.isChecked ?: false

    override fun populateData() {
        // The base fills the shared fields first, and only then are the fields specific to this
        // dialog set.
        super.populateData()
        // Nothing is filled for a new document; when croatiaWarehouseDocumentEntity is null, the
        // receipt number is cleared and both switches are turned off.
        warehouseDocumentEntity?.let { warehouseDocumentEntity ->
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentSupplierReceiptNumber).setText(warehouseDocumentEntity.croatiaWarehouseDocumentEntity?.supplierReceiptNumber)
            requireView().findViewById<Switch>(R.id.warehouseDocumentPaidSwitch).isChecked = warehouseDocumentEntity.croatiaWarehouseDocumentEntity?.paid ?: false
            requireView().findViewById<Switch>(R.id.warehouseDocumentDeliveredSwitch).isChecked = warehouseDocumentEntity.croatiaWarehouseDocumentEntity?.delivered ?: false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read before the base sets up the views, which calls applyIsEditableProperty.
        savedInstanceState?.let { isEditable = it.getBoolean(EXTRA_IS_EDITABLE, isEditable) }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun applyIsEditableProperty() {
        // In read-only mode the text field is disabled, while the switches stay enabled but stop
        // reacting to clicks; in editable mode the state set by the base and layout is left
        // unchanged.
        super.applyIsEditableProperty()
        if (!isEditable) {
            requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentSupplierReceiptNumber)?.isEnabled = false
            requireView().findViewById<Switch>(R.id.warehouseDocumentPaidSwitch)?.isClickable = false
            requireView().findViewById<Switch>(R.id.warehouseDocumentDeliveredSwitch)?.isClickable = false
        }
    }

    override fun openAddWarehouseDocumentItemDialog(warehouseDocumentId: EntityId, warehouseDocumentItemEntity: WarehouseDocumentItemEntity?) {
        val addIncomingReceiptItemDialog = AddIncomingReceiptItemDialogFragmentCro()
        val bundle = Bundle()

        // The item dialog reads its inputs back under these two keys, and the item entity may be
        // null.
        bundle.putSerializable("warehouseDocumentId", warehouseDocumentId)
        bundle.putSerializable("warehouseDocumentItemEntity", warehouseDocumentItemEntity)
        addIncomingReceiptItemDialog.arguments = bundle
        // The target fragment lets the item dialog send its result back to this fragment.
        addIncomingReceiptItemDialog.setTargetFragment(this, 0)
        addIncomingReceiptItemDialog.show(parentFragmentManager, "IncomingReceiptDialogAddWarehouseItemDialogFragment")
    }

    override fun openPartnerDialog() {
        PartnersDialogFragmentCro().apply {
            this.show(this@IncomingReceiptDialogFragmentCro.parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
            // The target is set after show has been called, inside the same apply block, so the
            // partner dialog can reach this fragment once it finishes.
            this.setTargetFragment(this@IncomingReceiptDialogFragmentCro, 0)
        }
    }

    override fun updateWarehouseDocument(checkInventory: Boolean) {
        // With checkInventory true, a last inventory on the 10th and a document dated the 5th
        // makes after return true, so the warning is shown and the save stops; with no recorded
        // inventory date, the check is skipped.
        if (checkInventory) {
            // A document dated before the last inventory needs the user's confirmation first
            ecrModel.warehouseDocumentProvider.lastInventoryDate?.let { lastInventoryDate ->
                if (lastInventoryDate.after(warehouseDocumentEntity?.warehouseDocumentDate)) {
                    showInventoryWarningDialog()
                    // The save button is enabled again so the user can retry after answering the
                    // warning.
                    requireView().findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
                    return
                }
            }
        }

        // Values are read from the views now, so the update uses what is on screen rather than
        // what the entity holds; a switch that is not found gives null.
        val name = requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentName)?.text.toString()
        val supplierReceiptNumber = requireView().findViewById<TextInputEditText>(R.id.warehouseDocumentSupplierReceiptNumber)?.text.toString()
        val paidReceipt = requireView().findViewById<Switch>(R.id.warehouseDocumentPaidSwitch)?.isChecked
        val deliveredReceipt = requireView().findViewById<Switch>(R.id.warehouseDocumentDeliveredSwitch)?.isChecked
        val typeOfIncomingReceipt: TypeOfIncomingReceipt? = requireView().findViewById<Spinner>(R.id.incomingReceiptSpinner)?.getSelectedItem<TypeOfIncomingReceipt>()

        // Each supplier field comes from a fresh getWarehouseDocumentPartner call, and with no
        // partner selected all of them are null.
        warehouseDocumentEntity?.let { wd ->
            ecrModel.warehouseDocumentProvider.update(
                wd,
                name = name,
                incomingReceiptType = typeOfIncomingReceipt,
                warehouseDocumentDate = getDocumentDate(),
                supplierId = getWarehouseDocumentPartner()?._id,
                supplierName = getWarehouseDocumentPartner()?.name,
                supplierAddress = getWarehouseDocumentPartner()?.addressLine1,
                supplierVatId = getWarehouseDocumentPartner()?.vatId,
                supplierCompanyId = getWarehouseDocumentPartner()?.companyId,
                supplierReceiptNumber = supplierReceiptNumber,
                paid = paidReceipt,
                delivered = deliveredReceipt,
                userId = ecrModel.userService.currentUser?._id,
                completion = { _, error ->
                    if (error != null) {
                        // The completion can run after the view is gone, so view and context are
                        // accessed through safe calls here.
                        view?.findViewById<MaterialButton>(R.id.saveButton)?.isEnabled = true
                        context?.let {
                            Snack.Companion.build(it, dialog?.window)
                                    .setText(error.message.toString())
                                    .setBackgroundColor(COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                        }
                    } else {
                        // Items are saved only after the document update succeeds, and the closing
                        // dialog appears only when the item update also succeeds.
                        updateItemsToWarehouseDocument { errorItem ->
                            if (errorItem == null) {
                                showClosingDialog(true)
                            } else {
                                requireView().findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
                                // The item callback is not assumed to run on the main thread, so
                                // the snack is posted through MainThreadExecutor.
                                MainThreadExecutor().execute {
                                    context?.let {
                                        Snack.Companion.build(it, dialog?.window)
                                                .setText(errorItem.message.toString())
                                                .setBackgroundColor(COLOR_ERROR)
                                                .setAboveDialogFooterElements()
                                                .show()
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    override fun changeProductPrice(product: ProductCatalogItemEntity, priceIsChanged: Boolean, oldBuying: BigDecimal?, oldSelling: BigDecimal?, newBuying: BigDecimal?, newSelling: BigDecimal?, completion: (ECRError?) -> Unit) {
        // Only when priceIsChanged is true does anything happen, including the call to completion.
        if (priceIsChanged) {
            // The markup is computed from the new buying and selling prices, and it is null when
            // no marginCalculator is set.
            val marginDecimal = ecrModel.marginCalculator?.getMarkup(newBuying, newSelling)
            var variationPrice: BigDecimal? = newSelling

            // The returnable packaging's price is not part of the product's own price
            if (product.returnablePackaging?.isNotEmpty() == true) {
                // Only the first packaging id is used: a new selling price of 12.50 and a
                // packaging price of 0.50 give a price of 12.00, and if that packaging product is
                // not found the price stays at 12.50.
                ecrModel.productProvider.getProductById(product.returnablePackaging!![0])?.let {
                    variationPrice = newSelling?.subtract(it.price)
                }
            }
            val buyingPriceUpdate = Currency.getCurrency(Date())
            // With no lastPriceChangeDate, the old buying currency is recorded as null; the
            // currency for the current date is used for the new buying price and for both selling
            // values.
            val oldBuyingPriceUpdate = if (product.lastPriceChangeDate == null) null else Currency.getCurrency(product.lastPriceChangeDate!!)
            // Product flags are passed back unchanged, so only the prices and the margin change; a
            // null isProductForSale is stored as false.
            ecrModel.productProvider.update(
                product,
                buyingPrice = newBuying,
                priceWithFees = newSelling,
                margin = marginDecimal,
                isVolatilePrice = product.isVolatilePrice,
                returnablePackaging = product.returnablePackaging,
                productForSale = product.isProductForSale ?: false,
                variationsEnabled = product.variationsEnabled,
                price = variationPrice,
                completion = { _, productError ->
                    if (productError == null) {
                        // The price change is recorded only after the product update succeeds; if
                        // the update fails, completion receives the product error.
                        ecrModel.priceChangeProvider.addPriceChange(
                            productId = product._id,
                            warehouseDocumentId = warehouseDocumentId,
                            oldBuyingPrice = oldBuying,
                            newBuyingPrice = newBuying,
                            oldSellingPrice = oldSelling,
                            newSellingPrice = newSelling,
                            oldBuyingCurrency = oldBuyingPriceUpdate,
                            newBuyingCurrency = buyingPriceUpdate,
                            oldSellingCurrency = buyingPriceUpdate,
                            newSellingCurrency = buyingPriceUpdate,
                            completion = { _, error ->
                                completion(error)
                            }
                        )
                    } else {
                        // The price change is not recorded, and the caller receives the product
                        // error.
                        completion(productError)
                    }
                })
        }
    }

    override fun onPartnerDialogComplete(partner: PartnerEntity?, error: Error?, message: String, dialogBaseFragment: BaseDialogFragment?) {
        // The isSupplier != true check also treats a null flag as not a supplier.
        if (partner == null || partner.isSupplier != true) {
            context?.let { context1 ->
                Snack.Companion.build(context1, dialog?.window)
                        .setBackgroundColor(COLOR_ERROR).setText(context1.getString(R.string.incoming_receipt_not_supplier))
                        .setAboveDialogFooterElements()
                        .setTextCentered()
                        .show()
            }
        }
        // The base handler runs even after the error snack, so partner handling continues for a
        // non-supplier or null partner.
        super.onPartnerDialogComplete(partner, error, message, dialogBaseFragment)
    }

    override fun saveDocument() {
        // In training mode nothing is saved and only a warning snack appears; otherwise the base
        // save flow runs.
        if (ecrModel.settingsProvider.trainingMode) {
            context?.let { Snack.Companion.build(it, dialog?.window).setText(it.getString(R.string.operation_not_permitted_while_in_test_mode)).setBackgroundColor(COLOR_WARNING).show() }
        } else {
            super.saveDocument()
        }
    }
}
