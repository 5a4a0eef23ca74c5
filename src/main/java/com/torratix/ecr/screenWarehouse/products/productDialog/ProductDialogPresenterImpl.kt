/*
 * Keeps the view given at construction, and setView replaces it only with a non-null value.
 * isBarcodeValid returns true for any input.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

open class ProductDialogPresenterImpl(view: ProductDialogView) : ProductDialogPresenter {

    private var view: ProductDialogView = view

    override fun setView(view: ProductDialogView?) {
        view?.let {
            this.view = it
        }
    }

    override fun isBarcodeValid(barcode: String) = true
}
