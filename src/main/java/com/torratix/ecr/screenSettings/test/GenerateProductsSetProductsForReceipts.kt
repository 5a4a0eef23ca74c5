/*
 * Callback that stores received catalog items as the fragment's productForGenerateReceipts list,
 * replacing whatever list the fragment held before.
 */
package com.torratix.ecr.screenSettings.test

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

class GenerateProductsSetProductsForReceipts constructor(private val fragment: TestFragment) :
    (List<ProductCatalogItemEntity>) -> Unit {
    override fun invoke(products: List<ProductCatalogItemEntity>) {
        fragment.productForGenerateReceipts = products
    }
}
