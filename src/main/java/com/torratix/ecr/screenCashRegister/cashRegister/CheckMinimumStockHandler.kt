/*
 * Stock callback that, for a stock-tracked product, gathers the current receipt's lines for that
 * product and passes them to the fragment's minimum stock check with the stock amount and minimum.
 * Nothing happens when the stock entity is null, when isStockTracked is false or null, or when
 * amount is null. Lines are read from the receipt line provider by receipt id, and with no receipt
 * or no id the list stays empty.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.entity.stock.StockEntity

internal class CheckMinimumStockHandler(
        private val receiptEntity: ReceiptEntity?,
        private val fragment: OrderFragment,
        private val productId: EntityId?,
        private val product: ProductCatalogItemEntity?,
        private val editReceiptLine: Boolean
) : (StockEntity?) -> Unit {

    override fun invoke(entity: StockEntity?) {
        if (entity != null && entity.isStockTracked == true) {
            val receiptLines: MutableList<ReceiptLineEntity> = ArrayList()

            receiptEntity?.run {
                this._id?.let {
                    receiptLines.addAll(fragment.ecrModel.receiptLineProvider.find(it))
                }
            }

            // Matching uses ==, so a null productId selects the lines whose product id is also
            // null.
            val receiptLinesByProduct = receiptLines.filter { it.journalEntryItem?.productId == productId }.toMutableList()
            entity.amount?.let {
                fragment.checkMinimumStockWarning(receiptLinesByProduct, product, it, entity.minimum, editReceiptLine)
            }
        }
    }
}
