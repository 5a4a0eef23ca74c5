/*
 * Handles the add button of the volatile-product dialog. For a volatile-price item, each
 * returnable-packaging product becomes a one-unit fee line. The typed price is then split into the
 * item's own price and the fee total. A zero quantity is rejected. A zero price needs confirmation
 * before the main line and then each fee line are added to the order and the dialog closes.
 */
package com.torratix.ecr.cro.screenCashRegister.inputVolatileProductDialog

import com.torratix.ecr.cro.R
import com.torratix.ecr.screenCashRegister.inputVolatileProductDialog.InputVolatileProductDialogFragment
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.VAT
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

class InputVolatileProductDialogFragmentCro : InputVolatileProductDialogFragment() {

    companion object{
        const val TAG = "InputVolatileDialogFragmentCro"
    }

    override fun addButtonAction() {

        var fees = ArrayList<Line>()
        var feesAmount = BigDecimal.ZERO

        // Fees are only gathered for volatile-price items, so for fixed-price items feesAmount
        // stays zero and fees stays empty.
        if(item?.isVolatilePrice ?: false){
            val vats = ecrModel.configService.config.vats.getAllVats()
            val isVatPayer = ecrModel.configService.config.company.isVatPayer

            item?.returnablePackaging?.forEach { feeId ->
                val product = ecrModel.productProvider.getProductById(feeId)
                if(product != null){
                    val name = item?.name ?: ""

                    val feePrice = product.price
                    // Fee VATs are only set for VAT payers; otherwise the line gets none
                    val feeVatAmount = if(item?.vatIds != null && isVatPayer == true) arrayListOf<VAT>() else null
                    // Each VAT id of the item is matched against the configured VATs; ids with no
                    // match are dropped.
                    item?.vatIds?.let {
                        if(isVatPayer == true) {
                            it.forEach {
                                vats.find { vat ->
                                    vat.id == it
                                }?.let { feeVatAmount?.add(it) }
                            }
                        }
                    }
                    // A packaging product without a price adds neither a line nor an amount.
                    if(feePrice != null){
                        feesAmount = feesAmount.add(feePrice)
                        fees.add( Line(name,
                            BigDecimal.ONE,
                            feePrice,
                            vats = feeVatAmount,
                            product = product
                        ))
                    }
                }
            }
        }

        val quantity: BigDecimal = quantityInputBuilder.toBigDecimal()
        var price: BigDecimal? = BigDecimal.ZERO
        if(item?.isVolatilePrice == true){
            price = priceInputBuilder.toBigDecimal()
            requireView().findViewById<TextInputLayout>(R.id.priceLayout).error = null
            // Example: a typed price of 10.00 with fees of 0.50 stores 9.50 as the item price and
            // 10.00 as priceWithFees.
            item?.let { it.price = price?.subtract(feesAmount) }
            item?.let { it.priceWithFees = price }
        } else {
            price = item?.price
        }
        val description = item?.name ?: ""
        val vatAmount = getVatAmount()

        // For a volatile price this is the typed gross price less the fees. Otherwise it is the
        // item price, and a null price fails here.
        val line = Line(description, quantity, price!!.subtract(feesAmount), vatAmount, item)

        // Returning here keeps the dialog open so the quantity can be corrected.
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.quantity_zero_warning))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
            return
        }

        // For a volatile price this tests the typed gross price, not the line price after fees.
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            // The lines are added only when the warning is confirmed; otherwise nothing is added
            // and the dialog stays open.
            warnZeroProductPrice(line) {
                addProductToOrder(line)
                fees.forEach {
                    addProductToOrder(it)
                }
                dialog?.dismiss()
            }
        } else {
            addProductToOrder(line)
            fees.forEach {
                addProductToOrder(it)
            }
            dialog?.dismiss()
        }
    }

    /**
     * Without an attached context no dialog is shown and completion never runs.
     */
    private fun warnZeroProductPrice(line: Line, completion: () -> Unit) {
        this@InputVolatileProductDialogFragmentCro.context?.let {
            val confirmDialog = ConfirmDialog(it)
            confirmDialog.setMessage(it.getString(com.torratix.ecr.R.string.order_zero_price_warning_message, line.description) ?: "")
            confirmDialog.onConfirm = {
                completion()
            }
            confirmDialog.show()
        }
    }

    /**
     * An empty override, so the weighted-product hint is left unchanged.
     */
    override fun changeWeightedProductHint(weighted: Boolean) {}

}
