/*
 * Presenter contract for the product-group screen: one request to open the group dialog, null
 * meaning create.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

interface ProductGroupsFragmentPresenter: BasePresenter<ProductGroupsFragmentView> {
    fun openProductGroupDialog(entity: GroupCatalogItemEntity?)
}
