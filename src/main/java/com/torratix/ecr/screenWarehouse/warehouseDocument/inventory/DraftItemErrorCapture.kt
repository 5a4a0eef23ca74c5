/*
 * Item callback that stores a non-null error into the shared reference; the entity is ignored, and
 * a null error leaves any earlier value untouched.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity

import kotlin.jvm.internal.Ref

class DraftItemErrorCapture(
        private val resultError: Ref.ObjectRef<ECRError?>)
    : (WarehouseDocumentItemEntity?, ECRError?) -> Unit {

    override fun invoke(entity: WarehouseDocumentItemEntity?, error: ECRError?) {
        error?.let { resultError.element = it }
    }
}
