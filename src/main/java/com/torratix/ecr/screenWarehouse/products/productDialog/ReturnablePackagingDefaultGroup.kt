/*
 * Sets up the returnable-packaging spinner and gives it a default group, skipping groups flagged
 * as deleted.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

internal class ReturnablePackagingDefaultGroup(
    private val group: GroupCatalogItemEntity,
    private val fragment: ProductDialogFragment,
) : () -> Unit {
    override fun invoke() {
        // Only deleted == true skips; a null flag counts as not deleted.
        if (group.deleted == true) return

        with(fragment) {
            configureReturnablePackagingSpinner()
            setReturnablePackagingDefaultGroup(group)
        }
    }
}
