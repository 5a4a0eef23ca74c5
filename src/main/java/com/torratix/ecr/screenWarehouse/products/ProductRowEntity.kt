/*
 * Wraps a product catalog item as a warehouse table row. The constructor copies the product's
 * fields, and setters then add row-only data: VAT, group, stock figures, visibility and colour.
 * The row colour is derived once from the stock figures and then cached. Display helpers turn
 * price, stock and group into text, with a dash as the fallback. compareTo returns 0 only when the
 * listed fields match, while equals and hashCode depend on the id alone.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecr.formatters.PriceFormatter
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import java.util.Objects

/**
 * Row fields that the source entity lacks start as null, with isShown as true, and are filled by
 * the setters after construction.
 */
class ProductRowEntity(productEntity: ProductCatalogItemEntity) : ProductCatalogItemEntity() {
    private var vat: VAT? = null
    private var group: GroupCatalogItemEntity? = null
    private var isStockTracked: Boolean? = null
    private var minimumStock: BigDecimal? = null
    private var stockAmount: BigDecimal? = null
    private var isShown:Boolean = true
    private var rowColor: Int? = null

    /**
     * Copies the product's fields one by one; a superclass field not listed here keeps its
     * default.
     */
    init {
        this._id = productEntity._id
        this.name = productEntity.name
        this.price = productEntity.price
        this.buyingPrice = productEntity.buyingPrice
        this.margin = productEntity.margin
        this.vatIds = productEntity.vatIds
        this.barcode = productEntity.barcode
        this.productCode = productEntity.productCode
        this.measuringUnitId = productEntity.measuringUnitId
        this.productClassification = productEntity.productClassification
        this.warehouses = productEntity.warehouses
        this.createdAt = productEntity.createdAt
        this.printerId = productEntity.printerId
        this.iconId = productEntity.iconId
        this.isVolatilePrice = productEntity.isVolatilePrice
        this.weightProductDecimalCount = productEntity.weightProductDecimalCount
        this.isReturnable = productEntity.isReturnable
        this.returnablePackaging = productEntity.returnablePackaging
        this.isCompound = productEntity.isCompound
        this.ingredients = productEntity.ingredients
        this.ingredientIn = productEntity.ingredientIn
        this.isProductForSale = productEntity.isProductForSale
        this.variationsEnabled = productEntity.variationsEnabled
        this.variationTypes = productEntity.variationTypes
        this.isVariation = productEntity.isVariation
        this.variationParentId = productEntity.variationParentId
        this.variationValues = productEntity.variationValues
        this.variationAvailable = productEntity.variationAvailable
        this.lastPriceChangeDate = productEntity.lastPriceChangeDate
        this.isService = productEntity.isService
        this.groupId = productEntity.groupId
        this.croatiaProduct = productEntity.croatiaProduct
        this.priceWithFees = productEntity.priceWithFees
        this.supplierCode = productEntity.supplierCode
    }


    fun getVat(): VAT? {
        return vat
    }

    fun setVat(vat: VAT?) {
        this.vat = vat
    }

    fun getGroup(): GroupCatalogItemEntity? {
        return group
    }

    fun setGroup(group: GroupCatalogItemEntity?) {
        this.group = group
    }

    fun isStockTracked(): Boolean? {
        return isStockTracked
    }

    fun setStockTracked(stockTracked: Boolean?) {
        isStockTracked = stockTracked
    }

    fun getMinimumStock(): BigDecimal? {
        return minimumStock
    }

    fun setMinimumStock(minimumStock: BigDecimal?) {
        this.minimumStock = minimumStock
    }

    fun getStockAmount(): BigDecimal? {
        return stockAmount
    }

    fun setStockAmount(stockAmount: BigDecimal?) {
        this.stockAmount = stockAmount
    }

    fun isShown(): Boolean {
        return isShown
    }

    fun setShown(shown: Boolean) {
        isShown = shown
    }

    fun getRowColor(): Int? {
        return rowColor
    }

    fun setRowColor(rowColor: Int?) {
        this.rowColor = rowColor
    }

    /**
     * Stock is checked only when tracking is true or null and a minimum is set. An amount of
     * exactly zero gives colorNoStock, an amount above the minimum gives colorDefault, and an
     * equal, lower or null amount gives colorLowStock. Example with a minimum of 5: an amount of 0
     * gives no-stock, 5 gives low-stock and 6 gives default. With no minimum, or with tracking
     * false, the result is colorDefault even at zero stock.
     */
    private fun setRowColor(colorDefault: Int, colorLowStock: Int, colorNoStock: Int): Int {
        var reply = colorDefault
        if (isStockTracked != false && minimumStock != null) {
            if (stockAmount != null && stockAmount!!.compareTo(BigDecimal.ZERO) == 0) {
                return colorNoStock
            }
            reply =
                if (minimumStock == null || stockAmount != null && stockAmount!!.compareTo(minimumStock!!) == 1)
                    colorDefault
                else
                    colorLowStock
        }
        return reply
    }

    /**
     * Computes the colour on the first call and caches it in rowColor. Later calls return that
     * value even if they pass other colours or the stock fields have changed; setRowColor(null)
     * clears the cache.
     */
    fun getRowColor(colorDefault: Int, colorLowStock: Int, colorNoStock: Int): Int {
        if (this.rowColor != null) {
            return rowColor!!
        }

        rowColor = setRowColor(colorDefault, colorLowStock, colorNoStock)

        return rowColor!!
    }

    /**
     * A root group shows as a dash; a missing group or group name is interpolated as the text
     * null.
     */
    val groupName: String
        get() {
            return if (group?.isRoot == true) {
                "-"
            } else {
                "${group?.name}"
            }
        }

    /**
     * Volatile-price products show a dash. Otherwise priceWithFees is preferred over price. The
     * formatted text is used only when a formatter is given and returns a value; otherwise the raw
     * number's string is shown.
     */
    fun getProductPrice(priceFormatter: PriceFormatter?): String {
        return if (isVolatilePrice) {
            "-" // no price
        } else {
            val price = priceWithFees ?: price
            priceFormatter?.getSpannableString(price)
                ?.toString() ?: "$price"
        }
    }

    /**
     * Unlike the row colour, where a null tracking flag still counts as tracked, only true shows
     * an amount here. The formatter gets the product's weight decimal count, which defaults to 2.
     */
    fun getStockAmount(priceFormatter: PriceFormatter?): String {
        return if (isStockTracked == true) {
            val amount =
                priceFormatter?.getSpannableString(stockAmount, weightProductDecimalCount ?: 2)
                    ?: stockAmount
            "$amount"
        } else {
            "-"
        }
    }


    /**
     * Works as a field-by-field match test rather than an ordering. Only a difference in name,
     * price, price with fees, buying price or margin gives a signed result. Every other mismatch,
     * or a null name or price on this side, returns -1 whichever row is larger. A null name on the
     * other row compares as an empty string.
     */
    override fun compareTo(other: Entity): Int {
        if (other !is ProductRowEntity)
            return -1

        val nameCompare = name?.compareTo(other.name ?: "") ?: -1
        if (nameCompare != 0)
            return nameCompare

        if (group != other.group)
            return -1

        if (measuringUnitId != other.measuringUnitId)
            return -1

        val priceCompare = price?.compareTo(other.price) ?: -1
        if (priceCompare != 0)
            return priceCompare

        val priceWithFeesCompare = priceWithFees?.compareTo(other.priceWithFees) ?: -1
        if (priceWithFeesCompare != 0)
            return priceWithFeesCompare

        val buyingPriceCompare = buyingPrice?.compareTo(other.buyingPrice) ?: -1
        if (buyingPriceCompare != 0)
            return buyingPriceCompare

        val marginCompare = margin?.compareTo(other.margin) ?: -1
        if (marginCompare != 0)
            return marginCompare

        if (barcode != other.barcode)
            return -1

        if (productCode != other.productCode)
            return -1

        if (vatIds != other.vatIds)
            return -1

        if (warehouses != other.warehouses)
            return -1

        if (printerId != other.printerId)
            return -1

        // Guards the non-null assertion on other.minimumStock below. Together with the else
        // branch, a row without a minimum stock never compares as 0.
        if (other.minimumStock == null && minimumStock != null)
            return -1

        if (minimumStock != null &&
             minimumStock!!.compareTo(other.minimumStock!!) == 0) {

            if (isStockTracked != other.isStockTracked)
                return -1

            // Both stock amounts must be present and equal; a null amount on either side returns
            // -1.
            if (stockAmount == null ||
                (stockAmount != null &&
                 (other.stockAmount == null || stockAmount!!.compareTo(other.stockAmount!!) != 0))) {
                return -1
            }
        } else {
            return -1
        }

        if (isShown != other.isShown)
            return -1

        if (iconId != other.iconId)
            return -1

        if (isVolatilePrice != other.isVolatilePrice)
            return -1

        if (isCompound != other.isCompound)
            return -1

        if (ingredients != other.ingredients)
            return -1

        if (ingredientIn != other.ingredientIn)
            return -1

        if (isReturnable != other.isReturnable)
            return -1

        if (isProductForSale != other.isProductForSale)
            return -1

        if (variationsEnabled != other.variationsEnabled)
            return -1

        if (variationTypes != other.variationTypes)
            return -1

        if (isVariation != other.isVariation)
            return -1

        if (variationParentId != other.variationParentId)
            return -1

        if (variationValues != other.variationValues)
            return -1

        if (variationAvailable != other.variationAvailable)
            return -1

        if (rowColor != other.rowColor)
            return -1

        if (isService != other.isService)
            return -1

        if(group != other.group)
            return -1

        if(croatiaProduct?.exemptFromTax != other.croatiaProduct?.exemptFromTax)
            return -1

        if(croatiaProduct?.exemptFromTaxReason != other.croatiaProduct?.exemptFromTaxReason)
            return -1

        if(croatiaProduct?.consumptionTaxRate != other.croatiaProduct?.consumptionTaxRate)
            return -1

        return 0
    }

    /**
     * Identity is the id alone, so rows with different contents but the same id are equal. A row
     * whose id is null equals nothing, itself included.
     */
    override fun equals(other: Any?): Boolean {
        return other is ProductRowEntity &&
                other._id != null &&
                other._id == _id
    }

    /**
     * Hashes the id's hex form, so equal ids give equal hashes, as equals requires.
     */
    override fun hashCode(): Int {
        return Objects.hash(_id?.toHexString())
    }

}
