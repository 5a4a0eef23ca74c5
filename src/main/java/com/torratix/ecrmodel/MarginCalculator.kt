/*
 * Abstract contract for price maths: markup and margin from buying and selling prices, and selling
 * price from buying price and margin, all nullable.
 */
package com.torratix.ecrmodel

import java.math.BigDecimal

abstract class MarginCalculator {

    abstract fun getMarkup(buyingPrice: BigDecimal?,
                           sellingPrice: BigDecimal?) : BigDecimal?

    abstract fun getMargin(buyingPrice: BigDecimal?,
                         sellingPrice: BigDecimal?) : BigDecimal?

    abstract fun getSellingPrice(buyingPrice: BigDecimal?,
                                 margin: BigDecimal?) : BigDecimal?

}
