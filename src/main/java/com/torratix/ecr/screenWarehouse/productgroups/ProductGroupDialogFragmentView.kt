/*
 * View side of the product group dialog; its presenter forwards the close message and the optional
 * group to it.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

interface ProductGroupDialogFragmentView : BaseView<ProductGroupDialogFragmentPresenter> {
    fun onProductGroupDialogClosed(snackMessage: String, entity: GroupCatalogItemEntity?)
}
