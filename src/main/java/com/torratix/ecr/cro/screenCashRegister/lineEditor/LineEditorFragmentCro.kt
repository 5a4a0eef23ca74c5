/*
 * Edits an existing receipt line: it builds the input form, checks the entered values, and sends
 * the update to the receipt line provider. createPresenter stores the presenter that updateLine
 * later asks about VAT exemption, so it must run before any save. When fees are not modelled as
 * products, updateLine reads a fee from the line's linked product. It then records a price change
 * for that product after dispatching the line update, without waiting for that update's result.
 */
package com.torratix.ecr.cro.screenCashRegister.lineEditor

import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.Currency
import com.torratix.ecr.screenCashRegister.lineEditor.LineEditorFragment
import com.torratix.ecr.screenCashRegister.lineEditor.LineEditorPresenter
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal
import java.util.Date

class LineEditorFragmentCro(private val editedReceiptLine: ReceiptLineEntity? = null): LineEditorFragment(editedReceiptLine) {

    /**
     * Set only in createPresenter; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: LineEditorPresenter

    override fun createPresenter(): LineEditorPresenter {
        presenter = LineEditorPresenterCroImpl(this)
        return presenter
    }

    override fun createInputViewModel(vatsArray: Array<VAT>?) {
        accessView { context ->
            val consumptionTaxSpinner = view!!.findViewById<Spinner>(R.id.consumptionTaxSpinner)
            if (consumptionTaxSpinner != null) {
                // A line with no edited receipt line also gets an enabled spinner, because the
                // safe call yields null and null == null is true.
                consumptionTaxSpinner.isEnabled = editedReceiptLine?.journalEntryItem?.productId == null
            }

            val feeLayout = view!!.findViewById<TextInputLayout>(R.id.feesLayout)
            // The fee field is hidden in every case, so the fee is never typed here and is derived
            // in updateLine instead.
            feeLayout?.visibility = View.GONE

            // Every view is looked up through view!!, so this throws if the fragment's view has
            // not been created yet.
            input = InputViewModel(
                this,
                context,
                ecrModel,
                null,
                vatsArray,
                resources,
                nameLayout = view!!.findViewById(R.id.nameLayout),
                nameEditText = view!!.findViewById(R.id.nameEditText),
                priceLayout = view!!.findViewById(R.id.priceLayout),
                priceEditText = view!!.findViewById(R.id.priceEditText),
                quantityLayout = view!!.findViewById(R.id.quantityLayout),
                quantityEditText = view!!.findViewById(R.id.quantityEditText),
                amountDiscountEditText = view!!.findViewById(R.id.amountDiscountEditText),
                amountDiscountLayout = view!!.findViewById(R.id.amountDiscountLayout),
                percentDiscountEditText = view!!.findViewById(R.id.percentDiscountEditText),
                percentDiscountLayout = view!!.findViewById(R.id.percentDiscountLayout),
                quantityMinusButton = view!!.findViewById(R.id.quantityMinusButton),
                quantityPlusButton = view!!.findViewById(R.id.quantityPlusButton),
                vatDropDown = view!!.findViewById(R.id.vatDropDown),
                taxExemptReasonEditText = view!!.findViewById(R.id.exemptReasonEditText),
                numpad = view!!.findViewById(R.id.numpad),
                consumptionTaxSpinner = consumptionTaxSpinner,
                actionDropDown = view!!.findViewById(R.id.actionDropDown)
            )
        }
    }
    /**
     * Does nothing when input, its line or the edited line is null. The minimum quantity check
     * runs before the blank-name check, so only one warning is shown at a time.
     */
    override fun updateLine() {
        input?.line?.let {
            if (editedReceiptLine != null) {
                // For example, minQuantity 2 and quantity 1 shows the warning and skips the
                // update; a null minQuantity skips the check.
                if (editedReceiptLine.minQuantity != null && it.quantity < editedReceiptLine.minQuantity) {
                    context?.let { context ->
                        AlertDialog.Builder(context, com.torratix.ecr.R.style.ECRAlertDialogs)
                            .setTitle(context.resources.getString(com.torratix.ecr.R.string.sales_minimum_qty_title))
                            .setMessage(context.resources.getString(com.torratix.ecr.R.string.sales_minimum_qty_message))
                            .setIcon(context.resources.getDrawable(com.torratix.ecr.R.drawable.ic_warning, null))
                            .setNeutralButton(context.resources.getString(com.torratix.ecr.R.string.button_ok), null)
                            .create()
                            .show()
                    }
                } else {
                    // isBlank also rejects names made only of whitespace.
                    if (it.description.isBlank()) {
                        context?.let { context ->
                            AlertDialog.Builder(context, com.torratix.ecr.R.style.ECRAlertDialogs)
                                .setTitle(context.resources.getString(com.torratix.ecr.R.string.receiptline_alert_empty_name_title))
                                .setMessage(context.resources.getString(com.torratix.ecr.R.string.receiptline_alert_empty_name))
                                .setIcon(context.resources.getDrawable(com.torratix.ecr.R.drawable.ic_warning, null))
                                .setNeutralButton(context.resources.getString(com.torratix.ecr.R.string.button_ok), null)
                                .create()
                                .show()
                        }
                    } else {
                        // Shared by both updateLine calls below. On failure it shows an error
                        // snack and keeps the editor open; on success it closes the editor with a
                        // message. Both do nothing if the fragment has no context.
                        val lineUpdateHandler: (Boolean) -> Unit = { isSuccess ->
                            if (!isSuccess) {
                                context?.let { context ->
                                    Snack.build(context)
                                        .setText(context.resources.getString(com.torratix.ecr.R.string.receiptline_editor_save_response_error))
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .show()
                                }
                            } else {
                                context?.let { context ->
                                    editorFinished(true, context.resources.getString(com.torratix.ecr.R.string.receiptline_editor_save_response))
                                }
                            }
                        }

                        // Becomes true if any VAT on the line is exempt according to the
                        // presenter. Only then is the exempt reason passed on; otherwise null is
                        // sent, and a null vats list also gives false.
                        var containExemptVat = false
                        it.vats?.forEach {
                            if (presenter.isVatExempt(it)) {
                                if (!containExemptVat) containExemptVat = true
                            }
                        }


                        var fee: BigDecimal? = null
                        var feeName: String? = null
                        var oldFeeCurrency: String? = null
                        var newFeeCurrency: String? = null
                        var feeProduct: ProductCatalogItemEntity? = null
                        // Fee data is gathered only when fees are not modelled as products.
                        // Otherwise every fee value stays null and no price change is recorded.
                        if (!ecrModel.useFeesAsProducts.get()) {
                            editedReceiptLine.journalEntryItem?.productId?.let {
                                feeProduct = ecrModel.productProvider.getProductById(it)
                                // The fee is the gap between the price with fees and the base
                                // price, e.g. 12.50 - 10.00 = 2.50. It is null if either value is
                                // missing, and then counts as no fee in the price change below.
                                fee =
                                    feeProduct?.priceWithFees?.subtract(feeProduct?.price)
                                feeName = feeProduct?.name
                                // The old currency comes from the product's last price change date
                                // and is null without one; the new one is taken from the current
                                // date.
                                oldFeeCurrency =
                                    feeProduct?.lastPriceChangeDate?.let { Currency.getCurrency(it) }
                                newFeeCurrency = Currency.getCurrency(Date())
                            }
                            // if we've found refund fee product, adjust its name & price
                            editedReceiptLine.journalEntryItem?.feeId?.let {
                                val refundFeeProduct =
                                    ecrModel.productProvider.getProductById(it)
                                refundFeeProduct?.let {
                                    feeName = refundFeeProduct.name
                                    fee = refundFeeProduct.price
                                }
                            }
                        }


                        // A catalog product entry sends neither VATs nor fee data; only the custom
                        // entry branch passes them.
                        val product = it.product
                        if (product != null) { // product entry
                            ecrModel.receiptLineProvider.updateLine(
                                editedReceiptLine,
                                product = product,
                                quantity = it.quantity,
                                amountDiscount = it.amountDiscount,
                                percentDiscount = it.percentageDiscount,
                                taxExemptReason = if(containExemptVat) it.taxExemptReason else null,
                                completion = lineUpdateHandler
                            )
                        } else { // custom entry
                            ecrModel.receiptLineProvider.updateLine(
                                editedReceiptLine,
                                description = view!!.findViewById<TextInputEditText>(R.id.nameEditText).text.toString(),
                                quantity = it.quantity,
                                grossUnitPrice = it.rate,
                                newVats = it.vats,
                                grossAmountDiscount = it.amountDiscount,
                                percentDiscount = it.percentageDiscount,
                                productId = editedReceiptLine.journalEntryItem?.productId,
                                taxExemptReason = if(containExemptVat) it.taxExemptReason else null,
                                feeName = feeName,
                                unitProductFees = fee,
                                completion = lineUpdateHandler
                            )
                        }

                        // Runs right after updateLine is dispatched, whatever its outcome. The old
                        // price falls back to the plain price when priceWithFees is null. The new
                        // price is the line rate plus the fee, e.g. 10.00 + 2.50 = 12.50, or the
                        // rate alone when fee is null.
                        if (feeProduct != null && feeProduct!!._id != null) {
                            addPriceChangeCro(
                                feeProduct!!._id!!,
                                feeProduct!!.priceWithFees ?: feeProduct!!.price,
                                it.rate.add(fee ?: BigDecimal.ZERO),
                                oldFeeCurrency,
                                newFeeCurrency ?: ""
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * Records nothing when the prices are equal. Kotlin's != on BigDecimal uses equals, which
     * compares scale too, so 12.5 and 12.50 count as different.
     */
    private fun addPriceChangeCro(productId: EntityId, oldSellingPrice: BigDecimal?, newSellingPrice: BigDecimal?, oldSellingPriceCurrency: String?, newSellingPriceCurrency: String) {
        if(oldSellingPrice != newSellingPrice) {

            // The first entry goes from the old price and currency to the new ones, with the same
            // currency filled into both of its paired slots.
            ecrModel.priceChangeProvider.addPriceChange(productId,null, null, null, oldSellingPrice, newSellingPrice, oldSellingPriceCurrency, oldSellingPriceCurrency, newSellingPriceCurrency, newSellingPriceCurrency, true) { _, eCRError ->
                if(eCRError == null){
                    // The reverse entry, from new back to old, is added only after the first
                    // succeeds. A failure at either step is only written to the debug log.
                    ecrModel.priceChangeProvider.addPriceChange(productId,null, null, null, newSellingPrice, oldSellingPrice, newSellingPriceCurrency, newSellingPriceCurrency, oldSellingPriceCurrency, oldSellingPriceCurrency, true) { _, eCRError ->
                        if(eCRError != null) Log.d(TAG, "failed to add price change backward ${eCRError.message}")
                    }
                } else Log.d(TAG, "failed to add price change ${eCRError.message}")
            }
        }
    }

    companion object {
        /**
         * Log tag for the price change failures above.
         */
        const val TAG = "LineEditorFragmentCro"
    }
}
