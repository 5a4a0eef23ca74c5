/*
 * Rebuilds the spinner's allGroups list for group creation: all root groups first, in input order,
 * then a name-sorted block of groups whose groupId equals the default group's _id or that have no
 * groupId and are neither returnable nor root.
 */
package com.torratix.ecr.cro.views

import android.content.Context
import android.util.AttributeSet

import com.torratix.ecr.screenCashRegister.viewModel.ProductAndGroupViewModel
import com.torratix.ecr.views.GroupsSpinner
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

class GroupsSpinnerCro(context: Context, attributeSet: AttributeSet) : GroupsSpinner(context, attributeSet) {
    private val productAndGroupViewModel = ProductAndGroupViewModel()

    override fun adjustFilterForGroupCreation(groups: List<GroupCatalogItemEntity>) {
        // Cleared first so that repeated calls replace the list rather than append to it.
        allGroups.clear()
        allGroups.addAll(
            groups.filter { group ->
                group.isRoot == true
        })
        // the default group plus ungrouped, non-returnable, non-root groups, sorted by name
        allGroups.addAll(
            groups
                .filter { group ->
                    group.groupId == productAndGroupViewModel.getDefaultGroup()._id ||
                        (group.groupId == null && group.isReturnable != true && group.isRoot != true)
                }
                .sortedBy { group -> group.name })
    }
}
