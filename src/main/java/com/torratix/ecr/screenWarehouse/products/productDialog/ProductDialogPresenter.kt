/*
 * Presenter contract for the product dialog, adding barcode validation to BasePresenter.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecr.BasePresenter

interface ProductDialogPresenter: BasePresenter<ProductDialogView> {
    fun isBarcodeValid(barcode: String): Boolean
}
