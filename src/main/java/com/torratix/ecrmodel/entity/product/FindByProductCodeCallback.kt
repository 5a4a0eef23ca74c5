/*
 * Passes the product sequence from a product-code lookup unchanged to completion, running on
 * whichever thread invokes it, with no looper hop.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import kotlin.sequences.Sequence

internal class FindByProductCodeCallback(
    private val completion: (Sequence<ProductCatalogItemEntity>) -> Unit,
) : Function1<Sequence<ProductCatalogItemEntity>, Unit> {

    override fun invoke(products: Sequence<ProductCatalogItemEntity>) {
        completion(products)
    }
}
