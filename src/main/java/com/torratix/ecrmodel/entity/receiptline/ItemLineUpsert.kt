/*
 * Stages an item journal entry for a receipt line on the given upsertor and writes it with execute
 * after all fields are set. Prices, type, receipt, quantity and currency are always written. Fee
 * fields depend on the model's useFeesAsProducts flag being off and on what the product provider
 * returns. Measuring unit, position, product id and related free product are written only when
 * present. Products are read through receiptLineProvider's model, so that model must be ready
 * before invoke runs.
 */
package com.torratix.ecrmodel.entity.receiptline

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import java.util.HashMap

internal class ItemLineUpsert(
    private val itemAdapter: ItemJournalEntryAdapter,
    private val newGrossUnitPrice: BigDecimal,
    private val ingredients: HashMap<EntityId, BigDecimal>?,
    private val description: String?,
    private val productClassification: String?,
    private val productCode: String?,
    private val receiptLineProvider: ReceiptLineProvider,
    private val feeId: EntityId?,
    private val unitProductFees: BigDecimal?,
    private val receiptLineEntity: ReceiptLineEntity,
    private val productId: EntityId?,
    private val newNetUnitPrice: BigDecimal,
    private val receiptId: EntityId,
    private val newQuantity: BigDecimal,
    private val minQty: BigDecimal?,
    private val baseCurrency: String?,
    private val position: Int?,
    private val defaultMeasuringUnitId: String?,
    private val weightProductDecimalCount: Int?,
    private val hasAction: Boolean?,
    private val freeProductRelatedToId: EntityId?,
    private val feeName: String?,
    private val feeVatCategory: String?
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        itemAdapter.setBaseRate(upsertor, newGrossUnitPrice)
        itemAdapter.setIngredients(upsertor, ingredients)
        itemAdapter.setDescription(upsertor, description)
        itemAdapter.setProductClassification(upsertor, productClassification)
        itemAdapter.setProductCode(upsertor, productCode)
        // When fees are treated as products, no fee fields are set here and only the two prices
        // follow.
        if (!receiptLineProvider.model.useFeesAsProducts.get()) {
            // An explicit fee id takes precedence over the product's own data, but its fee fields
            // are written only when a per-unit fee amount was also passed.
            if (feeId != null) {
                if (unitProductFees != null) {
                    itemAdapter.setFeeName(upsertor, feeName)
                    itemAdapter.setFeeId(upsertor, feeId)
                    itemAdapter.setFeeRate(upsertor, unitProductFees)
                    itemAdapter.setFeeVatCategory(upsertor, feeVatCategory)
                }
            } else {
                // This local productId prefers the id already stored on the line's journal entry
                // over the one passed in. The measuring-unit and product-id steps further down
                // still use the passed-in value.
                val productId =
                    (receiptLineEntity.journalEntryItem?.productId ?: productId)
                val product = productId?.let { id ->
                    receiptLineProvider.model.productProvider.getProductById(id)
                }
                if (product != null) {
                    // A product that is itself returnable marks this line as a fee line and gets
                    // no fee rate.
                    if (product.isReturnable == true) {
                        itemAdapter.setIsFee(upsertor, true)
                    } else {
                        if (product.returnablePackaging != null) {
                            // The first returnable packaging product becomes the line's fee
                            product.returnablePackaging?.firstOrNull()?.let { packageId ->
                                with(itemAdapter) {
                                    setFeeId(upsertor, packageId)
                                    // The name and VAT category come from separate lookups of the
                                    // packaging product. If that product is missing, only the fee
                                    // id is written.
                                    receiptLineProvider.model.productProvider.getProductById(packageId)?.name?.let { name ->
                                        setFeeName(
                                            upsertor,
                                            name
                                        )
                                    }
                                    receiptLineProvider.model.productProvider.getProductById(packageId)?.feeVatCategory?.let { category ->
                                        setFeeVatCategory(
                                            upsertor,
                                            category
                                        )
                                    }
                                }
                            }
                        }
                        // The fee rate is set even when the product has no returnable packaging,
                        // provided a per-unit fee amount was passed.
                        if (unitProductFees != null) {
                            itemAdapter.setFeeRate(upsertor, unitProductFees)
                        }
                    }
                }
            }
            itemAdapter.setRate(upsertor, newNetUnitPrice)
            itemAdapter.setBaseRate(upsertor, newGrossUnitPrice)
        } else {
            itemAdapter.setRate(upsertor, newNetUnitPrice)
            itemAdapter.setBaseRate(upsertor, newGrossUnitPrice)
        }

        itemAdapter.setType(upsertor, JournalEntryType.ITEM.value)
        itemAdapter.setReceiptId(upsertor, receiptId)
        itemAdapter.setQuantity(upsertor, newQuantity)
        itemAdapter.setMinQuantity(upsertor, minQty)
        itemAdapter.setBaseCurrency(upsertor, baseCurrency)

        position?.let { itemAdapter.setPosition(upsertor, it) }

        // Without a product id, the default unit is used if one was given. With an id, the
        // product's own unit is used, and nothing is written if the product or its unit is
        // missing.
        if (productId == null) {
            defaultMeasuringUnitId?.let { itemAdapter.setGenericItemMeasuringUnitId(upsertor, it) }
        } else {
            receiptLineProvider.model.productProvider.getProductById(productId)?.measuringUnitId?.let {
                itemAdapter.setGenericItemMeasuringUnitId(upsertor, it)
            }
        }
        weightProductDecimalCount?.let { itemAdapter.setWeightProductDecimalCount(upsertor, it) }

        if (productId != null) {
            itemAdapter.setProductId(
                upsertor,
                productId
            )
        }
        // Unsaved lines have no id, so no receipt line link is written for them.
        if (receiptLineEntity._id != null) {
            itemAdapter.setReceiptLineId(upsertor, receiptLineEntity._id!!)
        }
        itemAdapter.setHasAction(upsertor, hasAction)
        freeProductRelatedToId?.let { itemAdapter.setFreeProductRelatedToId(upsertor, it) }

        upsertor.execute()
        Log.d("ReceiptLineProvider", "ITEM IS ADDED TO RECEIPT")
    }
}
