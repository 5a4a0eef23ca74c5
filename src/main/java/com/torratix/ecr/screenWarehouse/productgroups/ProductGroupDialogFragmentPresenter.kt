/*
 * Presenter side of the product group dialog: it takes the close message and the optional group,
 * and is paired with its view.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

interface ProductGroupDialogFragmentPresenter : BasePresenter<ProductGroupDialogFragmentView> {
    fun onProductGroupDialogClosed(snackMessage: String, entity: GroupCatalogItemEntity?)
}
