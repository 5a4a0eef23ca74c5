/*
 * Stores each error passed to this completion in the shared reference, including null, which
 * replaces whatever error was held before.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import com.torratix.ecrmodel.ECRError

import kotlin.jvm.internal.Ref

class ErrorCaptureForUpdateItems(
        private val resultError: Ref.ObjectRef<ECRError?>)
    : (ECRError?) -> Unit {

    override fun invoke(error: ECRError?) {
        resultError.element = error
    }
}
