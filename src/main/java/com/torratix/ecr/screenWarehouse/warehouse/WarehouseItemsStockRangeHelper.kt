/*
 * Works out a product's stock over a date range, ending at the range's end date, and passes the
 * result to a listener. calculateStockQuantityFromThePast first adds up quantities from warehouse
 * document items, using getAllWarehouseDocumentItemsInRange and skipping items flagged by
 * isItemFromNotEditedDraft. It then subtracts the journal quantities from
 * getProductQuantityFromJournal. That total counts the product's own journal entries plus its
 * share in entries for products that use it as an ingredient. A null start date switches every
 * lookup to "everything up to the end date". The fetched items are kept in
 * warehouseDocumentItemList, which each calculation replaces.
 */
package com.torratix.ecr.screenWarehouse.warehouse

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import java.math.BigDecimal
import java.util.Date

class WarehouseItemsStockRangeHelper(
    private val ecrModel: Model,
    private val listener: OnAddProductToInventory
) {

    /**
     * Replaced on every calculation for a product that has an id. It is left as it was when the
     * product has no id.
     */
    var warehouseDocumentItemList: MutableList<WarehouseDocumentItemEntity> = mutableListOf()

    fun addStockQuantityFromThePast(
        product: ProductCatalogItemEntity,
        from: Date?,
        to: Date
    ) {
        // A product without an id yields zero, and the listener is still called with it.
        val quantityFromThePast = calculateStockQuantityFromThePast(product, from, to)

        listener.addProductInRange(product, quantityFromThePast)
    }

    /**
     * Example: the items have quantities 10 and 5, and the 5 belongs to a draft dated before `to`,
     * so the sum is 10. The direct journal entries total 3, and one parent entry of quantity 2
     * uses 0.5 of this product, which adds 1. The result is 10 − (3 + 1) = 6.
     */
    fun calculateStockQuantityFromThePast(
        product: ProductCatalogItemEntity,
        from: Date?,
        to: Date
    ): BigDecimal {

        var quantityFromThePast = BigDecimal.ZERO

        product._id?.let { productId ->
            warehouseDocumentItemList = getAllWarehouseDocumentItemsInRange(
                productId,
                from,
                to,
                ecrModel.warehouseDocumentProvider.lastNonDraftInventory
            )

            warehouseDocumentItemList.forEach { item ->
                if (!isItemFromNotEditedDraft(item, to)) {
                    quantityFromThePast = quantityFromThePast.add(item.quantity)
                }
            }
            // Journal quantities are subtracted after the document items are summed, so the result
            // can go below zero.
            quantityFromThePast =
                quantityFromThePast.subtract(
                    getProductQuantityFromJournal(
                        productId,
                        from,
                        to
                    )
                )
        }

        return quantityFromThePast
    }

    private fun isItemFromNotEditedDraft(
        warehouseDocumentItem: WarehouseDocumentItemEntity,
        endDate: Date
    ): Boolean {
        val documentId = warehouseDocumentItem.warehouseDocumentId

        var warehouseDocument = documentId?.let {
            WarehouseDocumentAdapter().find(it)
        }

        // Counts as a draft only if the document is found, its draft flag is true and its date is
        // strictly before endDate. Items with no document id, no date, or a draft dated at or
        // after endDate are still added.
        return warehouseDocument?.draft == true && warehouseDocument.warehouseDocumentDate?.before(endDate) == true
    }

    private fun getAllWarehouseDocumentItemsInRange(
        productId: EntityId,
        startDate: Date?,
        endDate: Date,
        lastInventory: WarehouseDocumentEntity?
    ): MutableList<WarehouseDocumentItemEntity> {
        val warehouseItems = mutableListOf<WarehouseDocumentItemEntity>()

        // With a start date, the items come from the range query. Without one, everything up to
        // endDate is used.
        startDate?.let {
            val documentItems = WarehouseDocumentItemAdapter().findAllWarehouseItemsInRangeByProductId(
                productId,
                startDate,
                endDate
            )

            documentItems.forEach {
                val warehouseDocument =  it.warehouseDocumentId?.let { doc ->
                    WarehouseDocumentAdapter().find(doc)
                }
                // Keeps items whose document cannot be found or whose deleted flag is false or
                // null. Only documents explicitly flagged deleted are dropped.
                if(!(warehouseDocument != null && warehouseDocument.deleted == true)){
                    warehouseItems.add(it)
                }
            }

            // if warehouseItems are empty and startDate is before endDate
            // and an inventory exists, take the product's items from the last inventory
            if (warehouseItems.isEmpty() && startDate.before(endDate) && lastInventory != null) {
                // These fallback items from the last non-draft inventory skip the deleted-document
                // filter and do not check the inventory's date.
                lastInventory._id?.let {
                    warehouseItems.addAll(
                        WarehouseDocumentItemAdapter().findAllWarehouseItemsByDocumentIdAndProductId(
                            it,
                            productId
                        ).orEmpty()
                    )
                }
            }
        } ?: run {

            val items = WarehouseDocumentItemAdapter().findAllWarehouseItemsTillDateByProductId(
                productId,
                endDate
            )

            items.forEach {
                val warehouseDocument =  it.warehouseDocumentId?.let { doc ->
                    WarehouseDocumentAdapter().find(doc)
                }
                if( !(warehouseDocument != null && warehouseDocument.deleted == true)){
                    warehouseItems.add(it)
                }
            }
        }

        return warehouseItems
    }

    private fun getProductQuantityFromJournal(
        productId: EntityId,
        startDate: Date?,
        endDate: Date
    ): BigDecimal {

        var quantityFromJournal = BigDecimal.ZERO

        val productJournals = getProductJournals(productId, startDate, endDate)

        val productEntity = ecrModel.productProvider.getProductById(productId)
        val ingredientsJournals = ArrayList<JournalEntryEntity>()

        // Parent ids are de-duplicated, so each parent's journals are fetched at most once. Map
        // keys are unique, so at most one matching ingredient entry adds them.
        productEntity?.ingredientIn?.distinct()?.forEach { ingredientParentId ->

            ecrModel.productProvider.getProductById(ingredientParentId)?.ingredients?.forEach { entry ->
                if (entry.key == productId) {
                    ingredientsJournals.addAll(getProductJournals(ingredientParentId, startDate, endDate))
                }
            }
        }

        productJournals.forEach {
            quantityFromJournal = quantityFromJournal.add(it.quantity)
        }

        ingredientsJournals.forEach { journal ->
            (journal as ItemJournalEntryEntity).ingredients?.entries?.forEach {
                if(it.key == productId) {
                    // Example: a parent entry with quantity 2 and an ingredient amount of 0.5 adds
                    // 1.0 to the deducted total.
                    val ingredientQuantity = journal.quantity?.multiply(it.value)
                    quantityFromJournal = quantityFromJournal.add(ingredientQuantity)
                }
            }
        }

        return quantityFromJournal
    }

    private fun getProductJournals(
        productId: EntityId,
        startDate: Date?,
        endDate: Date
    ): MutableList<JournalEntryEntity> {
        val productJournal = mutableListOf<JournalEntryEntity>()
        // Mirrors the item lookup: a range query when startDate is set, otherwise every entry up
        // to endDate.
        startDate?.let {
            productJournal.addAll(
                ItemJournalEntryAdapter().findAllJournalEntriesByProductId(
                    productId,
                    startDate,
                    endDate
                ).toList()
            )
        } ?: run {
            productJournal.addAll(
                ItemJournalEntryAdapter().findAllJournalEntriesTillDateByProductId(
                    productId,
                    endDate
                ).toList()
            )
        }
        return productJournal
    }

    /**
     * Receives the computed stock quantity for a product, including zero when the product has no
     * id.
     */
    interface OnAddProductToInventory {
        fun addProductInRange(product: ProductCatalogItemEntity, quantity: BigDecimal)
    }
}
