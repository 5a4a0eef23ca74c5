package com.torratix.ecrmodel.entity.stock

import android.app.Application
import com.torratix.ecr.screenWarehouse.warehouseDocument.inventory.InventoryPresenterImpl
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.warehousedocument.TypeOfWriteOfGoods
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.idleMainUntil
import com.torratix.ecrmodel.newTestModel
import com.torratix.ecrmodel.user.StockError
import org.bson.Document
import org.bson.types.Decimal128
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/** The stock rules the warehouse documents rest on: which stock a document may move, and by how much. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StockRulesTest {
    private lateinit var model: Model

    @Before
    fun setUp() {
        model = newTestModel()
    }

    /** A product's stock record as the back office syncs it. */
    private fun stock(amount: String, tracked: Boolean): EntityId {
        val productId = EntityId()
        model.storageService.replayData(StockAdapter.COLLECTION, EntityId().toByteArray(),
            Document(StockAdapter.FNProductId, productId.toByteArray()).append(StockAdapter.FNAmount, Decimal128(BigDecimal(amount)))
                .append(StockAdapter.FNIsStockTracked, tracked))
        return productId
    }

    private fun amountOf(productId: EntityId) = StockAdapter().findStockByProductId(productId)!!.amount!!.stripTrailingZeros().toPlainString()

    /** Runs a stock change and waits for its completion: (stock handed back, error). */
    private fun change(run: ((StockEntity?, StockError?) -> Unit) -> Unit): Pair<StockEntity?, StockError?> {
        val result = AtomicReference<Pair<StockEntity?, StockError?>>()
        run { stock, error -> result.set(stock to error) }
        idleMainUntil { result.get() != null }
        return result.get()
    }

    @Test
    fun aDocumentMovesTrackedStockOnlyAndRefusesAProductWithoutStock() {
        val tracked = stock("5", tracked = true)
        val untracked = stock("5", tracked = false)

        val (moved, movedError) = change { model.stockProvider.updateStockAmount(tracked, BigDecimal("-2"), it) }
        assertNotNull(moved)
        assertNull(movedError)
        assertEquals("3", amountOf(tracked))

        // an untracked product's stock stays as it is, without an error
        val (skipped, skippedError) = change { model.stockProvider.updateStockAmount(untracked, BigDecimal("4"), it) }
        assertNull(skipped)
        assertNull(skippedError)
        assertEquals("5", amountOf(untracked))

        val (missing, missingError) = change { model.stockProvider.updateStockAmount(EntityId(), BigDecimal.ONE, it) }
        assertNull(missing)
        assertNotNull(missingError)
    }

    @Test
    fun anEditedLineMovesTheStockByTheChangeOfItsAmount() {
        val product = stock("10", tracked = true)
        change { model.stockProvider.editStockAmount(product, BigDecimal("4"), BigDecimal("7"), it) }
        assertEquals("13", amountOf(product))
        change { model.stockProvider.editStockAmount(product, BigDecimal("7"), BigDecimal("2"), it) }
        assertEquals("8", amountOf(product))
        // a line with no earlier amount moves the stock by its whole new amount
        change { model.stockProvider.editStockAmount(product, null, BigDecimal("3"), it) }
        assertEquals("11", amountOf(product))
        // a line edited on a product that has no stock record is refused
        assertNotNull(change { model.stockProvider.editStockAmount(EntityId(), BigDecimal.ONE, BigDecimal("2"), it) }.second)
    }

    /** An inventory line moves the stock by counted minus stocked quantity; a line without a stocked quantity moves nothing. */
    @Test
    fun anInventoryLineSetsTheStockToTheCountedQuantity() {
        val counted = stock("4", tracked = true)
        val unknown = stock("4", tracked = true)
        val inventory = InventoryPresenterImpl.InventoryDialog(null)
        for ((product, stocked) in listOf(counted to BigDecimal("4"), unknown to null)) {
            val line = WarehouseDocumentItemEntity(productId = product, quantity = BigDecimal("9"), stockQuantity = stocked)
            var done = false
            inventory.addStockAmount(model, line) { done = true }
            idleMainUntil { done }
        }
        idleMainUntil { amountOf(counted) == "9" }
        assertEquals("4", amountOf(unknown))
    }

    /** A write-off (no receipt type, no supplier) and a line without product, unit or quantities each match their reloaded copy, as the tables' rows do. */
    @Test
    fun aWriteOffAndALineWithoutQuantitiesMatchTheirReloadedCopies() {
        val id = EntityId()
        val date = Date()
        val writeOff = { WarehouseDocumentEntity(_id = id, warehouseDocumentNumber = "1", warehouseDocumentDate = date, writeOffGoodsType = TypeOfWriteOfGoods.THEFT) }
        assertEquals(0, writeOff().compareTo(writeOff()))
        val line = WarehouseDocumentItemEntity(_id = EntityId())
        assertEquals(0, line.compareTo(line.copy()))
    }

    /** Warehouse documents kept in a sorted set are each found there again. */
    @Test
    fun warehouseDocumentsInASortedSetAreEachFoundThere() {
        val documents = List(3) { WarehouseDocumentEntity(_id = EntityId()) }
        assertTrue(documents.toSortedSet().containsAll(documents))
    }
}
