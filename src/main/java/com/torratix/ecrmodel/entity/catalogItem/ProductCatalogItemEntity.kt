/*
 * Holds a product's catalog data as mostly nullable fields layered on the inherited catalog item
 * state, and orders products by their price-related values. compareTo defers to the inherited
 * comparison first and looks at this class's fields only when that comparison gives 0 and the
 * other entity is also a product. Most fields are plain data and are not read by any code in this
 * class. toString exposes only the inherited name.
 */
package com.torratix.ecrmodel.entity.catalogItem

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.math.BigDecimal
import java.util.Date

open class ProductCatalogItemEntity : CatalogItemEntity() {

    var price: BigDecimal? = null
    var margin: BigDecimal? = null
    var priceWithFees: BigDecimal? = null
    var buyingPrice: BigDecimal? = null
    var productCode: String? = null
    var croatiaProduct: CroatiaProductCatalogItemEntity? = null
    var variationsEnabled: Boolean? = null
    /**
     * variationTypes maps each string key to a list of strings, and variationValues maps each
     * string key to a single string. A repeated key replaces the earlier entry, as with any
     * HashMap.
     */
    var variationTypes: HashMap<String, ArrayList<String>>? = null
    var variationValues: HashMap<String, String>? = null
    var variationParentId: EntityId? = null
    var isVariation: Boolean? = null
    var variationAvailable: Boolean? = null
    var lastPriceChangeDate: Date? = null
    var warehouses: ArrayList<EntityId>? = null
    /**
     * Holds one BigDecimal per entity id, so listing the same id twice keeps only the last value.
     */
    var ingredients: HashMap<EntityId, BigDecimal>? = null
    var ingredientIn: ArrayList<EntityId>? = null
    /**
     * isCompound and isVolatilePrice are the only non-null flags here and both start as false.
     * Every other field starts as null.
     */
    var isCompound: Boolean = false
    var bought: Boolean? = null

    var productClassification: String? = null
    var supplierCode: String? = null
    var measuringUnitId: String? = null

    var returnablePackaging: ArrayList<EntityId>? = null

    var barcode: String? = null

    var vatIds: ArrayList<String>? = null
    var weightProductDecimalCount: Int? = null
    var feeVatCategory: String? = null
    var isProductForSale: Boolean? = null
    var isVolatilePrice: Boolean = false
    var isService: Boolean? = null
    var iconId: String? = null
    var exemptTaxReasonOld: String? = null

    /**
     * New instances report PRODUCT without the caller setting it, but the property stays writable.
     */
    override var type: CatalogItemType = CatalogItemType.PRODUCT

    /**
     * Two products whose inherited fields match and whose compared fields are all null compare as
     * equal, since a null field counts as zero on either side.
     */
    override fun compareTo(other: Entity): Int {
        // A nonzero inherited result decides the order before any product field is read.
        val catalogItemCompare = super.compareTo(other)
        if (catalogItemCompare != 0) {
            return catalogItemCompare
        } else {
            // Here catalogItemCompare is always 0, so an entity that is not a product counts as
            // equal to this one once the inherited fields match.
            if (other !is ProductCatalogItemEntity) {
                return catalogItemCompare
            }

            // BigDecimal.compareTo ignores scale, so 5.0 against 5.00 gives 0 and the next field
            // decides.
            val priceWithFeesCompare: Int = when {
                // Fields are compared in a fixed order, and the first difference wins:
                // priceWithFees, price, buyingPrice, margin, then weightProductDecimalCount. A
                // null on either side counts as zero, so 5.00 against null gives 1.
                this.priceWithFees != null -> this.priceWithFees!!.compareTo(other.priceWithFees ?: BigDecimal.ZERO)
                else -> BigDecimal.ZERO.compareTo(other.priceWithFees ?: BigDecimal.ZERO)
            }

            if (priceWithFeesCompare != 0) {
                return priceWithFeesCompare
            } else {
                // For example, with both priceWithFees null and price 10 against 12, this gives
                // -1, which is returned at once.
                val priceCompare: Int = when {
                    this.price != null -> this.price!!.compareTo(other.price ?: BigDecimal.ZERO)
                    else -> BigDecimal.ZERO.compareTo(other.price ?: BigDecimal.ZERO)
                }

                if (priceCompare != 0) {
                    return priceCompare
                } else {
                    val buyingPriceCompare: Int = when {
                        this.buyingPrice != null -> this.buyingPrice!!.compareTo(other.buyingPrice ?: BigDecimal.ZERO)
                        else -> BigDecimal.ZERO.compareTo(other.buyingPrice ?: BigDecimal.ZERO)
                    }

                    if (buyingPriceCompare != 0) {
                        return buyingPriceCompare
                    } else {
                        val marginCompare: Int = when {
                            this.margin != null -> this.margin!!.compareTo(other.margin?: BigDecimal.ZERO)
                            else -> BigDecimal.ZERO.compareTo(other.margin ?: BigDecimal.ZERO)
                        }

                        if (marginCompare != 0) {
                            return marginCompare
                        } else {
                            val precisionCompare: Int = when {
                                // The decimal count has the same null rule: null on either side
                                // counts as 0.
                                this.weightProductDecimalCount != null -> this.weightProductDecimalCount!!.compareTo(other.weightProductDecimalCount ?: 0)
                                else -> 0.compareTo(other.weightProductDecimalCount ?: 0)
                            }
                            if (precisionCompare != 0) {
                                return precisionCompare
                            } else {
                                // This is reached only when all five fields tie, with nulls read
                                // as zero.
                                return 0
                            }
                        }
                    }
                }
            }
        }
    }

    override fun toString():String {
        // A product whose name is null prints as an empty string rather than "null".
        return name ?: ""
    }
}
