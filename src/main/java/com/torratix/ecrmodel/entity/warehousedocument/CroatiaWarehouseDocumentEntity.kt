/*
 * Holds three nullable extra fields of a warehouse document, Serializable so it can be serialized
 * inside WarehouseDocumentEntity.
 */
package com.torratix.ecrmodel.entity.warehousedocument

import java.io.Serializable

class CroatiaWarehouseDocumentEntity(
    var supplierReceiptNumber: String? = null,
    var paid: Boolean? = null,
    var delivered: Boolean? = null
) : Serializable
