/*
 * Computes markup, margin and selling price on nullable BigDecimal inputs for the MarginCalculator
 * contract. A null argument always gives null. In getMarkup and getMargin, a zero price gives zero
 * instead of dividing. Percentages are divided at four decimals and returned at two, both rounded
 * HALF_UP.
 */
package com.torratix.ecr.cro

import com.torratix.ecrmodel.MarginCalculator
import java.math.BigDecimal
import java.math.RoundingMode

class MockMarginCalculator : MarginCalculator() {

    /**
     * Calculate markup in percentages
     * @param buyingPrice : starting price
     * @param sellingPrice : end price
     * @return markup in percentages
     */
    override fun getMarkup(buyingPrice: BigDecimal?, sellingPrice: BigDecimal?): BigDecimal? {
        // Markup = SellingPrice - BuyingPrice / BuyingPrice x 100
        val markup= BigDecimal.ZERO
        return buyingPrice?.let { startPrice ->
            sellingPrice?.let { endPrice ->
                if (endPrice.compareTo(BigDecimal.ZERO) == 0 || startPrice.compareTo(BigDecimal.ZERO) == 0) {
                    //prevent division with zero
                    markup
                } else {
                    // Buying 80 and selling 100 give 20 / 80 = 0.2500, times 100, returned as
                    // 25.00; selling below buying gives a negative markup.
                    sellingPrice.subtract(buyingPrice)
                        .divide(buyingPrice, 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_UP)
                }
            }
        }
    }

    /**
     * Calculate margin in percentage
     * @param buyingPrice : starting price
     * @param sellingPrice : end price
     * @return margin in percentages
     */
    override fun getMargin(buyingPrice: BigDecimal?, sellingPrice: BigDecimal?): BigDecimal? {
        //Margin =  SellingPrice - BuyingPrice /  SellingPrice x 100
        val margin = BigDecimal.ZERO
        return buyingPrice?.let { startPrice ->
            sellingPrice?.let { endPrice ->
                if (endPrice.compareTo(BigDecimal.ZERO) == 0 || startPrice.compareTo(BigDecimal.ZERO) == 0) {
                    //prevent division with zero
                    margin
                } else {
                    // With the same prices, 20 / 100 = 0.2000, returned as 20.00, since margin
                    // divides by the selling price rather than the buying price.
                    sellingPrice.subtract(buyingPrice)
                        .divide(sellingPrice, 4, RoundingMode.HALF_UP)
                        .multiply(BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_UP)
                }
            }
        }
    }

    /**
     * Calculate selling price based on buying price and margin
     *
     * @param buyingPrice
     * @param margin
     * @return selling price, or null if either argument is null
     */
    override fun getSellingPrice(buyingPrice: BigDecimal?, margin: BigDecimal?): BigDecimal? {

        //SellingPrice = (BuyingPrice x Margin / 100) + BuyingPrice
        var sellingPrice = BigDecimal.ZERO
        // A null argument returns null here, unlike the zero fallback the other methods use for
        // zero prices.
        if (buyingPrice != null && margin != null) {
            // A zero margin returns the buying price object unchanged and skips the arithmetic.
            if (margin.compareTo(BigDecimal.ZERO) == 0) {
                return buyingPrice
            }
            // Dividing by 100 always terminates, so the unscaled divide cannot throw. Buying 80
            // and margin 25 give 80 × 0.25 = 20 and a selling price of 100, the inverse of
            // getMarkup for those numbers.
            val marginValue: BigDecimal = buyingPrice.multiply(margin.divide(BigDecimal(100)))
            sellingPrice = buyingPrice.add(marginValue)
        } else {
            return null
        }
        return sellingPrice
    }
}
