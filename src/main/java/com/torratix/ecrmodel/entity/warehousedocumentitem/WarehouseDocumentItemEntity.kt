package com.torratix.ecrmodel.entity.warehousedocumentitem

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.math.BigDecimal

/**
 * Fields are nullable and mutable; removed and updated default to false and true.
 */
data class WarehouseDocumentItemEntity(
    override var _id: EntityId? = null,
    var warehouseDocumentId: EntityId? = null,
    var productId: EntityId? = null,
    var productName: String? = null,
    var productVatPercentage: BigDecimal? = null,
    var productVatAmount: BigDecimal? = null,
    var nonVatAmount: BigDecimal? = null,
    var measuringUnitId: String? = null,
    var measuringUnitName: String? = null,
    var quantity: BigDecimal? = null,
    var stockQuantity: BigDecimal? = null,
    var netCostPrice: BigDecimal? = null,
    var grossCostPrice: BigDecimal? = null,
    var netSellingPrice: BigDecimal? = null,
    var grossSellingPrice: BigDecimal? = null,
    var discountPercentage: BigDecimal? = null,
    var discountAmount: BigDecimal? = null,
    var marginPercentage: BigDecimal? = null,
    var marginAmount: BigDecimal? = null,
    var inputVatPercentageRate: BigDecimal? = null,
    var inputVatAmount: BigDecimal? = null,
    var linkedItemId: EntityId? = null,
    var removed: Boolean? = false,
    var updated: Boolean? = true,
    var ingredients: HashMap<EntityId, BigDecimal>? = null,
    var isTransformationSource: Boolean? = false,
    var transformationId: String? = null
) : Entity(), Serializable {

    /**
     * Counted quantity minus stock, as getInventoryDifference works it out; not stored. The screens' assignments
     * (the same difference) keep nothing, so a new inventory's lines have their difference too.
     */
    @get:JvmName("inventoryDifferenceValue") @set:JvmName("assignInventoryDifference")
    var inventoryDifference: BigDecimal?
        get() = getInventoryDifference()
        set(@Suppress("UNUSED_PARAMETER") value) {}

    /**
     * Used to sort this data class.
     */
    override fun compareTo(other: Entity): Int {
        var result = super.compareTo(other)
        if (result != 0) return result
        // Against a different Entity subtype, only the base comparison decides, which reached here
        // as 0.
        if (other !is WarehouseDocumentItemEntity) return result
        // A null productName sorts before any other item whose productName is not null, and two
        // null names match; a null on the other side is treated as "".
        result = if (productName != null) productName!!.compareTo(other.productName ?: "") else if (other.productName == null) 0 else -1
        if (result != 0) return result
        result =
            if (measuringUnitName != null) measuringUnitName!!.compareTo(other.measuringUnitName ?: "") else if (other.measuringUnitName == null) 0 else -1
        if (result != 0) return result
        // A null on the other side counts as zero; a null here gives -1 unless the other is null
        // too, so 0 versus null compares equal but null versus 0 does not.
        result = if (quantity != null) quantity!!.compareTo(
            other.quantity ?: BigDecimal.ZERO
        ) else if (other.quantity == null) 0 else -1
        if (result != 0) return result
        result = if (stockQuantity != null) stockQuantity!!.compareTo(
            other.stockQuantity ?: BigDecimal.ZERO
        ) else if (other.stockQuantity == null) 0 else -1
        return if (result != 0) result else 0
    }

    /**
     * Returns null unless both quantities are set; e.g. quantity 12 and stockQuantity 10 give 2,
     * and a negative result means less was counted than stocked.
     */
    fun getInventoryDifference(): BigDecimal? {
        if (stockQuantity == null || quantity == null) return null
        return (quantity?.minus(stockQuantity ?: BigDecimal.ZERO))
    }

    companion object {
        const val TAG = "WarehouseDocumentItemEntity"
    }
}
