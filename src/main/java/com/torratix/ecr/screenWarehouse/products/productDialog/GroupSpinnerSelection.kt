/*
 * Selects a group in the product dialog's group spinner when one is supplied.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecr.R
import com.torratix.ecr.views.GroupsSpinner
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

internal class GroupSpinnerSelection(
    private val fragment: ProductDialogFragment,
) : (GroupCatalogItemEntity?) -> Unit {
    override fun invoke(group: GroupCatalogItemEntity?) {
        // A null group leaves the spinner's current selection untouched.
        group?.let {
            fragment.requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)
                ?.selectGroup(group)
        }
    }
}
