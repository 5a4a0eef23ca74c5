/*
 * Callback for a closing product group dialog, carrying a message and an optional group.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

interface ProductGroupDialogFragmentDelegate {
    fun onDialogClosed(snackMessage: String, entity: GroupCatalogItemEntity?)
}
