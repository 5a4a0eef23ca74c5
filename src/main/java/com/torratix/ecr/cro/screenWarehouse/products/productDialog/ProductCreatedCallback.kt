/*
 * Forwards the result of creating a product to the fragment's onProductCreated, along with the
 * group's id, the minimum stock and one warehouse.
 */
package com.torratix.ecr.cro.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal

internal class ProductCreatedCallback(
    private val group: GroupCatalogItemEntity,
    private val fragment: ProductDialogFragmentCro,
    private val minimumStock: BigDecimal?,
    private val warehouses: ArrayList<EntityId>?
) : (ProductCatalogItemEntity?, ECRError?) -> Unit {
    override fun invoke(productEntity: ProductCatalogItemEntity?, error: ECRError?) {
        // Nothing is forwarded when the group has no _id; only the first warehouse is passed, or
        // null when the list is null or empty.
        group._id?.let {
            fragment.onProductCreated(
                productEntity, error, it, minimumStock,
                warehouses?.firstOrNull()
            )
        }
    }
}
