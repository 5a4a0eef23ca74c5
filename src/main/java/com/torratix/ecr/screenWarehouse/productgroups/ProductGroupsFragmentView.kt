/*
 * View contract the presenter calls to show the product-group dialog, given a group to edit or
 * null.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

interface ProductGroupsFragmentView : BaseView<ProductGroupsFragmentPresenter> {
    fun openProductGroupDialog(entity: GroupCatalogItemEntity?)
}
