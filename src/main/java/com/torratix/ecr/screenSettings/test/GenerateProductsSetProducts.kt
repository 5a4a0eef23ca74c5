/*
 * Callback that stores a received product catalog list as the fragment's products, replacing any
 * list held before.
 */
package com.torratix.ecr.screenSettings.test

import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity

class GenerateProductsSetProducts constructor(private val fragment: TestFragment) :
    (List<ProductCatalogItemEntity>) -> Unit {
    override fun invoke(products: List<ProductCatalogItemEntity>) {
        fragment.products = products
    }
}
