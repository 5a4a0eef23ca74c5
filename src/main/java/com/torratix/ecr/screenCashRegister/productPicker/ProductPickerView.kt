/*
 * Contract the product picker screen implements, so its presenter can reach the model and open
 * dialogs.
 */
package com.torratix.ecr.screenCashRegister.productPicker

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

/**
 * View side of the product picker; the presenter opens the dialogs through it and reads the
 * configuration through its model.
 */
interface ProductPickerView : BaseView<ProductPickerPresenter> {

    /**
     * The presenter reads the configuration through this on every VAT query.
     */
    fun getModel(): Model

    fun openProductDialog(product: ProductCatalogItemEntity?, group: GroupCatalogItemEntity?)

    fun showInputVolatilePriceDialog(item: ProductCatalogItemEntity?)
}
