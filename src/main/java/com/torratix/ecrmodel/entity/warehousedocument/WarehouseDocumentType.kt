/*
 * Lists the kinds of warehouse document a WarehouseDocumentEntity can have.
 */
package com.torratix.ecrmodel.entity.warehousedocument

enum class WarehouseDocumentType {
    INCOMING_RECEIPT,
    RETURN_INCOMING_RECEIPT,
    WRITE_OFF_GOODS,
    TRANSFORMATION,
    INVENTORY,
}
