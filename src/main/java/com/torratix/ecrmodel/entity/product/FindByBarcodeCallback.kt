/*
 * Forwards a barcode lookup's product sequence straight to completion on the invoking thread,
 * without filtering or switching loopers.
 */
package com.torratix.ecrmodel.entity.product

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import kotlin.sequences.Sequence

internal class FindByBarcodeCallback(
    private val completion: (Sequence<ProductCatalogItemEntity>) -> Unit,
) : Function1<Sequence<ProductCatalogItemEntity>, Unit> {

    override fun invoke(products: Sequence<ProductCatalogItemEntity>) {
        completion(products)
    }
}
