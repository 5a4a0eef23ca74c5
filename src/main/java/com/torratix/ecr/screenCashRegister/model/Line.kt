/*
 * Holds one editable receipt line as a serializable value and derives its payable total from rate,
 * quantity and discounts.
 */
package com.torratix.ecr.screenCashRegister.model

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.io.Serializable
import java.math.BigDecimal

data class Line(
    val description: String,
    val quantity: BigDecimal,
    val rate: BigDecimal,
    val vats: List<VAT>?,
    val product: ProductCatalogItemEntity? = null,
    val amountDiscount: BigDecimal? = null,
    val percentageDiscount: BigDecimal? = null,
    val taxExemptReason: String? = null,
    val feeName: String? = null,
    val fee: BigDecimal? = null,
    val feeId: EntityId? = null,
    val productClassification: String? = null,
    val productCode: String? = null
) : Serializable {
    val total: BigDecimal
        get() {
            var productPrice = rate.multiply(quantity)
            // compareTo ignores scale, so 0.00 counts as zero. A zero amount discount leaves rate
            // times quantity unchanged, unless percentageDiscount equals exactly 1, which zeroes
            // the price. A null amountDiscount also leaves rate times quantity, whatever
            // percentageDiscount holds.
            if (amountDiscount != null && amountDiscount.compareTo(BigDecimal.ZERO) == 0) {
                if (percentageDiscount != null && percentageDiscount.compareTo(BigDecimal.ONE) == 0) {
                    productPrice = BigDecimal.ZERO
                }
            } else if (amountDiscount != null) {
                // Subtracts the discount as an absolute amount. For example, rate 2.50, quantity 3
                // and discount 1.00 give 6.50.
                productPrice = productPrice.subtract(amountDiscount)
            }
            return productPrice
        }

    val catalogProductTotal: BigDecimal
        get() {
            // Returns the unit rate only, with no quantity or discount applied.
            return  rate
        }
}
