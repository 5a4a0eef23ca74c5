/*
 * Sets up the returnable packaging spinner and makes the given group its default.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

internal class ReturnablePackagingDefaultAction(
    private val group: GroupCatalogItemEntity,
    private val fragment: ProductDialogFragmentCro
) {
    operator fun invoke() {
        // Skipped when deleted is true; null counts as not deleted.
        if (group.deleted != true) {
            fragment.configureReturnablePackagingSpinner()
            fragment.setReturnablePackagingDefaultGroup(group)
        }
    }
}
