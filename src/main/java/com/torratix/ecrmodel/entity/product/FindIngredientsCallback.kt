/*
 * Hands the sequence found by an ingredient lookup to completion, posted through a Handler on
 * origLooper so the caller runs on that looper's thread rather than the lookup's.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import kotlin.sequences.Sequence

internal class FindIngredientsCallback(
    private val origLooper: Looper,
    private val completion: (Sequence<ProductCatalogItemEntity>) -> Unit,
) : Function1<Sequence<ProductCatalogItemEntity>, Unit> {

    override fun invoke(products: Sequence<ProductCatalogItemEntity>) {
        Handler(origLooper).post {
            completion(products)
        }
    }
}
