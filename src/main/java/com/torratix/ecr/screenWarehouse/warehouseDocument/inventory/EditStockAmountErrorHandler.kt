/*
 * Copies the reported error into the reference passed in; a null error overwrites, and so clears,
 * any earlier value.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

internal class EditStockAmountErrorHandler(
    private val resultError: Ref.ObjectRef<ECRError>,
) : (ECRError?) -> Unit {

    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
