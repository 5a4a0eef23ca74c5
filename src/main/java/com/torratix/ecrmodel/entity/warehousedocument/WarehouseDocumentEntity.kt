/*
 * Models one warehouse document as a Serializable Entity whose fields are all nullable: type,
 * numbers, dates, cancellation links to other documents, supplier and warehouse details, the user
 * and a nested Croatia-specific part. compareTo refines the base Entity ordering field by field
 * and returns at the first difference, so the order of the checks sets sort priority.
 */
package com.torratix.ecrmodel.entity.warehousedocument

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity

import java.io.Serializable
import java.util.Date

class WarehouseDocumentEntity(
    override var _id: EntityId? = null,
    var warehouseDocumentType: WarehouseDocumentType? = null,
    var warehouseDocumentNumber: String? = null,
    var warehouseDocumentOrdinalNumber: String? = null,
    var incomingReceiptType: TypeOfIncomingReceipt? = null,
    var writeOffGoodsType: TypeOfWriteOfGoods? = null,
    var createdAt: Date? = null,
    var warehouseDocumentDate: Date? = null,
    var cancelled: Boolean? = null,
    var cancelledAt: Date? = null,
    var cancelsWarehouseDocumentId: EntityId? = null,
    var canceledByWarehouseDocumentId: EntityId? = null,
    var supplierId: EntityId? = null,
    var supplierVatId: String? = null,
    var supplierName: String? = null,
    var supplierAddress: String? = null,
    var supplierCompanyId: String? = null,
    var warehouseId: EntityId? = null,
    var warehouseName: String? = null,
    var userId: EntityId? = null,
    var returnsGoodsFromId: EntityId? = null,
    var deleted: Boolean? = null,
    var note: String? = null,
    var draft: Boolean? = null,
    var croatiaWarehouseDocumentEntity: CroatiaWarehouseDocumentEntity? = null
) : Entity(), Serializable {
    override fun compareTo(other: Entity): Int {

        val difference = super.compareTo(other)
        if (difference != 0) return difference
        // Here difference is 0, so another Entity kind that ties in the base comparison counts as
        // equal.
        if (other !is WarehouseDocumentEntity) return difference

        // warehouseDocumentNumber
        val differenceWarehouseDocumentNumber =
            warehouseDocumentNumber?.compareTo(other.warehouseDocumentNumber ?: "") ?: if (other.warehouseDocumentNumber == null) 0 else -1
        if (differenceWarehouseDocumentNumber != 0) return differenceWarehouseDocumentNumber

        // warehouseDocumentDate
        val differenceWarehouseDocumentDate =
            warehouseDocumentDate?.compareTo(other.warehouseDocumentDate ?: Date()) ?: if (other.warehouseDocumentDate == null) 0 else -1
        if (differenceWarehouseDocumentDate != 0) return differenceWarehouseDocumentDate

        // incomingReceiptType
        val differenceIncomingReceiptType =
            incomingReceiptType?.toString()?.compareTo(other.incomingReceiptType.toString()) ?: if (other.incomingReceiptType == null) 0 else -1
        if (differenceIncomingReceiptType != 0) return differenceIncomingReceiptType

        // writeOffGoodsType
        val differenceWriteOffGoodsType =
            writeOffGoodsType?.toString()?.compareTo(other.writeOffGoodsType.toString()) ?: if (other.writeOffGoodsType == null) 0 else -1
        if (differenceWriteOffGoodsType != 0) return differenceWriteOffGoodsType

        // supplierName
        val differenceSupplierName = supplierName?.compareTo(other.supplierName ?: "") ?: if (other.supplierName == null) 0 else -1
        if (differenceSupplierName != 0) return differenceSupplierName
        // Equal only when every compared field matches; a null here matches only a null.
        return 0
    }
}
