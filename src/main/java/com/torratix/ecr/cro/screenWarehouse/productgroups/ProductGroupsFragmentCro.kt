/*
 * Sends the group list's add or edit request to this module's dialog subclass. It passes the
 * entity when one is given and registers the list as the dialog's target.
 */
package com.torratix.ecr.cro.screenWarehouse.productgroups

import com.torratix.ecr.screenWarehouse.productgroups.ProductGroupsFragment
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

class ProductGroupsFragmentCro : ProductGroupsFragment() {
    override fun openProductGroupDialog(entity: GroupCatalogItemEntity?) {
        fragmentManager?.let {
            var dialog = ProductGroupDialogFragmentCro()
            entity?.let {
                dialog = ProductGroupDialogFragmentCro(entity)
            }
            dialog.setTargetFragment(this, 0)
            dialog.show(it, "ProductGroupsFragment EditProductGroupDialog")
        }
    }
}
