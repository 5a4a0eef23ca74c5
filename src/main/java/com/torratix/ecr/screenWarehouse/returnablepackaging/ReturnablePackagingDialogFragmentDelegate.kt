/*
 * Callback through which a returnable packaging dialog reports closing, with a snack message and
 * an entity that may be null.
 */
package com.torratix.ecr.screenWarehouse.returnablepackaging

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

interface ReturnablePackagingDialogFragmentDelegate {
    fun onDialogClosed(snackMessage: String, entity: ProductCatalogItemEntity?)
}
