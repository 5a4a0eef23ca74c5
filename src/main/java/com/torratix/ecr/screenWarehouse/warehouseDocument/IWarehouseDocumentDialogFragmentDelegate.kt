/*
 * Reports a closed dialog fragment, whether its data changed, and an optional message.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import androidx.fragment.app.Fragment

interface IWarehouseDocumentDialogFragmentDelegate {
    fun onDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?)
}
