/*
 * Creates a requested number of test receipts on one background thread, each with random products,
 * a single payment for the receipt total, and a close. start checks its inputs, resets the shared
 * atomic counters and flags, stores the callbacks, then submits one loop. Each step waits on a
 * latch-based helper that turns a provider callback into a blocking call. Callers can read
 * running, progress and total through the getters while the loop runs. cancel only sets a flag,
 * which the loop reads before each new receipt.
 */
package com.torratix.ecr.screenSettings.test

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Background generator that creates [qty] random closed receipts using products picked from the given product pool.
 * Uses a single background thread; UI observes status via getters or listeners.
 */
object ReceiptGenerator {
    /**
     * A single worker thread means submitted runs execute one at a time and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    private val progress = AtomicInteger(0)
    private val total = AtomicInteger(0)
    /**
     * Holders start with no-op lambdas, so the worker can call them before any listener is set.
     */
    private val progressListener = AtomicReference<((Int) -> Unit)>({})
    private val doneListener = AtomicReference<((Boolean, Int) -> Unit)>({ _, _ -> })

    fun isRunning(): Boolean = running.get()
    fun currentProgress(): Int = progress.get()
    fun currentTotal(): Int = total.get()

    fun setProgressListener(listener: (Int) -> Unit) { progressListener.set(listener) }
    fun setDoneListener(listener: (Boolean, Int) -> Unit) { doneListener.set(listener) }

    fun start(
        ecrModel: Model,
        qty: Int,
        defaultPaymentMethod: PaymentMethod,
        currencyCode: String,
        user: User,
        productPool: List<ProductCatalogItemEntity>,
        onProgress: (Int) -> Unit = {},
        onDone: (Boolean, Int) -> Unit = { _, _ -> }
    ) {
        // A non-positive qty or a run already in progress returns silently, without calling
        // onDone.
        if (qty <= 0 || running.get()) return
        if (productPool.isEmpty()) {
            // An empty pool reports failure at once on the caller's thread, through onDone rather
            // than the stored listener.
            onDone(false, 0)
            return
        } // nothing to add
        running.set(true)
        cancelled.set(false)
        total.set(qty)
        progress.set(0)
        progressListener.set(onProgress)
        doneListener.set(onDone)
        executor.submit {
            var created = 0
            try {
                for (i in 1..qty) {
                    // Cancellation is checked only between receipts, so a receipt already started
                    // runs through all its steps.
                    if (cancelled.get()) break
                    // 1. Create new receipt
                    val newReceiptId = newReceiptIdBlocking(ecrModel)
                    // A failed step still advances progress, so progress counts attempts while
                    // created counts only closed receipts.
                    if (newReceiptId == null) {
                        // failed, count the step and go on
                        progress.set(i)
                        progressListener.get()(i)
                        continue
                    }
                    // 2. Add random lines
                    val lineCount = (1..5).random() // 1..5 lines
                    repeat(lineCount) {
                        val product = productPool.random()
                        val qtyDec = BigDecimal((1..15).random()) // 1..15 simple qty
                        ecrModel.receiptProvider.addProduct(newReceiptId, product, qtyDec)
                    }
                    // 3. Add payment (single line = total)
                    val receipt = ecrModel.receiptProvider.get(newReceiptId)
                    // If the receipt can't be read back, the payment amount falls back to zero.
                    val totalAmount = receipt?.total ?: BigDecimal.ZERO
                    val payOk = addPaymentBlocking(ecrModel, newReceiptId, totalAmount, defaultPaymentMethod, currencyCode)
                    if (!payOk) {
                        progress.set(i)
                        progressListener.get()(i)
                        continue
                    }
                    // 4. Close receipt
                    val closeOk = closeReceiptBlocking(ecrModel, newReceiptId, user, currencyCode)
                    // created grows only when close reports success; for example, qty 3 with one
                    // failed close gives progress 3 and created 2.
                    if (closeOk) created++
                    progress.set(i)
                    val listener = progressListener.get()
                    listener(i)
                }
            } catch (e: Throwable) {
                // running is cleared before the done callback, so a listener can start a new run.
                running.set(false)
                doneListener.get()(false, created)
                throw e
            }
            // A run counts as successful only when it wasn't cancelled and closed at least one
            // receipt; a cancelled run reports false even if some receipts were created.
            val success = !cancelled.get() && created > 0
            running.set(false)
            doneListener.get()(success, created)
        }
    }

    fun cancel() { cancelled.set(true) }

    private fun newReceiptIdBlocking(ecrModel: Model): EntityId? {
        val latch = CountDownLatch(1)
        var out: EntityId? = null
        ecrModel.receiptProvider.getNewReceipt(Date().toString()) { entity ->
            out = entity?._id
            latch.countDown()
        }
        // If the callback doesn't arrive within 30 seconds, the step is treated as failed by
        // returning null.
        if (!latch.await(30, TimeUnit.SECONDS)) return null
        return out
    }

    private fun addPaymentBlocking(
        ecrModel: Model,
        receiptId: EntityId,
        amount: BigDecimal,
        paymentMethod: PaymentMethod,
        currencyCode: String
    ): Boolean {
        val latch = CountDownLatch(1)
        var ok = false
        ecrModel.receiptProvider.addPayment(receiptId, amount, paymentMethod, currencyCode) { _, err ->
            ok = err == null
            latch.countDown()
        }
        // The await result is ignored, but ok stays false unless the callback ran, so a timeout
        // counts as failure.
        latch.await(30, TimeUnit.SECONDS)
        return ok
    }

    private fun closeReceiptBlocking(
        ecrModel: Model,
        receiptId: EntityId,
        user: User,
        currencyCode: String
    ): Boolean {
        val latch = CountDownLatch(1)
        var ok = false
        ecrModel.receiptProvider.close(receiptId, user, currencyCode) { _ ->
            ok = true
            latch.countDown()
        }
        latch.await(30, TimeUnit.SECONDS)
        return ok
    }
}
