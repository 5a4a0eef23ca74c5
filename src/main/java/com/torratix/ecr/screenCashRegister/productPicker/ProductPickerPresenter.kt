/*
 * Presenter contract for the product picker; it attaches to a nullable view through BasePresenter.
 */
package com.torratix.ecr.screenCashRegister.productPicker

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

interface ProductPickerPresenter : BasePresenter<ProductPickerView?> {

    /**
     * Null when the company configuration does not say whether it pays VAT.
     */
    fun isVatPayer(): Boolean?

    /**
     * Opens the product dialog for a new product (null product) or an existing one, in the group given.
     */
    fun openProductDialog(product: ProductCatalogItemEntity? = null, group: GroupCatalogItemEntity? = null)

    /**
     * Forwards to the view's dialog of the same name; item may be null.
     */
    fun showInputVolatilePriceDialog(item: ProductCatalogItemEntity?)
}
