/*
 * Passes product dialog requests straight to the current view, and keeps no state beyond that view
 * reference.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

class ProductsPresenterImpl(private var view: ProductsView) : ProductsPresenter {

    override fun openProductDialog(product: ProductCatalogItemEntity?, group: GroupCatalogItemEntity?) {
        view.openProductDialog(product, group)
    }

    //region View presenter's pattern

    override fun setView(view: ProductsView?) {
        // A null view is ignored, so the earlier view stays attached and later dialog calls still
        // reach it.
        if (view != null) this.view = view
    }

    //endregion
}
