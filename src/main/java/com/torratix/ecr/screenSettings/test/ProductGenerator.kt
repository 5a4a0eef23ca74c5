/*
 * Creates a requested number of test products with random VAT, measuring unit, group, stock
 * tracking and warehouse, one at a time on a single background thread. start resets the shared
 * atomic state and submits a job that does the rest. The job first loads config, groups and
 * warehouses by blocking on callback-based providers with latches. It then adds the products in a
 * loop and reports progress and the final outcome through the current listeners. cancel only
 * raises a flag that is checked before each product, so a product already being added still
 * completes.
 */
package com.torratix.ecr.screenSettings.test

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity

import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

object ProductGenerator {
    /**
     * A single worker thread means submitted runs execute one after another, and every listener
     * call happens on this thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    private val progress = AtomicInteger(0)
    private val total = AtomicInteger(0)
    /**
     * Listeners sit in atomic references so setProgressListener and setDoneListener can swap them
     * during a run; the worker reads the current one at each call.
     */
    private val progressListener = AtomicReference<(Int) -> Unit>({})
    private val doneListener = AtomicReference<(Boolean, Int) -> Unit>({ _, _ -> })

    fun isRunning() = running.get()
    fun currentProgress() = progress.get()
    fun currentTotal() = total.get()
    fun setProgressListener(listener: (Int) -> Unit) { progressListener.set(listener) }
    fun setDoneListener(listener: (Boolean, Int) -> Unit) { doneListener.set(listener) }

    fun start(
        ecrModel: Model,
        qty: Int,
        onProgress: (Int) -> Unit = {},
        onDone: (Boolean, Int) -> Unit = { _, _ -> }
    ) {
        // A non-positive quantity, or a run already flagged as running, makes start return without
        // calling any listener.
        if (qty <= 0 || running.get()) return
        running.set(true)
        cancelled.set(false)
        total.set(qty)
        progress.set(0)
        progressListener.set(onProgress)
        doneListener.set(onDone)

        executor.submit {
            var created = 0
            try {
                val vats = ecrModel.configService.config.vats.getActiveVats()
                val measuringUnits = ecrModel.configService.config.measuringUnit.getActiveMeasuringUnits()
                val categories = getAllowedGroupsBlocking(ecrModel)
                val warehouses = getAllWarehousesBlocking(ecrModel)
                val defaultWarehouse = ecrModel.warehouseProvider.getDefaultWarehouseOrNull()

                // Without a VAT, a measuring unit or an allowed group no product can be built, so
                // the run ends as failed with zero created. An empty warehouse list is allowed,
                // because the default warehouse is used in its place.
                if (vats.isEmpty() || measuringUnits.isEmpty() || categories.isEmpty()) {
                    running.set(false)
                    doneListener.get().invoke(false, 0)
                    return@submit
                }

                for (i in 1..qty) {
                    if (cancelled.get()) break
                    val vat = vats.random()
                    val measuringUnit = measuringUnits.random()
                    val category = categories.random()
                    val isStockTracked = Random.nextBoolean()
                    val chosenWarehouse = if (isStockTracked) warehouses.randomOrNull() else null
                    // Untracked products also get the default warehouse, since chosenWarehouse is
                    // null for them.
                    val warehouseForStock = chosenWarehouse ?: defaultWarehouse
                    // Minimum stock equals the loop index, so the 3rd tracked product gets a
                    // minimum of 3.
                    val minimumStock = if (isStockTracked) BigDecimal(i) else null

                    val success = addProductBlocking(
                        ecrModel = ecrModel,
                        name = generateReadableName(15, i),
                        vat = vat,
                        group = category,
                        measuringUnit = measuringUnit,
                        printerId = null,
                        isStockTracked = isStockTracked,
                        warehouse = warehouseForStock,
                        minimumStock = minimumStock,
                        price = BigDecimal(i),
                        buyingPrice = BigDecimal(i)
                    )
                    // A failed or timed-out add only leaves created unchanged; the loop goes on
                    // with the next product.
                    if (success) created++

                    progress.set(i)
                    // Progress counts attempts, not successes: with qty 5 and one failed add,
                    // progress ends at 5 and created at 4.
                    progressListener.get().invoke(i)
                }
                // A cancelled run reports false even if products were created, and it passes the
                // partial count.
                val ok = !cancelled.get() && created > 0
                running.set(false)
                doneListener.get().invoke(ok, created)
            } catch (t: Throwable) {
                running.set(false)
                doneListener.get().invoke(false, created)
                // Rethrowing after notifying the listener leaves the exception in the Future
                // returned by submit.
                throw t
            }
        }
    }

    fun cancel() {
        cancelled.set(true)
    }

    private val EXCLUDED_GROUP_NAMES = setOf(
        "default_returnable_packaging_group",
        "default_returnalble_packaging_group" // misspelled variant of the name above
    )

    private fun getAllowedGroupsBlocking(ecrModel: Model): List<GroupCatalogItemEntity> {
        // Fetch groups and filter out the excluded ones
        val latch = CountDownLatch(1)
        // The callback writes result on another thread; countDown before await returns makes that
        // write visible here.
        var result: List<GroupCatalogItemEntity> = emptyList()
        ecrModel.productGroupProvider.getAll { groups ->
            result = groups.filter { group ->
                val name = group.name
                // Groups with a null name are kept, and names are matched against the excluded set
                // ignoring case.
                name?.let { n -> EXCLUDED_GROUP_NAMES.none { it.equals(n, ignoreCase = true) } } ?: true
            }
            latch.countDown()
        }
        // On timeout an empty list comes back, which makes start end the run as failed.
        if (!latch.await(30, TimeUnit.SECONDS)) return emptyList()
        return result
    }

    private fun getAllWarehousesBlocking(ecrModel: Model): List<WarehouseEntity> {
        val latch = CountDownLatch(1)
        var result: List<WarehouseEntity> = emptyList()
        ecrModel.warehouseProvider.getAll { warehouses ->
            result = warehouses
            latch.countDown()
        }
        // As with groups, a timeout yields an empty list, so only the default warehouse is used.
        if (!latch.await(30, TimeUnit.SECONDS)) return emptyList()
        return result
    }

    private fun addProductBlocking(
        ecrModel: Model,
        name: String,
        vat: VAT,
        group: GroupCatalogItemEntity,
        measuringUnit: MeasuringUnit,
        printerId: EntityId?,
        isStockTracked: Boolean,
        warehouse: WarehouseEntity?,
        minimumStock: BigDecimal?,
        price: BigDecimal,
        buyingPrice: BigDecimal
    ): Boolean {
        val latch = CountDownLatch(1)
        var ok = false
        val warehouseId = warehouse?._id
        val vatGroupIds = mutableListOf<String>()
        // The VAT id list holds zero or one entry, depending on whether the VAT has an id.
        vat.id?.let { vatGroupIds.add(it) }
        ecrModel.productProvider.add(
            name = name,
            price = price,
            buyingPrice = buyingPrice,
            priceWithFees = price,
            barcode = "",
            vatIds = ArrayList(vatGroupIds),
            group = group,
            measuringUnit = measuringUnit,
            productClassification = null,
            warehouses = warehouseId?.let { arrayListOf(it) },
            printerId = printerId,
            isVolatilePrice = false,
            completion = { product, err ->
                if (err != null) {
                    ok = false
                    latch.countDown()
                } else if (warehouseId != null && product?._id != null) {
                    // Once the product exists and a warehouse id is known, a stock record with
                    // amount zero is created. ok becomes true whatever that callback receives.
                    ecrModel.stockProvider.add(
                        productId = product._id!!,
                        warehouseId = warehouseId,
                        amount = BigDecimal.ZERO,
                        isStockTracked = isStockTracked,
                        minimum = minimumStock
                    ) { _, _ ->
                        ok = true
                        latch.countDown()
                    }
                } else {
                    ok = true
                    latch.countDown()
                }
            }
        )
        // The await result is ignored, so after 60 seconds ok is false unless a completion already
        // set it.
        latch.await(60, TimeUnit.SECONDS)
        return ok
    }

    private val VOWELS = charArrayOf('a','e','i','o','u')
    private val CONSONANTS = ('a'..'z').filter { it !in VOWELS }.toCharArray()

    /**
     * Builds "<number>_" plus random letters made from consonant-vowel syllables. For maxLen 15
     * and number 12, the prefix "12_" leaves 12 characters, and the loop yields at most 10
     * letters.
     */
    private fun generateReadableName(maxLen: Int, prefixNumber: Int? = null): String {
        require(maxLen >= 2) { "maxLen too small" }
        val prefixPart = prefixNumber?.let { "${it}_" } ?: ""
        if (prefixPart.length >= maxLen) return prefixPart.take(maxLen)
        val remaining = maxLen - prefixPart.length
        if (remaining <= 0) return prefixPart.take(maxLen)

        fun StringBuilder.addSyllable(): Boolean {
            val cons = CONSONANTS.random()
            val vow = VOWELS.random()
            var added = false
            // A syllable is added only if two characters fit. A third consonant follows when 40 of
            // the 101 possible draws hit, if room remains.
            if (this.length + 2 <= remaining) {
                this.append(cons); this.append(vow); added = true
                if (this.length < remaining && (0..100).random() < 40) {
                    val cons2 = CONSONANTS.random(); if (this.length + 1 <= remaining) this.append(cons2)
                }
            }
            return added
        }

        val sb = StringBuilder()
        var syllableAdded = false
        // The loop stops with one slot left or at 8 letters. Once 4 letters exist, it also stops
        // with a 30 in 101 chance after each syllable.
        while (sb.length < remaining - 1 && sb.length < 8) {
            if (sb.addSyllable()) syllableAdded = true
            if (sb.length >= 4 && (0..100).random() < 30) break
        }
        if (!syllableAdded) {
            // This covers a remaining length of 1, where no syllable fits and a single vowel is
            // used.
            if (sb.isNotEmpty()) sb[sb.lastIndex] = VOWELS.random() else sb.append(VOWELS.random())
        }

        var base = sb.toString()
            .lowercase()
            .filter { it.isLetterOrDigit() }
            .take(remaining)

        if (base.isEmpty()) base = "a"
        // This guarantees at least one vowel by replacing the last character with 'a'.
        if (base.none { it in VOWELS }) base = if (base.length == 1) "a" else base.dropLast(1) + "a"
        return prefixPart + base.take(remaining)
    }
}
