/*
 * Receives the result of creating a product and forwards it to the dialog's onProductCreated,
 * together with the group's id, the minimum stock and the first listed warehouse id.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal

internal class NewProductCreatedHandler(
    private val group: GroupCatalogItemEntity,
    private val fragment: ProductDialogFragment,
    private val minimumStock: BigDecimal?,
    private val warehouses: ArrayList<EntityId>?,
) : (ProductCatalogItemEntity?, ECRError?) -> Unit {
    override fun invoke(product: ProductCatalogItemEntity?, error: ECRError?) {
        // Nothing is forwarded when the group has no id, so the result is dropped without notice.
        group._id?.let {
            with(fragment) {
                onProductCreated(
                    product,
                    error,
                    it,
                    minimumStock,
                    warehouses?.first()
                )
            }
        }
    }
}
