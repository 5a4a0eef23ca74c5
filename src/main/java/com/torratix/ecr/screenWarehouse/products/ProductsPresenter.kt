/*
 * Defines the products screen's presenter contract: one request to open a product dialog, with the
 * product and group both optional.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

interface ProductsPresenter : BasePresenter<ProductsView> {

    fun openProductDialog(product: ProductCatalogItemEntity? = null, group: GroupCatalogItemEntity? = null)
}
