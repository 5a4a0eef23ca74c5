/*
 * Forwards dialog requests straight to the view it holds; setView ignores null, so the presenter
 * always keeps a view to call.
 */
package com.torratix.ecr.screenWarehouse.productgroups

import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity

class ProductGroupsFragmentPresenterImpl(private var view: ProductGroupsFragmentView)
    : ProductGroupsFragmentPresenter {

    override fun setView(view: ProductGroupsFragmentView?) {
        if (view != null) this.view = view
    }

    override fun openProductGroupDialog(entity: GroupCatalogItemEntity?) {
        this.view.openProductGroupDialog(entity)
    }
}
