/*
 * Links the incoming receipt item dialog's buying price, selling price with and without fees,
 * margin and markup fields through shared text watchers, then reads the item's prices back from
 * them. The watchers need a product, so they are built lazily once one exists, when the item loads
 * or the first product is picked. Saving copies watcher values into the item and hands it to the
 * target fragment.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.utils.CommonPriceTextWatchersCro
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenWarehouse.warehouseDocument.IAddItemToWarehouseDocument
import com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt.AddIncomingReceiptItemDialogFragment
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.math.BigDecimal
import java.math.RoundingMode

class AddIncomingReceiptItemDialogFragmentCro : AddIncomingReceiptItemDialogFragment() {

    override fun configurePriceTextWatcher() {
        // Without a product no watchers are built; they are created and initiated once, but
        // addTextWatchers runs on every call.
        val currentProduct = product ?: return
        if (commonPriceTextWatchers == null) {
            commonPriceTextWatchers = CommonPriceTextWatchersCro(
                ecrModel,
                itemSellingPrice = requireView().findViewById(R.id.itemSellingPriceWithoutFees),
                itemBuyingPrice = requireView().findViewById(R.id.itemBuyingPrice),
                priceWithFees = requireView().findViewById(R.id.itemSellingPrice),
                itemMargin = requireView().findViewById(R.id.itemMargin),
                itemMarkup = requireView().findViewById(R.id.itemMarkup),
                product = currentProduct,
                isIncoming = true
            )
            commonPriceTextWatchers?.initiateTextWatchers()
        }

        commonPriceTextWatchers?.addTextWatchers()
    }

    override fun loadWarehouseItem() {
        // Watchers must exist before the base load fills the fields.
        configurePriceTextWatcher()
        super.loadWarehouseItem()
    }

    override fun selectProduct() {
        val wasProductNull = product == null
        super.selectProduct()
        // Only the first selection, from null to a product, reloads the item so the watchers get
        // created.
        if (wasProductNull && product != null) {
            loadWarehouseItem()
        }
    }

    override fun setSellingPrice() {
        // If the item exists, both builders start from its gross selling price; otherwise they use
        // the product's price and price with fees, falling back to zero.
        commonPriceTextWatchers?.sellingPriceInputBuilder =
            RateBuilder(warehouseDocumentItemEntity?.grossSellingPrice ?: product?.price ?: BigDecimal.ZERO, writingSymbol = true)
        commonPriceTextWatchers?.priceWithFeesInputBuilder =
            RateBuilder(warehouseDocumentItemEntity?.grossSellingPrice ?: product?.priceWithFees ?: BigDecimal.ZERO, writingSymbol = true)
        requireView().findViewById<NumericTextInputEditText>(R.id.itemSellingPrice)?.setText(commonPriceTextWatchers?.priceWithFeesInputBuilder?.output())
        requireView().findViewById<NumericTextInputEditText>(R.id.itemSellingPriceWithoutFees).setText(commonPriceTextWatchers?.sellingPriceInputBuilder?.output())
    }

    override fun onAddItem(warehouseDocumentItemEntity: WarehouseDocumentItemEntity?) {
        // The dialog's own item receives the buying price and the without-fees selling price, then
        // goes to the target fragment if it implements IAddItemToWarehouseDocument.
        this.warehouseDocumentItemEntity?.grossCostPrice = commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal()
        this.warehouseDocumentItemEntity?.grossSellingPrice = commonPriceTextWatchers?.sellingPriceInputBuilder?.toBigDecimal()

        (targetFragment as? IAddItemToWarehouseDocument)?.onAddItem(this.warehouseDocumentItemEntity)
    }

    override fun setAdditionalPrices() {
        this.warehouseDocumentItemEntity?.marginPercentage = commonPriceTextWatchers?.marginInputBuilder?.toBigDecimal()
        this.warehouseDocumentItemEntity?.grossCostPrice = commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal()
        this.warehouseDocumentItemEntity?.grossSellingPrice = commonPriceTextWatchers?.priceWithFeesInputBuilder?.toBigDecimal()
        val inputVat = this.warehouseDocumentItemEntity?.inputVatPercentageRate
        val priceWithFees = commonPriceTextWatchers?.priceWithFeesInputBuilder?.toBigDecimal()

        // Net price is the fee-inclusive price divided by one plus the VAT rate, keeping the
        // dividend's scale: 125.00 at a rate of 0.25 gives 125.00 / 1.25 = 100.00; without a VAT
        // rate both net prices become null.
        this.warehouseDocumentItemEntity?.netSellingPrice =
            inputVat?.let {
                priceWithFees?.divide(BigDecimal.ONE + inputVat, RoundingMode.HALF_EVEN)
            }
        this.warehouseDocumentItemEntity?.netCostPrice =
            inputVat?.let {
                commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal()?.divide(BigDecimal.ONE + inputVat, RoundingMode.HALF_EVEN)
            }
    }
}
