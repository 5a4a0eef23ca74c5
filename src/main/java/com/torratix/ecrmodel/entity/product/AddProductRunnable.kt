/*
 * Bundles every argument of ProductProvider.addProductWithIngredients into a Runnable, so the call
 * can be handed to anything that runs Runnables and carried out later. The constructor stores the
 * values, and run forwards them unchanged to the provider.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.CroatiaProductCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import java.util.Date

/**
 * Only sku, isVariation, variationsEnabled and isCompound are non-null; every other value may be
 * null and is passed on as null. The looper and the completion callback are also passed through
 * untouched.
 */
class AddProductRunnable(
    val provider: ProductProvider,
    val product: ProductCatalogItemEntity?,
    val ingredients: HashMap<EntityId, BigDecimal>?,
    val name: String?,
    val price: BigDecimal?,
    val priceWithTax: BigDecimal?,
    val priceWithoutTax: BigDecimal?,
    val deposit: BigDecimal?,
    val tags: List<CatalogItemEntity.Companion.Reference>?,
    val code: String?,
    val description: String?,
    val barcode: String?,
    val categoryName: String?,
    val categoryId: EntityId?,
    val variations: ArrayList<ProductCatalogItemEntity>?,
    val parentId: EntityId?,
    val sku: String,
    val isVariation: Boolean,
    val variationsEnabled: Boolean,
    val sortOrder: Int?,
    val isCompound: Boolean,
    val packaging: ArrayList<CatalogItemEntity.Companion.Packaging>?,
    val isActive: Boolean?,
    val attributes: HashMap<String, String>?,
    val isVisible: Boolean?,
    val taxId: EntityId?,
    val extras: HashMap<String, String>?,
    val isReturnable: Boolean?,
    val validFrom: Date?,
    val isNew: Boolean?,
    val croatiaProduct: CroatiaProductCatalogItemEntity?,
    val origin: String?,
    val origLooper: Looper,
    val completion: (product: ProductCatalogItemEntity?, error: ECRError?)->Unit
) : Runnable {
    /**
     * run does no work of its own, so any threading, validation or error reporting happens inside
     * the provider.
     */
    override fun run() {
        // Arguments are positional, so their order must match the provider's parameter list;
        // swapping price and priceWithTax, both BigDecimal?, would still compile but would store
        // wrong values.
        provider.addProductWithIngredients(
            product,
            ingredients,
            name,
            price,
            priceWithTax,
            priceWithoutTax,
            deposit,
            tags,
            code,
            description,
            barcode,
            categoryName,
            categoryId,
            variations,
            parentId,
            sku,
            isVariation,
            variationsEnabled,
            sortOrder,
            isCompound,
            packaging,
            isActive,
            attributes,
            isVisible,
            taxId,
            extras,
            isReturnable,
            validFrom,
            isNew ,
            croatiaProduct,
            origin,
            origLooper,
            completion)
    }
}
