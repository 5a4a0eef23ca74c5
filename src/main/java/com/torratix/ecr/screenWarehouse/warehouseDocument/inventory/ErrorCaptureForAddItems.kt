/*
 * Completion callback that writes each error it receives into the shared reference, so a null call
 * overwrites any error captured earlier.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError

import kotlin.jvm.internal.Ref

class ErrorCaptureForAddItems(
        private val resultError: Ref.ObjectRef<ECRError?>)
    : (ECRError?) -> Unit {

    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
