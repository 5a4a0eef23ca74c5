/*
 * Writes the reported error into the reference passed in; a null error replaces, and so clears,
 * any value stored before.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError
import kotlin.jvm.internal.Ref

internal class SingleItemErrorHandler(
    private val resultError: Ref.ObjectRef<ECRError>,
) : (ECRError?) -> Unit {

    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
