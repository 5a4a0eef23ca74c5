/*
 * Implements the presenter by handing both dialogs to the view and reading the VAT flag from the
 * view's model, so it keeps no state beyond the view reference.
 */
package com.torratix.ecr.screenCashRegister.productPicker

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

/**
 * Presenter for the product picker; the dialogs are opened by the view.
 */
open class ProductPickerPresenterImpl(private var view: ProductPickerView) : ProductPickerPresenter {

    /**
     * A null view is ignored and the current view stays attached.
     */
    override fun setView(view: ProductPickerView?) {
        if (view != null) {
            this.view = view
        }
    }

    /**
     * Reads the company config through the view's model on every call, so config changes show up.
     */
    override fun isVatPayer(): Boolean? {
        return view.getModel().configService.config.company.isVatPayer
    }

    override fun openProductDialog(product: ProductCatalogItemEntity?, group: GroupCatalogItemEntity?) {
        // The default arguments come from the interface, so a call with no arguments passes null
        // product and null group to the view.
        view.openProductDialog(product, group)
    }

    override fun showInputVolatilePriceDialog(item: ProductCatalogItemEntity?) {
        view.showInputVolatilePriceDialog(item)
    }
}
