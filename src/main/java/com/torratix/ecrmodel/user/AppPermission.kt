/*
 * Enumerates user permissions. Each one carries a string resource for its display title and a flag
 * for whether it is granted by default. The resources live in a companion field shared by every
 * constant, so setResources must run before title can return localized text; until then title
 * falls back to the constant name. The companion also maps a warehouse document type and a delete
 * flag to the matching create/edit or delete permission.
 */
package com.torratix.ecrmodel.user

import android.content.res.Resources
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import java.io.Serializable

/**
 * The default flag is true for eight constants, such as CREATE_EDIT_PRODUCT and CLOSE_SHIFT, and
 * false for the rest, such as DELETE_PRODUCT. Implementing Serializable lets these values travel
 * where serialized data is needed.
 */
enum class AppPermission(private val resourceId: Int, val default: Boolean) : Serializable {
    CANCEL_RECEIPT(R.string.cancel_receipt, false),
    RETURN_GOODS(R.string.return_goods, false),
    CHANGE_BALANCE_IN_HAND(R.string.change_balance_in_hand, false),
    CREATE_EDIT_PRODUCT(R.string.create_edit_product, true),
    DELETE_PRODUCT(R.string.delete_product, false),
    CREATE_EDIT_PRODUCT_GROUP(R.string.create_edit_product_group, true),
    DELETE_PRODUCT_GROUP(R.string.delete_product_group, false),
    CREATE_EDIT_INCOMING_RECEIPT(R.string.create_edit_incoming_receipt, false),
    DELETE_INCOMING_RECEIPT(R.string.delete_incoming_receipt, false),
    CREATE_EDIT_INVENTORY(R.string.create_edit_inventory, false),
    DELETE_INVENTORY(R.string.delete_inventory, false),
    CREATE_EDIT_RETURN_TO_SUPPLIER(R.string.create_edit_return_to_supplier, false),
    DELETE_RETURN_TO_SUPPLIER(R.string.delete_return_to_supplier, false),
    CREATE_EDIT_WRITE_OFF(R.string.create_edit_write_off, false),
    DELETE_WRITE_OFF(R.string.delete_write_off, false),
    CREATE_EDIT_TRANSFORMATION(R.string.create_edit_transform, false),
    DELETE_TRANSFORMATION(R.string.delete_transform, false),
    CREATE_EDIT_PARTNER(R.string.create_edit_partner, true),
    DELETE_PARTNER(R.string.delete_partner, false),
    RETURNABLE_PACKAGING(R.string.returnable_packaging, false),
    CREATE_EDIT_PROFORMA(R.string.lbl_proforma_invoice, false),
    CREATE_EDIT_RECEIPT(R.string.create_edit_receipt, true),
    READ_RECEIPT(R.string.read_reports, true),
    PRICE_CHANGE(R.string.manage_price_change, true),
    CLOSE_SHIFT(R.string.close_shift, true),
    CAN_PRINT_COPY(R.string.lbl_can_print_copy, true);

    /**
     * The title is looked up on every read, so a later setResources call changes the text. With no
     * resources, super.toString() gives the enum name, for example "CANCEL_RECEIPT".
     */
    val title: String
        get() = resources?.getString(resourceId) ?: super.toString()

    companion object {
        // Shared by all constants and null until setResources runs.
        private var resources: Resources? = null

        fun setResources(_resources: Resources) {
            resources = _resources
        }
        fun matchWarehouseDocumentWithAppPermission(
            warehouseDocumentType: WarehouseDocumentType,
            isDelete: Boolean
        ): AppPermission {
            // This when has no else branch, so it must cover every WarehouseDocumentType; adding a
            // type breaks compilation until a mapping is added here. For example,
            // (WRITE_OFF_GOODS, true) yields DELETE_WRITE_OFF and (INVENTORY, false) yields
            // CREATE_EDIT_INVENTORY.
            return when (warehouseDocumentType) {
                WarehouseDocumentType.INCOMING_RECEIPT -> if (isDelete) DELETE_INCOMING_RECEIPT else CREATE_EDIT_INCOMING_RECEIPT
                WarehouseDocumentType.RETURN_INCOMING_RECEIPT -> if (isDelete) DELETE_RETURN_TO_SUPPLIER else CREATE_EDIT_RETURN_TO_SUPPLIER
                WarehouseDocumentType.WRITE_OFF_GOODS -> if (isDelete) DELETE_WRITE_OFF else CREATE_EDIT_WRITE_OFF
                WarehouseDocumentType.INVENTORY -> if (isDelete) DELETE_INVENTORY else CREATE_EDIT_INVENTORY
                WarehouseDocumentType.TRANSFORMATION -> if (isDelete) DELETE_TRANSFORMATION else CREATE_EDIT_TRANSFORMATION
            }
        }
    }
}
