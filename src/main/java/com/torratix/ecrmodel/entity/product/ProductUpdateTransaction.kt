/*
 * Saves an edit to a product as one MongoDB transaction, then reports the reloaded product on a
 * given looper. A single upsertor writes the product document first. Next, ingredient products
 * gain or lose a back reference to this product, found by comparing the new ingredient map with
 * the map stored on the entity. Last, a completion callback is posted once the transaction
 * completes. The entity passed in holds the state before the edit, and the ingredient comparison
 * depends on that. Most fields passed as null are left unchanged, but a few are cleared instead.
 */
package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CroatiaProductCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal
import java.util.Date

/**
 * Each nullable constructor value is an optional change. The entity supplies the stored id and the
 * old ingredient map, the provider looks up ingredient products, and completion receives the
 * result on the looper's thread.
 */
internal class ProductUpdateTransaction(
    private val entity: ProductCatalogItemEntity,
    private val ingredients: HashMap<EntityId, BigDecimal>?,
    private val name: String?,
    private val price: BigDecimal?,
    private val buyingPrice: BigDecimal?,
    private val priceWithFees: BigDecimal?,
    private val margin: BigDecimal?,
    private val vatIds: List<String>?,
    private val barcode: String?,
    private val productCode: String?,
    private val measuringUnitId: String?,
    private val productClassification: String?,
    private val groupId: EntityId?,
    private val warehouses: ArrayList<EntityId>?,
    private val printerId: EntityId?,
    private val iconId: String?,
    private val isVolatilePrice: Boolean,
    private val productForSale: Boolean,
    private val weightProductDecimalCount: Int?,
    private val isCompound: Boolean,
    private val returnablePackaging: ArrayList<EntityId>?,
    private val variationsEnabled: Boolean?,
    private val variationTypes: HashMap<String, ArrayList<String>>?,
    private val isVariation: Boolean?,
    private val parentId: EntityId?,
    private val variationValues: HashMap<String, String>?,
    private val variationAvailable: Boolean?,
    private val lastChangePrice: Date?,
    private val isService: Boolean?,
    private val croatiaProductCatalogItemEntity: CroatiaProductCatalogItemEntity?,
    private val supplierCode: String?,
    private val provider: ProductProvider,
    private val looper: Looper,
    private val completion: (ProductCatalogItemEntity?, ECRError?) -> Unit
    ) : Function1<MongoDBTransaction, Unit> {

    override fun invoke(transaction: MongoDBTransaction) {

        // Without an _id nothing is written and completion is never invoked.
        entity._id?.let { id ->

            CatalogItemAdapter().withUpsertor(transaction, id) { upsertor ->

                CatalogItemAdapter().setName(upsertor, name)
                // This first block passes its values to the adapter even when they are null, so
                // how a null is stored is decided there, not by a check here.
                CatalogItemAdapter().setPrice(upsertor, price)
                CatalogItemAdapter().setBuyingPrice(upsertor, buyingPrice)
                CatalogItemAdapter().setPriceWithFees(upsertor, priceWithFees)
                CatalogItemAdapter().setMargin(upsertor, margin)
                CatalogItemAdapter().setVatIds(upsertor, vatIds)
                CatalogItemAdapter().setBarcode(upsertor, barcode)
                CatalogItemAdapter().setProductCode(upsertor, productCode)
                CatalogItemAdapter().setMeasuringUnitId(upsertor, measuringUnitId)
                CatalogItemAdapter().setProductClassification(upsertor, productClassification)
                CatalogItemAdapter().setGroupId(upsertor, groupId)

                // A null warehouse list leaves the stored warehouses untouched.
                warehouses?.let {
                    CatalogItemAdapter().setWarehouses(upsertor, it)
                }

                // A null printer id clears the stored printer rather than keeping it.
                if (printerId == null) {
                    CatalogItemAdapter().unsetPrinterId(upsertor)
                } else {
                    CatalogItemAdapter().setPrinterId(upsertor, printerId)
                }

                CatalogItemAdapter().setIconId(upsertor, iconId)
                CatalogItemAdapter().setIsVolatilePrice(upsertor, isVolatilePrice)
                CatalogItemAdapter().setIsProductForSale(upsertor, productForSale)
                CatalogItemAdapter().setWeightProductDecimalCount(upsertor, weightProductDecimalCount)
                CatalogItemAdapter().setIsCompound(upsertor, isCompound)

                // A non-compound product always loses its ingredients, while a compound product
                // with a null map keeps the stored ones.
                if (isCompound) {
                    ingredients?.let {
                        CatalogItemAdapter().setIngredients(upsertor, it)
                    }
                } else {
                    CatalogItemAdapter().unsetIngredients(upsertor)
                }

                // A null packaging list and an empty one both clear the field.
                if ( (returnablePackaging == null) || (returnablePackaging.isEmpty()) ) {
                    CatalogItemAdapter().unsetReturnablePackaging(upsertor)
                } else {
                    CatalogItemAdapter().setReturnablePackaging(upsertor, returnablePackaging)
                }

                // From here on, each null value leaves its stored field as it is.
                variationsEnabled?.let {
                    CatalogItemAdapter().setVariationsEnabled(upsertor, it)
                }

                variationTypes?.let {
                    CatalogItemAdapter().setVariationTypes(upsertor, it)
                }

                isVariation?.let {
                    CatalogItemAdapter().setIsVariation(upsertor, it)
                }

                parentId?.let {
                    CatalogItemAdapter().setParentId(upsertor, it)
                }

                variationValues?.let {
                    CatalogItemAdapter().setVariationValues(upsertor, it)
                }

                variationAvailable?.let {
                    CatalogItemAdapter().setVariationAvailable(upsertor, it)
                }

                lastChangePrice?.let {
                    CatalogItemAdapter().setLastPriceChange(upsertor, it)
                }

                isService?.let {
                    CatalogItemAdapter().setIsService(upsertor, it)
                }

                croatiaProductCatalogItemEntity?.let {
                    CatalogItemAdapter().setCroatiaProduct(upsertor, it)
                }

                supplierCode?.let {
                    CatalogItemAdapter().setSupplierCode(upsertor, it)
                }

                CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")

                // The product itself is executed before any ingredient back reference is touched.
                upsertor.execute()
            }

            // Newly added ingredients get a back reference to this product
            ingredients?.let {

                // Example: with stored {A, B} and new {B, C}, only C passes this check, and if the
                // provider finds C it gets this product's id added. This runs whether or not the
                // product is compound.
                for (itEntryIn in it.entries) {
                    val emptyIn = entity.ingredients.isNullOrEmpty()
                    val containsIn = entity.ingredients?.any { it -> it.key == itEntryIn.key } == true
                    if (emptyIn || !containsIn) {
                        // Keys the provider cannot resolve are skipped without any error.
                        if (provider.getProductById(itEntryIn.key) != null) {
                            CatalogItemAdapter().withUpsertor(transaction, itEntryIn.key) {upsertor ->
                                CatalogItemAdapter().addIngredientIn(upsertor, arrayListOf(id))
                                CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
                                upsertor.execute()
                            }
                        }
                    }
                }
            }

            // Removed ingredients lose their back reference to this product
            entity.ingredients?.takeUnless { isCompound && ingredients == null }?.let {

                // Continuing the example, A is missing from the new map and loses its reference.
                // If the new map is null or empty, A and B both lose theirs.
                for (itEntryOut in it.entries) {
                    val emptyOut = ingredients.isNullOrEmpty()
                    val containsOut = ingredients?.any { it -> it.key == itEntryOut.key } == true
                    // If the new map is empty, or null on a non-compound product, every old
                    // ingredient is treated as removed and loses its reference to this product.
                    if (!containsOut || emptyOut) {
                        // The product that was found is passed to deleteIngredientIn together with
                        // this product's id.
                        provider.getProductById(itEntryOut.key)?.let { ipm ->
                            CatalogItemAdapter().withUpsertor(transaction, itEntryOut.key) {upsertor ->
                                CatalogItemAdapter().deleteIngredientIn(upsertor, ipm, arrayListOf(id))
                                CatalogItemAdapter().updateSource(upsertor, "android-product-product provider")
                                upsertor.execute()
                            }

                        }
                    }
                }
            }

            // This runs only after the transaction completes, and it posts to the looper so that
            // completion runs on that thread.
            transaction.onComplete {
                Handler(looper).post {
                    // The item is read again so the caller sees the updated fields. If it is
                    // missing or is not a product, the pre-edit entity is passed instead. The
                    // error argument is always null here.
                    CatalogItemAdapter().findCatalogItemById(id)?.let { item ->
                        if (item is ProductCatalogItemEntity) {
                            completion(item, null)
                            return@post
                        }
                    }

                    completion(entity, null)
                }
            }
        }
    }
}
