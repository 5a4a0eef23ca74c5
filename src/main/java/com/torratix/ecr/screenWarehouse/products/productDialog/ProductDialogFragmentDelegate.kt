/*
 * Callback contract a host implements to learn when the product or product-group dialog closes,
 * receiving an optional snackMessage and the affected entity.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import androidx.fragment.app.Fragment
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

interface ProductDialogFragmentDelegate {

    fun onProductDialogClosed(
        dialog: Fragment,
        dataChanged: Boolean,
        snackMessage: String?,
        productGroup: CatalogItemEntity?
    )

    fun onProductGroupDialogClosed(dialog: Fragment, snackMessage: String?, entity: GroupCatalogItemEntity?)
}
