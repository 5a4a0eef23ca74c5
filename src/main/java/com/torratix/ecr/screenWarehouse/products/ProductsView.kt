package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

/**
 * Both arguments null means a new product with no preselected group.
 */
interface ProductsView : BaseView<ProductsPresenter> {

    /**
     * @param product the product to edit
     * @param group the group of product to edit or the group where create new product
     */
    fun openProductDialog(product: ProductCatalogItemEntity? = null, group: GroupCatalogItemEntity? = null)
}
