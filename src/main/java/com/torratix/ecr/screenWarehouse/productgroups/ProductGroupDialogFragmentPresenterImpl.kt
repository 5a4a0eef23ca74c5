/*
 * Passes the dialog's close event straight back to the view it holds, with the message and group
 * unchanged.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

class ProductGroupDialogFragmentPresenterImpl(
        private var view: ProductGroupDialogFragmentView
) : ProductGroupDialogFragmentPresenter {

    override fun onProductGroupDialogClosed(snackMessage: String, entity: GroupCatalogItemEntity?) {
        view.onProductGroupDialogClosed(snackMessage, entity)
    }

    override fun setView(view: ProductGroupDialogFragmentView?) {
        // A null view is ignored, so the presenter keeps its previous view and never holds null.
        if (view != null) this.view = view
    }
}
