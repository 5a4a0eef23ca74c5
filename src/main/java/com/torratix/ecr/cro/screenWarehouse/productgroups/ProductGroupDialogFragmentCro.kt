/*
 * Extends the base product-group dialog for this module. Closing it with a group entity sends a
 * local broadcast with a fixed warehouse action and category. Asking to create a group opens
 * another instance of this same dialog.
 */
package com.torratix.ecr.cro.screenWarehouse.productgroups

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecr.screenWarehouse.productgroups.ProductGroupDialogFragment
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

class ProductGroupDialogFragmentCro @JvmOverloads constructor(entity: GroupCatalogItemEntity? = null) : ProductGroupDialogFragment(entity) {
    override fun onProductGroupDialogClosed(snackMessage: String, entity: GroupCatalogItemEntity?) {
        entity?.let {
            // Without an attached context there is no LocalBroadcastManager instance to reach, so
            // the broadcast is skipped. A null entity also means nothing is sent.
            context?.let { ctx ->
                Intent().apply {
                    action = "com.torratix.ecr.WAREHOUSE_UPDATED"
                    addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
                }.also {
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(it)
                }
            }
        }
    }

    override fun didPressCreateGroup() {
        fragmentManager?.let {
            // The new dialog starts with no entity and targets this dialog, so its results come
            // back here rather than to the list fragment.
            with(ProductGroupDialogFragmentCro()){
                setTargetFragment(this@ProductGroupDialogFragmentCro, 0)
                show(it, "ProductDialogFragment EditProductGroupDialog")
            }
        }
    }
}
